package com.oracle.weblogic.rcm.framework.spi;

/**
 * Told of each amount of its type reported to the RCM resource context it was added to.
 */
public interface RCMResourceListener {

   /**
    * @param previous the context's total of the type before this amount
    * @param amount the amount reported
    */
   void resourceConsumed(long previous, long amount);
}
