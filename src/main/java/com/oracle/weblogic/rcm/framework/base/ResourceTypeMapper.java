package com.oracle.weblogic.rcm.framework.base;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceType;

/**
 * Maps RCM resource types to the JDK resource types that meter them. CPU utilization has no JDK
 * meter; it is tracked through an RCM resource context listener.
 */
public class ResourceTypeMapper {

   /**
    * 1 MiB, which is 1,048,576 bytes.
    */
   private static final long HEAP_METER_GRANULARITY = 1024 * 1024;

   public static ResourceType getJDKRMResourceType(RCMResourceType type) {
      switch (type) {
         case FILE_OPEN:
            return ResourceType.FILE_OPEN;
         case HEAP_RETAINED:
            return ResourceType.HEAP_RETAINED;
         // Currently only CPU_UTILIZATION reaches this branch.
         default:
            return null;
      }
   }

   /**
    * Returns null for an unknown or null name, and also for "CpuUtilization", which has no JDK
    * type.
    */
   public static ResourceType getJDKRMResourceType(String rcmResourceTypeName) {
      for (RCMResourceType type : RCMResourceType.values()) {
         if (type.getName().equals(rcmResourceTypeName)) {
            return getJDKRMResourceType(type);
         }
      }
      return null;
   }

   /**
    * Returns null for a JDK type that no RCM policy covers, such as heap allocation.
    */
   public static RCMResourceType getRCMResourceType(ResourceType resourceType) {
      for (RCMResourceType type : RCMResourceType.values()) {
         // Called on the JDK type, so a null argument throws. A null mapping simply fails to
         // match.
         if (resourceType.equals(getJDKRMResourceType(type))) {
            return type;
         }
      }
      return null;
   }

   /**
    * Types that an RCM policy covers are policed through an approver; the others only count.
    */
   public static boolean isJDKRMNotifyingResourceMeter(ResourceType resourceType) {
      return getRCMResourceType(resourceType) != null;
   }

   public static long getJDKRMResourceMeterGranularity(ResourceType resourceType) {
      // Every type except FILE_OPEN, including heap allocation, is metered in 1 MiB steps.
      return resourceType.equals(ResourceType.FILE_OPEN) ? 1 : HEAP_METER_GRANULARITY;
   }
}
