package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

/**
 * Applies the amounts of a type that has no JDK meter to the partition's domain of that type, and
 * to the partition's "-cumulative" domain, whose usage is the partition-plus-system total.
 */
public class RCMResourceListenerImpl implements RCMResourceListener {

   private final RCMResourceType type;
   private final String partitionName;

   public RCMResourceListenerImpl(RCMResourceType type, String partitionName) {
      this.type = type;
      this.partitionName = partitionName;
   }

   public void resourceConsumed(long previous, long amount) {
      // The cumulative total goes first: the notifications read it.
      String cumulativeDomainName = type.getName() + "#$#" + ResourceContextManager.getActualPartitionName(partitionName) + "-cumulative";
      ResourceDomainWrapper cumulativeDomain = ResourceDomainWrapperFactory.lookup(cumulativeDomainName);
      if (cumulativeDomain != null) {
         cumulativeDomain.consume(amount, false);
      }
      // Without a domain for the partition, the amount is kept only in the context's total.
      ResourceDomainWrapper domain = ResourceDomainWrapperFactory.lookup(type.getName() + "#$#" + partitionName);
      if (domain != null) {
         ResourceContextManager.doRcmConsume(partitionName, domain, true, type, null, previous, amount, null);
      }
   }
}
