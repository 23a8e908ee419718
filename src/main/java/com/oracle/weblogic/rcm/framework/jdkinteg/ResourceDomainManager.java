/*
 * Finds a partition's registered resource domains by the JDK resource type that meters them. It
 * maps the JDK type to its RCM type through ResourceTypeMapper and looks the domain up in
 * ResourceDomainWrapperFactory.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.HashMap;
import java.util.Map;

import jdk.management.resource.ResourceType;

/**
 * Finds a partition's resource domains by the JDK resource type that meters them.
 */
public class ResourceDomainManager {

   private static final ResourceDomainManager INSTANCE = new ResourceDomainManager();

   public static ResourceDomainManager getInstance() {
      return INSTANCE;
   }

   public ResourceDomainWrapper getResourceDomainForJDKResource(String partitionName, ResourceType resourceType) {
      RCMResourceType type = ResourceTypeMapper.getRCMResourceType(resourceType);
      // A JDK type that no RCM type maps to, or a partition without such a domain, gives null.
      return type == null ? null : ResourceDomainWrapperFactory.lookup(type.getName() + "#$#" + partitionName);
   }

   public Map<ResourceType, ResourceDomainWrapper> getAllResourceDomainsForJDKResource(String partitionName) {
      Map<ResourceType, ResourceDomainWrapper> domains = new HashMap<>();
      for (RCMResourceType type : RCMResourceType.getAllRCMResourceTypes()) {
         // CPU_UTILIZATION maps to no JDK type, so it never appears in the result.
         ResourceType resourceType = ResourceTypeMapper.getJDKRMResourceType(type);
         ResourceDomainWrapper domain = resourceType == null ? null : getResourceDomainForJDKResource(partitionName, resourceType);
         // Only registered domains are added; a partition with just a FileOpen domain gives a
         // one-entry map.
         if (domain != null) {
            domains.put(resourceType, domain);
         }
      }
      // Each call builds a new map.
      return domains;
   }
}
