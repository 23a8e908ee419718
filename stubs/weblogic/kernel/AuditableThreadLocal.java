/*
 * Stand-in for the host server's thread local, whose values come from a ThreadLocalInitialValue.
 */
package weblogic.kernel;

public class AuditableThreadLocal {

   private final ThreadLocal<Object> local;

   AuditableThreadLocal(ThreadLocalInitialValue value) {
      local = !value.inheritable ? ThreadLocal.withInitial(value::initialValue) : new InheritableThreadLocal<Object>() {
         @Override
         protected Object initialValue() {
            return value.initialValue();
         }

         @Override
         protected Object childValue(Object parentValue) {
            return value.childValue(parentValue);
         }
      };
   }

   public Object get() {
      return local.get();
   }

   public void set(Object value) {
      local.set(value);
   }
}
