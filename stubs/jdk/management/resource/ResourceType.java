/*
 * Stand-in for the JVM's resource-management API (absent from this JDK): the kinds of resource
 * that the JVM meters.
 */
package jdk.management.resource;

public enum ResourceType {
   FILE_OPEN,
   HEAP_RETAINED,
   HEAP_ALLOCATED;

   public String getName() {
      return name();
   }
}
