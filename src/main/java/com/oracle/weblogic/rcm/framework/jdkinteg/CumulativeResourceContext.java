package com.oracle.weblogic.rcm.framework.jdkinteg;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

/**
 * A partition context and its "-system" context (which may be null) seen as one. It holds no
 * meters of its own.
 */
public class CumulativeResourceContext extends ResourceContext {

   private final ResourceContext systemContext;
   private final ResourceContext partitionContext;

   public CumulativeResourceContext(String name, ResourceContext systemContext, ResourceContext partitionContext) {
      super(name);
      this.systemContext = systemContext;
      this.partitionContext = partitionContext;
   }

   @Override
   public ResourceMeter getMeter(ResourceType type) {
      // The partition decides which types exist. A system meter without a matching partition meter
      // is not visible.
      ResourceMeter partitionMeter = partitionContext.getMeter(type);
      if (partitionMeter == null) {
         return null;
      }
      // A new wrapper is made on each call; it reads the live values of the underlying meters.
      return new CumulativeResourceMeter(type, partitionMeter, systemContext == null ? null : systemContext.getMeter(type));
   }
}
