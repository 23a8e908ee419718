/*
 * Stand-in for the host server's debug logger: a named logger that is on when the system property
 * of its name is "true".
 */
package weblogic.diagnostics.debug;

public class DebugLogger {

   private final String name;

   private DebugLogger(String name) {
      this.name = name;
   }

   public static DebugLogger getDebugLogger(String name) {
      return new DebugLogger(name);
   }

   public boolean isDebugEnabled() {
      return Boolean.getBoolean(name);
   }

   public void debug(String message) {
      if (isDebugEnabled()) {
         println("<" + name + "> " + message);
      }
   }

   public static void println(String message) {
      System.out.println("<Debug> " + message);
   }
}
