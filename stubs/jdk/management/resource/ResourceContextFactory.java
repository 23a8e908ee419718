/*
 * Stand-in for the JVM's resource-management API: creates and finds resource contexts and keeps
 * each thread's binding.
 */
package jdk.management.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class ResourceContextFactory {

   private static final ResourceContextFactory INSTANCE = new ResourceContextFactory();

   private final Map<String, ResourceContext> contexts = new ConcurrentHashMap<>();
   private final ResourceContext unassigned = new ResourceContext("Unassigned");
   private final ResourceContext totals = new ResourceContext("Totals");
   private final ThreadLocal<ResourceContext> threadContext = ThreadLocal.withInitial(() -> unassigned);

   public static ResourceContextFactory getInstance() {
      return INSTANCE;
   }

   public ResourceContext create(String name) {
      ResourceContext context = new ResourceContext(name);
      contexts.put(name, context);
      return context;
   }

   public ResourceContext lookup(String name) {
      return contexts.get(name);
   }

   /**
    * The open contexts; closing them while the stream runs is allowed.
    */
   public Stream<ResourceContext> contexts() {
      return contexts.values().stream();
   }

   public ResourceContext getUnassignedContext() {
      return unassigned;
   }

   public ResourceContext getTotalsContext() {
      return totals;
   }

   public ResourceContext getThreadContext() {
      return threadContext.get();
   }

   ResourceContext bind(ResourceContext context) {
      ResourceContext previous = threadContext.get();
      threadContext.set(context);
      return previous;
   }

   void remove(ResourceContext context) {
      contexts.remove(context.getName(), context);
   }
}
