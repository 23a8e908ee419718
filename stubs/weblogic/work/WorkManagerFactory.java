/*
 * Stand-in for the host server's work manager factory: hands out the system work manager.
 */
package weblogic.work;

public class WorkManagerFactory {

   private static final WorkManagerFactory INSTANCE = new WorkManagerFactory();

   private final WorkManager system = new WorkManager();

   public static WorkManagerFactory getInstance() {
      return INSTANCE;
   }

   public WorkManager getSystem() {
      return system;
   }
}
