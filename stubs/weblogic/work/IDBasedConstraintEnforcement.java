/*
 * Stand-in for the host server's ordered scheduling: works scheduled with the same id run one at a
 * time, in the order they were scheduled, on the given work manager.
 */
package weblogic.work;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class IDBasedConstraintEnforcement {

   private final Map<Integer, CompletableFuture<Void>> lastWork = new ConcurrentHashMap<>();

   public void schedule(WorkManager workManager, Runnable work, int id) {
      lastWork.compute(id, (key, last) -> last == null
            ? CompletableFuture.runAsync(work, workManager)
            : last.exceptionally(failure -> null).thenRunAsync(work, workManager));
   }
}
