package com.oracle.weblogic.rcm.framework.spi;

/**
 * Tracks the resource types that have no JDK meter for one partition.
 */
public interface RCMResourceContext {

   /**
    * Listeners are kept per type; a consume tells only the listeners of its own type.
    */
   void addListener(RCMResourceType type, RCMResourceListener listener);

   /**
    * Adds the amount to the context's total of the type and tells the type's listeners.
    */
   void consume(RCMResourceType type, long amount);
}
