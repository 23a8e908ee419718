package com.oracle.weblogic.rcm.framework.spi;

/**
 * Keeps one RCM resource context per partition.
 */
public interface RCMResourceContextManager {

   /**
    * The same partition name yields the same context on every call.
    */
   RCMResourceContext findOrCreateRCMResourceContext(String partitionName);
}
