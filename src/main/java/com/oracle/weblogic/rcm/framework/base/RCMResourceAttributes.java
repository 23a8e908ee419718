package com.oracle.weblogic.rcm.framework.base;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import javax.rcm.ResourceAttributes;

/**
 * The attributes of the resource that a resource domain polices.
 */
public class RCMResourceAttributes implements ResourceAttributes {

   private final RCMResourceType type;

   public RCMResourceAttributes(RCMResourceType type) {
      this.type = type;
   }

   public String getName() {
      return type.getName();
   }

   /**
    * CPU time is consumed and never given back; file handles and heap are.
    */
   public boolean isUnbounded() {
      // Releases are not applied to domains of unbounded types.
      return type == RCMResourceType.CPU_UTILIZATION;
   }

   public boolean representsJDKRMResourceMeter() {
      // True for FILE_OPEN and HEAP_RETAINED, false for CPU_UTILIZATION.
      return ResourceTypeMapper.getJDKRMResourceType(type) != null;
   }
}
