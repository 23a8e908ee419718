/*
 * Stand-in for the JVM's resource-management API: a meter that only counts. request is the entry
 * the instrumented JVM would call on a file open or an allocation (a negative amount is a
 * release); the example and the tests call it to play the JVM's part.
 */
package jdk.management.resource;

public class SimpleMeter implements ResourceMeter {

   private final ResourceType type;
   private long value;

   SimpleMeter(ResourceType type) {
      this.type = type;
   }

   public static SimpleMeter create(ResourceType type) {
      return new SimpleMeter(type);
   }

   public ResourceType getType() {
      return type;
   }

   public synchronized long getValue() {
      return value;
   }

   public synchronized long request(long amount, ResourceId id) {
      value += amount;
      return amount;
   }
}
