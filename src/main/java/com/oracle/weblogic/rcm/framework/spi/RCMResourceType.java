/*
 * Lists the resource types that policies cover, each with the name used in domain keys.
 */
package com.oracle.weblogic.rcm.framework.spi;

import java.util.EnumSet;
import java.util.Set;

/**
 * The resource types that RCM policies can be written for.
 */
public enum RCMResourceType {
   FILE_OPEN("FileOpen"),
   HEAP_RETAINED("HeapRetained"),
   CPU_UTILIZATION("CpuUtilization");

   private final String name;

   RCMResourceType(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public static Set<RCMResourceType> getAllRCMResourceTypes() {
      // Returns a new set on every call, so a caller may change it freely.
      return EnumSet.allOf(RCMResourceType.class);
   }
}
