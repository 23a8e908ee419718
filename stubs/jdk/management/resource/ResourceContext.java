/*
 * Stand-in for the JVM's resource-management API: a named set of meters to which threads are
 * bound. Made by ResourceContextFactory; subclasses may stand for several contexts at once.
 */
package jdk.management.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class ResourceContext {

   private final String name;
   private final Map<ResourceType, ResourceMeter> meters = new ConcurrentHashMap<>();
   private volatile boolean closed;

   protected ResourceContext(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public ResourceMeter getMeter(ResourceType type) {
      return meters.get(type);
   }

   public void addResourceMeter(ResourceMeter meter) {
      meters.put(meter.getType(), meter);
   }

   public Stream<ResourceMeter> meters() {
      return meters.values().stream();
   }

   /**
    * Binds the calling thread to this context and returns the context it was bound to before.
    */
   public ResourceContext bindThreadContext() {
      if (closed) {
         throw new IllegalStateException("ResourceContext " + name + " is closed");
      }
      return ResourceContextFactory.getInstance().bind(this);
   }

   public void close() {
      closed = true;
      ResourceContextFactory.getInstance().remove(this);
   }

   @Override
   public String toString() {
      return "ResourceContext[" + name + "]";
   }
}
