/*
 * Stand-in for the host server's invocation context manager: keeps the calling thread's
 * invocation context, the global partition's until the host sets another.
 */
package weblogic.invocation;

public class ComponentInvocationContextManager {

   private static final ComponentInvocationContextManager INSTANCE = new ComponentInvocationContextManager();

   private final ThreadLocal<ComponentInvocationContext> current = ThreadLocal.withInitial(
         () -> new ComponentInvocationContext(PartitionTable.getInstance().getGlobalPartitionName(), "0"));

   public static ComponentInvocationContextManager getInstance() {
      return INSTANCE;
   }

   public ComponentInvocationContext getCurrentComponentInvocationContext() {
      return current.get();
   }

   /**
    * Runs the calling thread for the given partition from now on.
    */
   public void setCurrentComponentInvocationContext(ComponentInvocationContext context) {
      current.set(context);
   }
}
