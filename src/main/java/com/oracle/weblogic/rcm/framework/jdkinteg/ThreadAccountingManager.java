package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import weblogic.server.GlobalServiceLocator;

/**
 * Charges the CPU time a thread used while bound to a resource context to that context's
 * partition, as CPU_UTILIZATION, when the thread leaves it.
 */
public class ThreadAccountingManager {

   private static final ThreadAccountingManager INSTANCE = new ThreadAccountingManager();

   private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

   /**
    * The thread's CPU time, in milliseconds, at its previous context change.
    */
   private final ThreadLocal<Long> cpuTimeAtLastChange = new ThreadLocal<>();

   public static ThreadAccountingManager getInstance() {
      return INSTANCE;
   }

   public void partitionContextChanged(String oldContextName, String newContextName) {
      // Nanoseconds are converted to milliseconds: 12,345,678 ns becomes 12 ms. A reading of -1,
      // meaning unsupported, becomes 0, so nothing is charged.
      long cpuTime = threadMXBean.getCurrentThreadCpuTime() / 1000000L;
      Long lastCpuTime = cpuTimeAtLastChange.get();
      // The baseline is stored before charging. A thread's first change only sets the baseline.
      // Since both readings are truncated totals, sub-millisecond remainders are carried forward
      // rather than lost.
      cpuTimeAtLastChange.set(cpuTime);
      // The time is charged to the context the thread is leaving, because that is where it was
      // spent.
      if (lastCpuTime != null && cpuTime > lastCpuTime) {
         RCMResourceContextManager manager = GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class);
         manager.findOrCreateRCMResourceContext(oldContextName).consume(RCMResourceType.CPU_UTILIZATION, cpuTime - lastCpuTime);
      }
   }
}
