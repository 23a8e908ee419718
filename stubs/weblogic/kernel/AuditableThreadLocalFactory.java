/*
 * Stand-in for the host server's thread-local factory.
 */
package weblogic.kernel;

public class AuditableThreadLocalFactory {

   public static AuditableThreadLocal createThreadLocal(ThreadLocalInitialValue value) {
      return new AuditableThreadLocal(value);
   }
}
