/*
 * Stand-in for the host server's partition table: knows the global partition's name.
 */
package weblogic.invocation;

public class PartitionTable {

   private static final PartitionTable INSTANCE = new PartitionTable();

   public static PartitionTable getInstance() {
      return INSTANCE;
   }

   public String getGlobalPartitionName() {
      return "DOMAIN";
   }
}
