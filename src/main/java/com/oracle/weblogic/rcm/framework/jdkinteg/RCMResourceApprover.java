package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;

/**
 * Registered through ResourceContextManager.addListener; told of each approved request and each
 * release of its partition and type, with the partition-plus-system total before the amount.
 */
public interface RCMResourceApprover {

   /**
    * previous is the total before the amount. For example, the first open on an empty partition
    * arrives as previous 0 and amount 1, and its release as 1 and -1.
    */
   long request(RCMResourceType type, ResourceMeter meter, long previous, long amount, ResourceId resourceId);
}
