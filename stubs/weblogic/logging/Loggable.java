/*
 * Stand-in for the host server's log message: holds a message and writes it to the log.
 */
package weblogic.logging;

public class Loggable {

   private final String message;

   public Loggable(String message) {
      this.message = message;
   }

   public void log() {
      System.out.println("<Warning> " + message);
   }
}
