/*
 * Stand-in for the host server's service locator: finds a contract's implementation through
 * java.util.ServiceLoader and keeps one instance per contract.
 */
package weblogic.server;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalServiceLocator {

   private static final GlobalServiceLocator INSTANCE = new GlobalServiceLocator();

   private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

   public static GlobalServiceLocator getServiceLocator() {
      return INSTANCE;
   }

   public <T> T getService(Class<T> contract, Annotation... qualifiers) {
      return contract.cast(services.computeIfAbsent(contract, c -> ServiceLoader.load(c).iterator().next()));
   }
}
