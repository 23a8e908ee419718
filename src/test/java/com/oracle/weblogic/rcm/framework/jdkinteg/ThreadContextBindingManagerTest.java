/*
 * Tests how ThreadContextBindingManager moves the calling thread between resource contexts. The
 * cases are CPU time charged while the thread is bound, a bind to a closed context being refused,
 * and the account-as-global override that pins the thread to the global "DOMAIN" context until it
 * is unset. They also cover _managedPop, which lifts that override only for the current
 * partition's id. The global partition is started once for the class, and runFor sets the thread's
 * invocation context before binding. Every test uses its own partition name because they share the
 * RCM singleton.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;

public class ThreadContextBindingManagerTest {

   private static final ResourceContextManager RCM = ResourceContextManager.getInstance();

   @BeforeClass
   public static void startGlobalPartition() {
      RCM.initializeJDKRMResourceContext(null, false, true, false);
   }

   private static String boundContextName() {
      // The stub factory keeps bindings per thread, so a new thread reads "Unassigned" until
      // something binds it.
      return ResourceContextFactory.getInstance().getThreadContext().getName();
   }

   /** Runs this thread for the partition, started lazily, and binds it to the partition's context. */
   private static ResourceContext runFor(String partition) {
      RCM.initializeJDKRMResourceContext(partition, false, false, false);
      // The partition id is the name plus "-id"; the _managedPop test passes "pop-id" to match it.
      ComponentInvocationContextManager.getInstance().setCurrentComponentInvocationContext(new ComponentInvocationContext(partition, partition + "-id"));
      ResourceContext context = ResourceContextManager.getJDKRMResourceContext(partition);
      ThreadContextBindingManager.bindThreadTo(context);
      return context;
   }

   @Test
   public void cpuUsedWhileBoundIsChargedToThePartition() throws InterruptedException {
      // Long.MAX_VALUE limits keep the busy loop from ever being refused; the "-cumulative" domain
      // is expected to receive the same charge.
      ResourceDomainWrapper domain = ResourceDomainWrapperFactory.create("cpu", RCMResourceType.CPU_UTILIZATION, Long.MAX_VALUE);
      ResourceDomainWrapper cumulative = ResourceDomainWrapperFactory.create("cpu-cumulative", RCMResourceType.CPU_UTILIZATION, Long.MAX_VALUE);
      RCM.initializeJDKRMResourceContext("cpu", true, false, false);
      BlockingQueue<String> told = new LinkedBlockingQueue<>();
      // Notifications for this partition's CPU use are put into told as text.
      RCM.addListener("cpu", RCMResourceType.CPU_UTILIZATION, ResourceContextManagerTest.recorder(told));
      ThreadContextBindingManager.bindThreadTo(ResourceContextManager.getJDKRMResourceContext("cpu"));
      ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      long start = threads.getCurrentThreadCpuTime();
      // Spins until this thread has used 50,000,000 ns of CPU, that is 50 ms; start++ only gives
      // Math.sqrt a changing argument.
      while (threads.getCurrentThreadCpuTime() - start < 50000000L) {
         Math.sqrt(start++);
      }
      // The charge is read after binding away, and the check of at least 50 implies usage in
      // milliseconds (50,000,000 ns / 1,000,000).
      ThreadContextBindingManager.bindThreadTo(RCM.getGlobalJDKRMResourceContext());
      assertTrue(domain.getUsage() >= 50);
      assertEquals(domain.getUsage(), cumulative.getUsage());
      // The one notification is expected to go from 0 to the charged usage, with null as its last
      // part.
      assertEquals("0/" + domain.getUsage() + "/null", ResourceContextManagerTest.next(told));
   }

   @Test
   public void bindingToAClosedContextLeavesTheThreadWhereItWas() {
      runFor("open");
      ResourceContext closed = RCM.findOrCreateJDKRMResourceContext("closed");
      // The stub's bindThreadContext throws on a closed context, so bindThreadTo must absorb that
      // and keep the thread on "open".
      RCM.closeJDKRMResourceContext("closed");
      ThreadContextBindingManager.bindThreadTo(closed);
      assertEquals("open", boundContextName());
   }

   @Test
   public void accountAsGlobalHoldsTheGlobalBindingUntilUnset() throws InterruptedException {
      ResourceContext partition = runFor("accountAs");
      ThreadContextBindingManager.setAccountAsGlobal();
      assertEquals("DOMAIN", boundContextName());
      // While the override is set, a bind to the partition is ignored.
      ThreadContextBindingManager.bindThreadTo(partition);
      assertEquals("DOMAIN", boundContextName());
      AtomicReference<String> childBinding = new AtomicReference<>();
      Thread child = new Thread(() -> {
         // A new thread's bind is also expected to be ignored here, leaving it on the factory's
         // initial "Unassigned".
         ThreadContextBindingManager.bindThreadTo(partition);
         childBinding.set(boundContextName());
      });
      child.start();
      child.join();
      assertEquals("Unassigned", childBinding.get());
      // Unsetting restores the partition binding that was in place before setAccountAsGlobal.
      ThreadContextBindingManager.unsetAccountAsGlobal();
      assertEquals("accountAs", boundContextName());
   }

   @Test
   public void managedPopUnsetsAccountAsOnlyForTheCurrentPartitionId() {
      runFor("pop");
      ThreadContextBindingManager.setAccountAsGlobal();
      // A wrong id and a null token must each throw IllegalStateException and leave the thread on
      // "DOMAIN".
      for (Object token : new Object[] {"other-id", null}) {
         try {
            ThreadContextBindingManager._managedPop(token);
            fail("popped with token " + token);
         } catch (IllegalStateException expected) {
            assertEquals("DOMAIN", boundContextName());
         }
      }
      // Only the id set by runFor lifts the override, returning the thread to "pop".
      ThreadContextBindingManager._managedPop("pop-id");
      assertEquals("pop", boundContextName());
   }
}
