/*
 * Exposes the framework's switches from system properties and its two debug loggers.
 */
package com.oracle.weblogic.rcm.framework.base;

import weblogic.diagnostics.debug.DebugLogger;

/**
 * The framework's switches, read from system properties, and its debug loggers.
 */
public class RCMHelper {

   public static final DebugLogger DEBUG_LOGGER = DebugLogger.getDebugLogger("DebugRCM");

   public static final DebugLogger VERBOSE_DEBUG_LOGGER = DebugLogger.getDebugLogger("DebugRCMVerbose");

   /**
    * The two flags here and on the next field are read once, when the class loads. The methods
    * below read their property on every call, so setting it later still has an effect.
    */
   public static final boolean ENABLE_EAGER_RESOURCE_METER_REGISTRATION = Boolean.getBoolean("rcm.eagerMeterRegistration");

   public static final boolean SYSTEM_ACCOUNTING_ENABLED = Boolean.getBoolean("rcm.systemAccounting");

   public static boolean isRcmEnabled() {
      return Boolean.getBoolean("rcm.enabled");
   }

   public static boolean isHeapRetainedMetricAvailable() {
      return Boolean.getBoolean("rcm.heapRetainedMetric");
   }

   /**
    * True when the resource id's name contains the fragment set in the rcm.callTrace property.
    */
   public static boolean isCallTraceRequired(String resourceIdName) {
      String fragment = System.getProperty("rcm.callTrace");
      // A null property or name gives false. For example, a fragment "file" matches "/tmp/file1".
      return fragment != null && resourceIdName != null && resourceIdName.contains(fragment);
   }

   public static String getPartitionSystemContextName(String partitionName) {
      // For example, "p1" becomes "p1-system".
      return partitionName + "-system";
   }

   public static boolean isDebugEnabled() {
      return DEBUG_LOGGER.isDebugEnabled();
   }

   public static void debug(String message) {
      DEBUG_LOGGER.debug(message);
   }
}
