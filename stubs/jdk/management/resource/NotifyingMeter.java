/*
 * Stand-in for the JVM's resource-management API: a meter that asks its approver on every request
 * and counts only what was approved. A release is always counted.
 */
package jdk.management.resource;

public class NotifyingMeter extends SimpleMeter {

   private final ResourceApprover approver;

   private NotifyingMeter(ResourceType type, ResourceApprover approver) {
      super(type);
      this.approver = approver;
   }

   public static NotifyingMeter create(ResourceType type, ResourceApprover approver) {
      return new NotifyingMeter(type, approver);
   }

   public ResourceApprover getApprover() {
      return approver;
   }

   public void setGranularity(long granularity) {
      // The stand-in asks the approver on every request, whatever the granularity.
   }

   @Override
   public synchronized long request(long amount, ResourceId id) {
      long approved = approver.request(this, getValue(), amount, id);
      if (amount < 0) {
         return super.request(amount, id);
      }
      return approved < 0 ? approved : super.request(approved, id);
   }
}
