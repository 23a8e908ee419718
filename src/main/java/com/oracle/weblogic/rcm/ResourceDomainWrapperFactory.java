/*
 * Keeps a process-wide registry of resource domains keyed by type name and partition. Callers
 * create a domain here and the framework later finds it by the same composed key.
 */
package com.oracle.weblogic.rcm;

import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the resource domains that the host's policies set up, by the name
 * "&lt;type name&gt;#$#&lt;partition name&gt;".
 */
public class ResourceDomainWrapperFactory {

   /**
    * The registry is static and shared by every caller.
    */
   private static final Map<String, ResourceDomainWrapper> DOMAINS = new ConcurrentHashMap<>();

   public static ResourceDomainWrapper create(String partitionName, RCMResourceType type, long limit) {
      // For example, FILE_OPEN and "p1" give "FileOpen#$#p1".
      String name = type.getName() + "#$#" + partitionName;
      ResourceDomainWrapper domain = new ResourceDomainWrapper(name, new RCMResourceAttributes(type), limit);
      // A second create with the same name replaces the earlier domain.
      DOMAINS.put(name, domain);
      return domain;
   }

   public static ResourceDomainWrapper lookup(String name) {
      // Returns null when no domain has been registered under the name.
      return DOMAINS.get(name);
   }
}
