/*
 * Stand-in for the JVM's resource-management API: a meter of one resource type in a context.
 */
package jdk.management.resource;

public interface ResourceMeter {
   ResourceType getType();

   long getValue();
}
