/*
 * Walks one partition through a file-open policy with a limit of two, playing both the host and
 * the JVM. The domain is registered before the partition context starts, because a lazy start
 * meters only types that already have a domain. The thread is bound before request runs, because
 * request takes its meter from the thread's current context. Shutdown flags the partition, deletes
 * its meters and only then closes its context.
 */
package com.oracle.weblogic.rcm.example;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ThreadContextBindingManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jdk.management.resource.ResourceContextFactory;
import jdk.management.resource.ResourceType;
import jdk.management.resource.SimpleMeter;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;

/**
 * Plays the host server's part: sets up a file-open policy for one partition, starts the global
 * partition and the partition, runs this thread for the partition and opens files past the limit
 * as the JVM would report them, then shuts the partition down. Run with -Drcm.enabled=true.
 */
public class HostExample {

   private static final String PARTITION = "partition1";

   public static void main(String[] args) throws InterruptedException {
      ResourceContextManager manager = ResourceContextManager.getInstance();
      // The domain is registered as "FileOpen#$#partition1", the key the framework looks it up by.
      ResourceDomainWrapper domain = ResourceDomainWrapperFactory.create(PARTITION, RCMResourceType.FILE_OPEN, 2);
      System.out.println("Policy: " + domain.getName() + " allows 2 open files");

      // A null name with the third argument true starts the global context; the partition context
      // on the next line starts lazily.
      manager.initializeJDKRMResourceContext(null, false, true, false);
      manager.initializeJDKRMResourceContext(PARTITION, false, false, false);

      Semaphore notified = new Semaphore(0);
      // Returning the amount approves it in full. A denied request brings no notification, so the
      // loop waits only after an approved one.
      manager.addListener(PARTITION, RCMResourceType.FILE_OPEN, (type, meter, previous, amount, resourceId) -> {
         System.out.println("  approver told: " + type.getName() + " previous=" + previous + " amount=" + amount + " id=" + resourceId.getName());
         notified.release();
         return amount;
      });

      ComponentInvocationContextManager.getInstance().setCurrentComponentInvocationContext(new ComponentInvocationContext(PARTITION, PARTITION + "-id"));
      ThreadContextBindingManager.bindThreadTo(ResourceContextManager.getJDKRMResourceContext(PARTITION));
      printBinding();

      // With a limit of two, file1 and file2 take usage to 1 and then 2. File3 would need 3, so it
      // gets a negative answer and usage stays 2.
      for (int i = 1; i <= 3; i++) {
         long answer = request(1, "/tmp/file" + i);
         System.out.println((answer < 0 ? "DENIED" : "approved") + " open of /tmp/file" + i + " (answer " + answer + "), usage " + domain.getUsage());
         if (answer >= 0) {
            notified.tryAcquire(2, TimeUnit.SECONDS);
         }
      }
      request(-1, "/tmp/file1");
      notified.tryAcquire(2, TimeUnit.SECONDS);
      System.out.println("closed /tmp/file1, usage " + domain.getUsage());

      // While accounting is global, the request goes to the global context, which counts without
      // policing.
      ThreadContextBindingManager.setAccountAsGlobal();
      printBinding();
      System.out.println("open of /tmp/global counted on the global context (answer " + request(1, "/tmp/global") + ")");
      ThreadContextBindingManager.unsetAccountAsGlobal();
      printBinding();

      // A flagged partition has every request approved in full, so nothing is denied while its
      // meters are deleted and its context closed.
      ResourceContextManager.setPartitionShuttingDown(PARTITION, true);
      manager.deleteAllJDKRMResourceMeter(PARTITION);
      manager.closeJDKRMResourceContext(PARTITION);
      // A closed context is no longer found, so this prints null.
      System.out.println("Partition shut down; its context is now " + ResourceContextManager.getJDKRMResourceContext(PARTITION));
   }

   /**
    * What the JVM does when this thread opens (amount 1) or closes (amount -1) a file.
    */
   private static long request(long amount, String file) {
      // A negative return means the request was denied.
      SimpleMeter meter = (SimpleMeter) ResourceContextFactory.getInstance().getThreadContext().getMeter(ResourceType.FILE_OPEN);
      return meter.request(amount, () -> file);
   }

   private static void printBinding() {
      System.out.println("thread bound to " + ResourceContextFactory.getInstance().getThreadContext().getName());
   }
}
