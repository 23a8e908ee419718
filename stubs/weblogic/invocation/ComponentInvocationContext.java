/*
 * Stand-in for the host server's component invocation context: the partition a thread runs for.
 */
package weblogic.invocation;

public class ComponentInvocationContext {

   private final String partitionName;
   private final String partitionId;

   public ComponentInvocationContext(String partitionName, String partitionId) {
      this.partitionName = partitionName;
      this.partitionId = partitionId;
   }

   public String getPartitionName() {
      return partitionName;
   }

   public String getPartitionId() {
      return partitionId;
   }
}
