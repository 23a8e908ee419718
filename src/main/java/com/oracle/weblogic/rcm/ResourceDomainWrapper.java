package com.oracle.weblogic.rcm;

import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;

import javax.rcm.ResourceAttributes;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceId;

/**
 * The resource domain of one partition and one resource type: the usage that its policy allows up
 * to a limit.
 */
public class ResourceDomainWrapper {

   /**
    * The name has the form "<type name>#$#<partition>", as built by the factory.
    */
   private final String name;
   private final RCMResourceAttributes resourceAttributes;
   private final long limit;
   private long usage;
   private ResourceContext jdkResourceContext;
   private ResourceId jdkResourceId;

   /**
    * The constructor has package access: domains are made through the factory so that lookups can
    * find them.
    */
   ResourceDomainWrapper(String name, RCMResourceAttributes resourceAttributes, long limit) {
      this.name = name;
      this.resourceAttributes = resourceAttributes;
      this.limit = limit;
   }

   public String getName() {
      return name;
   }

   public ResourceAttributes getResourceAttributes() {
      return resourceAttributes;
   }

   public synchronized long getUsage() {
      return usage;
   }

   /**
    * Adds the amount to the usage and returns it, or returns -1 and changes nothing when the usage
    * would pass the limit.
    *
    * @param flag passed false by every caller; it changes nothing here
    */
   public synchronized long consume(long amount, boolean flag) {
      // This is written as limit - usage rather than usage + amount, so a limit of Long.MAX_VALUE
      // cannot overflow. Example: limit 2, usage 2, amount 1 gives 1 > 0, so -1 is returned.
      if (amount > limit - usage) {
         return -1;
      }
      usage += amount;
      return amount;
   }

   /**
    * There is no floor at zero here. Callers clamp releases to the usage.
    */
   public synchronized void relinquish(long amount) {
      usage -= amount;
   }

   public ResourceContext getJDKResourceContext() {
      return jdkResourceContext;
   }

   public void setJDKResourceContext(ResourceContext jdkResourceContext) {
      this.jdkResourceContext = jdkResourceContext;
   }

   /**
    * The id of the request being applied to the domain.
    */
   public void setJDKResourceId(ResourceId jdkResourceId) {
      this.jdkResourceId = jdkResourceId;
   }
}
