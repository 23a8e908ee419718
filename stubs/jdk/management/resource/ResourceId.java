/*
 * Stand-in for the JVM's resource-management API: names the resource a request is made for.
 */
package jdk.management.resource;

public interface ResourceId {
   String getName();
}
