/*
 * Stand-in for the JVM's resource-management API: decides a request on a notifying meter and
 * returns the approved amount; a negative answer is a denial.
 */
package jdk.management.resource;

public interface ResourceApprover {
   long request(ResourceMeter meter, long previous, long amount, ResourceId id);
}
