/*
 * Drives the ResourceContextManager singleton through its start modes and its meter and context
 * life cycles. The tests play the JVM by requesting on a context's meter, then check domain usage,
 * meter values and what approvers are told. Each test uses its own partition names, since the
 * singleton and the static domain registry keep state from one test to the next. Approvers record
 * into blocking queues that next drains with a timeout.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jdk.management.resource.NotifyingMeter;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;
import jdk.management.resource.SimpleMeter;

import org.junit.Test;

import weblogic.server.GlobalServiceLocator;

public class ResourceContextManagerTest {

   private static final ResourceContextManager RCM = ResourceContextManager.getInstance();

   /** Plays the JVM: a request on the context's meter of the type. */
   static long request(ResourceContext context, ResourceType type, long amount, String id) {
      // A non-negative return is the amount granted, and the tests treat a negative one as a
      // denial. The lambda is the resource id whose name approvers see.
      return ((SimpleMeter) context.getMeter(type)).request(amount, () -> id);
   }

   /** An approver that queues "previous/amount/id" for each notification. */
   static RCMResourceApprover recorder(BlockingQueue<String> told) {
      // Returning the amount approves in full, so a recorder never changes an outcome. A null id
      // is recorded as "null".
      return (type, meter, previous, amount, resourceId) -> {
         told.add(previous + "/" + amount + "/" + (resourceId == null ? null : resourceId.getName()));
         return amount;
      };
   }

   static String next(BlockingQueue<String> told) throws InterruptedException {
      // Returns null after five seconds with no entry, so a missing notification fails an
      // assertion instead of hanging the test.
      return told.poll(5, TimeUnit.SECONDS);
   }

   private static ResourceContext startLazily(String partition, long fileOpenLimit) {
      // The domain is registered before the start because a lazy start meters only types that
      // already have a domain.
      ResourceDomainWrapperFactory.create(partition, RCMResourceType.FILE_OPEN, fileOpenLimit);
      RCM.initializeJDKRMResourceContext(partition, false, false, false);
      return ResourceContextManager.getJDKRMResourceContext(partition);
   }

   @Test
   public void lazyStartPolicesOnlyTypesWithADomain() {
      ResourceContext context = startLazily("lazy", 2);
      ResourceDomainWrapper domain = ResourceDomainWrapperFactory.lookup("FileOpen#$#lazy");
      assertTrue(context.getMeter(ResourceType.FILE_OPEN) instanceof NotifyingMeter);
      // No heap domain exists, so the lazy start creates no HEAP_RETAINED meter.
      assertNull(context.getMeter(ResourceType.HEAP_RETAINED));
      // Starting the context also records it on its domain.
      assertEquals(context, domain.getJDKResourceContext());
      // With a limit of 2, requests a and b take usage to 1 and then 2. Request c would need 3 and
      // is denied.
      assertEquals(1, request(context, ResourceType.FILE_OPEN, 1, "a"));
      assertEquals(1, request(context, ResourceType.FILE_OPEN, 1, "b"));
      assertTrue(request(context, ResourceType.FILE_OPEN, 1, "c") < 0);
      assertEquals(2, domain.getUsage());
      // Releasing a drops usage to 1. The meter also reads 1, so the denied request c never
      // reached its value.
      request(context, ResourceType.FILE_OPEN, -1, "a");
      assertEquals(1, domain.getUsage());
      assertEquals(1, context.getMeter(ResourceType.FILE_OPEN).getValue());
   }

   @Test
   public void eagerStartMetersEveryTypeAndListensForCpu() {
      // A limit of Long.MAX_VALUE means no CPU amount is ever denied.
      ResourceDomainWrapper cpuDomain = ResourceDomainWrapperFactory.create("eager", RCMResourceType.CPU_UTILIZATION, Long.MAX_VALUE);
      // The metric is switched on only for the start and cleared in finally, so other tests see it
      // off. The eager start then meters HEAP_RETAINED even though no heap domain exists.
      System.setProperty("rcm.heapRetainedMetric", "true");
      try {
         RCM.initializeJDKRMResourceContext("eager", true, false, false);
      } finally {
         System.clearProperty("rcm.heapRetainedMetric");
      }
      ResourceContext context = ResourceContextManager.getJDKRMResourceContext("eager");
      assertTrue(context.getMeter(ResourceType.FILE_OPEN) instanceof NotifyingMeter);
      assertTrue(context.getMeter(ResourceType.HEAP_RETAINED) instanceof NotifyingMeter);
      // No FileOpen domain exists for "eager", yet the notifying meter grants all 7.
      assertEquals(7, request(context, ResourceType.FILE_OPEN, 7, "a"));
      // Reports 5 of CPU to the partition's RCM context, as ThreadAccountingManager does. The test
      // expects the listener from the eager start to carry it into the CpuUtilization domain.
      GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class)
            .findOrCreateRCMResourceContext("eager").consume(RCMResourceType.CPU_UTILIZATION, 5);
      assertEquals(5, cpuDomain.getUsage());
   }

   @Test
   public void globalStartCountsWithoutPolicing() {
      // A limit of 0 would deny any request if it were applied.
      ResourceDomainWrapperFactory.create("DOMAIN", RCMResourceType.FILE_OPEN, 0);
      RCM.initializeJDKRMResourceContext("ignored", false, true, false);
      ResourceContext global = RCM.getGlobalJDKRMResourceContext();
      // The global context takes its name from this registered domain's partition, not from the
      // "ignored" passed to the start.
      assertEquals("DOMAIN", global.getName());
      ResourceMeter meter = global.getMeter(ResourceType.FILE_OPEN);
      // The meter is a plain SimpleMeter, so it counts without asking any approver, and the 5
      // passes the limit of 0.
      assertTrue(meter instanceof SimpleMeter && !(meter instanceof NotifyingMeter));
      assertEquals(5, request(global, ResourceType.FILE_OPEN, 5, "a"));
      assertEquals(5, meter.getValue());
   }

   @Test
   public void approversAreToldOfApprovedRequestsAndReleasesUntilRemoved() throws InterruptedException {
      // With a limit of 1, a second open while a is held is denied.
      ResourceContext context = startLazily("notify", 1);
      BlockingQueue<String> first = new LinkedBlockingQueue<>();
      BlockingQueue<String> second = new LinkedBlockingQueue<>();
      RCMResourceApprover firstApprover = recorder(first);
      RCM.addListener("notify", RCMResourceType.FILE_OPEN, firstApprover);
      request(context, ResourceType.FILE_OPEN, 1, "a");
      // Previous 0 is the meter value before the request.
      assertEquals("0/1/a", next(first));
      // A denied request sends no notification, so the next entry is the release.
      assertTrue(request(context, ResourceType.FILE_OPEN, 1, "denied") < 0);
      request(context, ResourceType.FILE_OPEN, -1, "a");
      // The release reports the value before it, 1, with the amount -1.
      assertEquals("1/-1/a", next(first));
      RCM.removeListener("notify", RCMResourceType.FILE_OPEN, firstApprover);
      RCM.addListener("notify", RCMResourceType.FILE_OPEN, recorder(second));
      request(context, ResourceType.FILE_OPEN, 1, "b");
      assertEquals("0/1/b", next(second));
      // After removal, the first approver receives nothing more.
      assertNull(first.poll());
   }

   @Test
   public void deletedMetersPassRequestsInFull() {
      ResourceContext one = startLazily("deleteOne", 1);
      ResourceContext all = startLazily("deleteAll", 1);
      // The requests after deleting one meter, or all of a partition's meters, are granted in full
      // past the limit of 1 and charge nothing to the domains.
      RCM.deleteJDKRMResourceMeter("deleteOne", ResourceType.FILE_OPEN);
      RCM.deleteAllJDKRMResourceMeter("deleteAll");
      assertEquals(5, request(one, ResourceType.FILE_OPEN, 5, "a"));
      assertEquals(5, request(all, ResourceType.FILE_OPEN, 5, "a"));
      assertEquals(0, ResourceDomainWrapperFactory.lookup("FileOpen#$#deleteOne").getUsage());
      assertEquals(0, ResourceDomainWrapperFactory.lookup("FileOpen#$#deleteAll").getUsage());
   }

   @Test
   public void closedContextsAreNotFound() {
      startLazily("closeOne", 1);
      startLazily("closeAll", 1);
      // Closing one context leaves the other in place. Closing all then leaves the manager with no
      // contexts.
      RCM.closeJDKRMResourceContext("closeOne");
      assertNull(ResourceContextManager.getJDKRMResourceContext("closeOne"));
      assertNotNull(ResourceContextManager.getJDKRMResourceContext("closeAll"));
      RCM.closeAllJDKRMResourceContext();
      assertNull(ResourceContextManager.getJDKRMResourceContext("closeAll"));
      assertEquals(0, RCM.contexts().count());
   }

   @Test
   public void domainCreatedAfterMeteringStartsFromTheMeter() {
      RCM.initializeJDKRMResourceContext("update", true, false, false);
      // An eager start meters FILE_OPEN before any domain exists, so the 3 is counted only on the
      // meter.
      request(ResourceContextManager.getJDKRMResourceContext("update"), ResourceType.FILE_OPEN, 3, "a");
      ResourceDomainWrapper domain = ResourceDomainWrapperFactory.create("update", RCMResourceType.FILE_OPEN, 10);
      // The update copies the meter's value into the new domain's usage.
      RCM.updateResourceDomainUsage("update", domain, domain.getResourceAttributes());
      assertEquals(3, domain.getUsage());
   }

   @Test
   public void heapRetainedMeterOnlyForTheSpiWhenTheMetricIsOff() {
      ResourceContext context = RCM.findOrCreateJDKRMResourceContext("heap");
      // The heap-retained metric is off here. With the last argument false, no meter is created or
      // registered. With true, the meter is created and becomes the context's HEAP_RETAINED meter.
      assertNull(RCM.createAndRegisterResourceMeterIfNecessary("heap", context, ResourceType.HEAP_RETAINED, null, false));
      assertNull(context.getMeter(ResourceType.HEAP_RETAINED));
      ResourceMeter meter = RCM.createAndRegisterResourceMeterIfNecessary("heap", context, ResourceType.HEAP_RETAINED, null, true);
      assertEquals(meter, context.getMeter(ResourceType.HEAP_RETAINED));
   }

   @Test
   public void shuttingDownPartitionIsApprovedInFull() throws InterruptedException {
      ResourceContext context = startLazily("shutdown", 1);
      ResourceContextManager.setPartitionShuttingDown("shutdown", true);
      // A shutting-down partition is approved in full, so 5 passes a limit of 1.
      assertEquals(5, request(context, ResourceType.FILE_OPEN, 5, "a"));

      // Partitions shut down at once, from many threads, each keep their flag.
      Thread[] stoppers = new Thread[8];
      for (int t = 0; t < stoppers.length; t++) {
         // Thread t flags the names from t*2000 through t*2000+1999, so the 8 threads cover
         // "stopping0" to "stopping15999" with no overlap.
         int first = t * 2000;
         stoppers[t] = new Thread(() -> {
            for (int i = first; i < first + 2000; i++)
               ResourceContextManager.setPartitionShuttingDown("stopping" + i, true);
         });
         stoppers[t].start();
      }
      for (Thread stopper : stoppers)
         stopper.join();
      ResourceDomainWrapper none = ResourceDomainWrapperFactory.create("stopping", RCMResourceType.FILE_OPEN, 0);
      // The domain's limit of 0 denies any amount, so a return of 1 for each of the 16000 names
      // shows every flag was kept.
      for (int i = 0; i < stoppers.length * 2000; i++)
         assertEquals(1, ResourceContextManager.doRcmConsume("stopping" + i, none, false, RCMResourceType.FILE_OPEN, null, 0, 1, null));
   }

   @Test
   public void heapAllocationChargesTheGapBetweenMeterAndUsage() {
      ResourceDomainWrapper domain = ResourceDomainWrapperFactory.create("gap", RCMResourceType.HEAP_RETAINED, 100);
      SimpleMeter allocated = SimpleMeter.create(ResourceType.HEAP_ALLOCATED);
      // The first call takes usage from 0 to 15, previous 10 plus amount 5, and answers with the
      // amount 5.
      assertEquals(5, ResourceContextManager.doRcmConsume("gap", domain, false, RCMResourceType.HEAP_RETAINED, allocated, 10, 5, null));
      assertEquals(15, domain.getUsage());
      // Repeating the call adds nothing, because usage already equals 10 + 5.
      assertEquals(5, ResourceContextManager.doRcmConsume("gap", domain, false, RCMResourceType.HEAP_RETAINED, allocated, 10, 5, null));
      assertEquals(15, domain.getUsage());
      // Previous 100 plus 5 gives 105, a gap of 90 over usage 15. Only 100 - 15 = 85 remain, so
      // consume refuses and usage stays 15.
      assertTrue(ResourceContextManager.doRcmConsume("gap", domain, false, RCMResourceType.HEAP_RETAINED, allocated, 100, 5, null) < 0);
      assertEquals(15, domain.getUsage());
   }

   @Test
   public void releasesAreClampedToTheUsageAndSkippedForUnboundedDomains() throws InterruptedException {
      ResourceDomainWrapper files = ResourceDomainWrapperFactory.create("release", RCMResourceType.FILE_OPEN, 10);
      files.consume(3, false);
      // Usage 3 released by 5 ends at 0, not at -2.
      ResourceContextManager.doRcmConsume("release", files, false, RCMResourceType.FILE_OPEN, null, 3, -5, null);
      assertEquals(0, files.getUsage());

      ResourceDomainWrapper cpu = ResourceDomainWrapperFactory.create("release", RCMResourceType.CPU_UTILIZATION, 10);
      // The partition name "release-cumulative" gives the key RCMResourceListenerImpl looks up for
      // a partition's cumulative domain.
      ResourceDomainWrapperFactory.create("release-cumulative", RCMResourceType.CPU_UTILIZATION, 10).consume(3, false);
      cpu.consume(3, false);
      BlockingQueue<String> told = new LinkedBlockingQueue<>();
      RCM.addListener("release", RCMResourceType.CPU_UTILIZATION, recorder(told));
      // CpuUtilization is unbounded, so releasing 2 leaves usage at 3. The approver is still told,
      // with previous 5, which is the passed 3 less the amount -2.
      ResourceContextManager.doRcmConsume("release", cpu, true, RCMResourceType.CPU_UTILIZATION, null, 3, -2, null);
      assertEquals(3, cpu.getUsage());
      assertEquals("5/-2/null", next(told));
   }

   @Test
   public void adapterBoundToANonJdkDomainApprovesInFullWithoutNotifying() throws InterruptedException {
      ResourceContext context = RCM.findOrCreateJDKRMResourceContext("adapter");
      ResourceDomainWrapper cpu = ResourceDomainWrapperFactory.create("adapter", RCMResourceType.CPU_UTILIZATION, 1);
      ResourceDomainWrapper files = ResourceDomainWrapperFactory.create("adapter", RCMResourceType.FILE_OPEN, 10);
      // This FILE_OPEN meter is tied to the CPU domain, which no JDK meter covers.
      context.addResourceMeter(RCM.findOrCreateJDKRMResourceMeter("adapter", context, ResourceType.FILE_OPEN, cpu));
      BlockingQueue<String> told = new LinkedBlockingQueue<>();
      RCM.addListener("adapter", RCMResourceType.FILE_OPEN, recorder(told));
      // The request of 5 is granted in full, and the CPU domain, despite its limit of 1, is
      // charged nothing.
      assertEquals(5, request(context, ResourceType.FILE_OPEN, 5, "unpoliced"));
      assertEquals(0, cpu.getUsage());
      // The first queued entry comes from this direct call, so the earlier request sent no
      // notification. Previous 4 is the passed 5 less the amount 1.
      ResourceContextManager.doRcmConsume("adapter", files, true, RCMResourceType.FILE_OPEN, null, 5, 1, () -> "marker");
      assertEquals("4/1/marker", next(told));
   }
}
