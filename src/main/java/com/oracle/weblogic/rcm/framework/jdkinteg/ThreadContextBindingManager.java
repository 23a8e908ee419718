package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.kernel.AuditableThreadLocal;
import weblogic.kernel.AuditableThreadLocalFactory;
import weblogic.kernel.ThreadLocalInitialValue;

/**
 * Keeps the account-as override per thread. While the flag is set, bindThreadTo leaves the
 * thread's resource context unchanged, so the global binding made by setAccountAsGlobal stays in
 * place.
 */
public class ThreadContextBindingManager {

   /*
    * This thread local is a flag to indicate whether an account
    * -as operation is in effect on the current thread
    * <code>true</code> indicates account-as is in progress
    */
   private static final AuditableThreadLocal IS_CTX_OVERRIDE = AuditableThreadLocalFactory.createThreadLocal(
         new ThreadLocalInitialValue(true) {

            @Override
            protected Object initialValue() {
               // A thread that has not inherited a value starts with account-as off, so
               // bindThreadTo binds normally.
               return Boolean.FALSE;
            }

            @Override
            protected Object childValue(Object parentValue) {
               if (RCMHelper.VERBOSE_DEBUG_LOGGER.isDebugEnabled()) {
                  RCMHelper.VERBOSE_DEBUG_LOGGER.debug("inheriting parent thread's context_override value " + parentValue + " in child thread " + Thread.currentThread());
               }
               // A child thread takes its parent's flag. A thread created during account-as
               // therefore also ignores bindings until it calls unsetAccountAsGlobal itself.
               return (((Boolean) parentValue).booleanValue());
            }
         });

   /**
    * Set the thread-local <code>IS_CTX_OVERRIDE</code> flag to <code>true</code> and bind the current
    * thread to the global resource context. This is used for <code>account-as</code> APIs.
    *
    * It is important to note that once called, all bindings to the current thread's resource contexts will
    * not take effect until the flag is reset by a subsequent call to <code>unsetAccountAsGlobal</code>.
    *
    */
   public static void setAccountAsGlobal() {
      if (RCMHelper.isRcmEnabled()) {
         ResourceContext globalRC = ResourceContextManager.getInstance().getGlobalJDKRMResourceContext();
         if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
            debug("account-as set for " + Thread.currentThread() + " - changing resource context to " + globalRC);
         }
         // The bind has to come before the flag is set. If the flag were set first, bindThreadTo
         // would skip the bind and the thread would keep its old context.
         ThreadContextBindingManager.bindThreadTo(globalRC);
         IS_CTX_OVERRIDE.set(Boolean.TRUE);
      }
   }

   private static void debugVerbose(String msg) {
      DebugLogger.println(msg);
   }
   private static void debug(String msg) {
      DebugLogger.println(msg);
   }
   /**
    * The complement of <code>setAccountAsGlobal</code>, called to undo the effect of that API.
    * This sets the <code>IS_CTX_OVERRIDE</code> flag back to <code>false</code> and sets the current thread's
    * JDK resource context to its associated partition.
    */
   public static void unsetAccountAsGlobal() {
      if (RCMHelper.isRcmEnabled()) {
         if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
            debug("account-as unset for " + Thread.currentThread());
         }
         // The flag is cleared before rebinding. Otherwise bindThreadTo would still see the
         // override and skip the rebind to the partition's context.
         IS_CTX_OVERRIDE.set(Boolean.FALSE);
         String currentPartition = ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext().getPartitionName();

         ResourceContext currentRC = ResourceContextManager.getInstance().getJDKRMResourceContext(currentPartition);
         if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
            debug("unset accountAsGlobal for Partition: " + currentPartition + " whose RC is:" + currentRC);
         }
         // If the partition has no resource context, the flag is already cleared but the thread
         // stays bound to the global context.
         if (currentRC != null) {
            ThreadContextBindingManager.bindThreadTo(currentRC);
         } else {
            if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
               debug("Cannot bind back to the resource context of the Thread's current CIC " + currentPartition);
            }
         }
      }
   }

   /**
    * Bind the current thread with context to given resource context.
    *
    * @param resCtxt The resource context to bind with.
    */
   public static void bindThreadTo(ResourceContext resCtxt) {
      if (RCMHelper.VERBOSE_DEBUG_LOGGER.isDebugEnabled()) {
         ThreadContextBindingManager.debugVerbose("bindThreadTo " + Thread.currentThread() + " to " + resCtxt);
      }
      // When RCM is disabled this method is a no-op, but the verbose log above is still written.
      if (!RCMHelper.isRcmEnabled()) {
         return;
      }
      if (!(Boolean) IS_CTX_OVERRIDE.get()) {
         try {
            // bindThreadContext returns the context that was bound before. Its name, together with
            // the new one, tells the accounting manager which partition the thread left and which
            // it entered.
            ResourceContext oldResCtxt = resCtxt.bindThreadContext();

            /*
             * notify the Thread Accounting Manager of the context change
             */
            ThreadAccountingManager.getInstance().partitionContextChanged(oldResCtxt.getName(), resCtxt.getName());
         } catch (IllegalStateException ise) {
            if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
               StringWriter sw = new StringWriter();
               ise.printStackTrace(new PrintWriter(sw));
               debug(sw.toString());
            }
         }
      } else {
         if (RCMHelper.VERBOSE_DEBUG_LOGGER.isDebugEnabled()) {
            ThreadContextBindingManager.debugVerbose("account-as still set for " + Thread.currentThread() + " - not binding " + resCtxt + " to this thread");
            ThreadContextBindingManager.debugVerbose(Thread.currentThread() + " 's resource context is still " + ResourceContextFactory.getInstance().getThreadContext());
         }
      }
   }

   /**
    * Unbinds the accounting context in use by the thread and
    * rebinds the thread to its original accounting context.
    *
    * The token must be the same as the current partition ID;
    * otherwise an IllegalStateException is thrown.
    *
    * @param token The partition ID of the accounting context
    * to be popped.
    */
   public static void _managedPop(Object token) {
      String currentPartitionId = ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext().getPartitionId();
      // The current partition id is compared with the token, so a null token also throws
      // IllegalStateException.
      if (!currentPartitionId.equals(token)) {
         if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
            RCMHelper.DEBUG_LOGGER.debug("_managedPop was called with token " + token + " while the current partition id is " + currentPartitionId);
            Arrays.stream(Thread.currentThread().getStackTrace()).map(ste -> ste.toString()).forEach(RCMHelper.DEBUG_LOGGER::debug);
         }
         // On a mismatch this throws before unsetAccountAsGlobal runs, so the override flag and
         // the binding are left unchanged.
         throw new IllegalStateException("Attempt to pop an invalid accounting context");
      }
      if (RCMHelper.DEBUG_LOGGER.isDebugEnabled()) {
         RCMHelper.DEBUG_LOGGER.debug("_managedPop: unsetting accounting context back to original accounting context of thread");
      }
      unsetAccountAsGlobal();
   }

}
