/*
 * Presents a partition meter and its system meter as one read-only value.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

/**
 * Reads the sum of a partition meter and its "-system" meter, which may be null.
 */
public class CumulativeResourceMeter implements ResourceMeter {

   private final ResourceType type;
   private final ResourceMeter partitionMeter;
   private final ResourceMeter systemMeter;

   public CumulativeResourceMeter(ResourceType type, ResourceMeter partitionMeter, ResourceMeter systemMeter) {
      this.type = type;
      this.partitionMeter = partitionMeter;
      this.systemMeter = systemMeter;
   }

   public ResourceType getType() {
      return type;
   }

   public long getValue() {
      // A null system meter counts as 0. For example, readings of 3 and 2 give 5. The partition
      // meter is required: CumulativeResourceContext returns null rather than build a meter
      // without it.
      return partitionMeter.getValue() + (systemMeter == null ? 0 : systemMeter.getValue());
   }
}
