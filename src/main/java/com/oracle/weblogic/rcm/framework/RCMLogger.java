/*
 * Builds framework log messages as Loggable objects, here for a heap-retained policy left
 * unenforced.
 */
package com.oracle.weblogic.rcm.framework;

import weblogic.logging.Loggable;

/**
 * The framework's log messages.
 */
public class RCMLogger {

   public static Loggable logHeapRetainedMetricNotAvailableHeapRetainedPolicyPresentLoggable(String partitionName) {
      return new Loggable("Partition " + partitionName + " has a heap-retained policy, but the heap-retained metric is not available; the policy is not enforced.");
   }
}
