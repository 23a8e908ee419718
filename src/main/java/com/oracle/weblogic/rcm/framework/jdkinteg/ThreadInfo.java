/*
 * Id and creation time are fixed once constructed and have no setters, while the category can be
 * replaced later through setThreadType.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

/*
 * Records a thread's id, creation time and category.
 */
public class ThreadInfo {

   private long threadId;
   private long creationTime;
   /**
    * The two-argument constructor leaves this default in place; the three-argument constructor
    * overwrites it with whatever it is given, including null.
    */
   private ThreadType threadType = ThreadType.UNCATEGORIZED;

   enum ThreadType {
      UNCATEGORIZED,
      WORK_MANAGER,
      CONTAINER
   }

   public ThreadInfo(long threadId, long creationTime) {
      this.threadId = threadId;
      this.creationTime = creationTime;
   }

   public ThreadInfo(long threadId, long creationTime, ThreadType threadType) {
      this.threadId = threadId;
      this.creationTime = creationTime;
      this.threadType = threadType;
   }

   public long getThreadId() {
      return threadId;
   }

   public ThreadType getThreadType() {
      return threadType;
   }

   public void setThreadType(ThreadType threadType) {
      this.threadType = threadType;
   }

   public long getCreationTime() {
      return creationTime;
   }

}
