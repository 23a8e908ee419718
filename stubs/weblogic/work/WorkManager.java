/*
 * Stand-in for the host server's work manager: runs work on daemon threads.
 */
package weblogic.work;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkManager implements Executor {

   private final ExecutorService pool = Executors.newCachedThreadPool(work -> {
      Thread thread = new Thread(work, "WorkManager");
      thread.setDaemon(true);
      return thread;
   });

   public void execute(Runnable work) {
      pool.execute(work);
   }
}
