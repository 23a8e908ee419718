/*
 * Checks that, with system accounting on, partition "sys" gets a companion context "sys-system"
 * whose use is charged to its own domain, while the partition's cumulative context counts both.
 * Each test plays the JVM's part by calling ResourceContextManagerTest.request on a context's
 * meter, then reads usage back through the domains or meters.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

import org.junit.Test;

/**
 * System accounting is read once, so it is switched on before the framework is first used.
 */
public class SystemAccountingTest {

   static {
      // Static initializers run in textual order, so this property is set before the RCM field
      // below calls getInstance.
      System.setProperty("rcm.systemAccounting", "true");
   }

   private static final ResourceContextManager RCM = ResourceContextManager.getInstance();

   @Test
   public void systemContextIsMeteredAndCountsInTheCumulativeMeter() {
      // Both domains allow 10 open files, so neither charge below reaches its limit; the second
      // name is the first plus "-system".
      ResourceDomainWrapper partitionDomain = ResourceDomainWrapperFactory.create("sys", RCMResourceType.FILE_OPEN, 10);
      ResourceDomainWrapper systemDomain = ResourceDomainWrapperFactory.create("sys-system", RCMResourceType.FILE_OPEN, 10);
      // Only "sys" is initialized, yet the next lines expect "sys-system" to exist already, made
      // along with it because system accounting is on.
      RCM.initializeJDKRMResourceContext("sys", false, false, false);
      ResourceContextManagerTest.request(ResourceContextManager.getJDKRMResourceContext("sys"), ResourceType.FILE_OPEN, 2, "a");
      ResourceContextManagerTest.request(ResourceContextManager.getJDKRMResourceContext("sys-system"), ResourceType.FILE_OPEN, 3, "b");
      assertEquals(2, partitionDomain.getUsage());
      assertEquals(3, systemDomain.getUsage());
      // The cumulative meter should sum both contexts: 2 from "sys" plus 3 from "sys-system" gives
      // 5.
      assertEquals(5, ResourceContextManager.getCumulativeResourceContext("sys").getMeter(ResourceType.FILE_OPEN).getValue());
   }

   @Test
   public void meterOfACumulativeContextSpansPartitionAndSystem() {
      ResourceContext cumulative = RCM.findOrCreateCumulativeResourceContext("cumul");
      // Asking for a meter on a cumulative context is expected to give a CumulativeResourceMeter
      // rather than a plain meter.
      ResourceMeter meter = RCM.createAndRegisterResourceMeterIfNecessary(cumulative.getName(), cumulative, ResourceType.FILE_OPEN, null, false);
      assertTrue(meter instanceof CumulativeResourceMeter);
      ResourceContextManagerTest.request(ResourceContextManager.getJDKRMResourceContext("cumul"), ResourceType.FILE_OPEN, 2, "a");
      ResourceContextManagerTest.request(ResourceContextManager.getJDKRMResourceContext("cumul-system"), ResourceType.FILE_OPEN, 3, "b");
      // As above, 2 plus 3 is expected on one meter even though the two requests went to different
      // contexts.
      assertEquals(5, meter.getValue());
   }
}
