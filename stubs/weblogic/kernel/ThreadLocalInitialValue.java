/*
 * Stand-in for the host server's thread-local values: gives a thread local's initial value and,
 * when inheritable, a child thread's value.
 */
package weblogic.kernel;

public class ThreadLocalInitialValue {

   final boolean inheritable;

   public ThreadLocalInitialValue(boolean inheritable) {
      this.inheritable = inheritable;
   }

   protected Object initialValue() {
      return null;
   }

   protected Object childValue(Object parentValue) {
      return parentValue;
   }
}
