/*
 * Hands out one RCM resource context per partition name, for resource types that no JDK meter
 * covers. Each context keeps a running total per type and calls that type's listeners with the
 * previous total on every consume.
 */
package com.oracle.weblogic.rcm.framework;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered in META-INF/services, so the service locator hands out one instance.
 */
public class RCMResourceContextManagerImpl implements RCMResourceContextManager {

   private final Map<String, RCMResourceContext> contexts = new ConcurrentHashMap<>();

   public RCMResourceContext findOrCreateRCMResourceContext(String partitionName) {
      // computeIfAbsent creates the context once per name, even when threads race on the first
      // call.
      return contexts.computeIfAbsent(partitionName, name -> new RCMResourceContextImpl());
   }

   private static class RCMResourceContextImpl implements RCMResourceContext {

      /**
       * Holds the running total per type; a missing entry counts as 0.
       */
      private final Map<RCMResourceType, Long> totals = new EnumMap<>(RCMResourceType.class);
      private final Map<RCMResourceType, List<RCMResourceListener>> listeners = new EnumMap<>(RCMResourceType.class);

      public synchronized void addListener(RCMResourceType type, RCMResourceListener listener) {
         listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
      }

      public synchronized void consume(RCMResourceType type, long amount) {
         // Previous is read before the add. For example, a total of 3 and an amount of 2 store 5
         // and tell each listener (3, 2).
         long previous = totals.getOrDefault(type, 0L);
         totals.put(type, previous + amount);
         // Listeners run in the order they were added, while the context's lock is held.
         for (RCMResourceListener listener : listeners.getOrDefault(type, Collections.<RCMResourceListener>emptyList())) {
            listener.resourceConsumed(previous, amount);
         }
      }
   }
}
