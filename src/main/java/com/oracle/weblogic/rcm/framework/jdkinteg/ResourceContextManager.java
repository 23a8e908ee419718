/*
 * Bridges the JDK resource-management API to the server's resource-consumption framework. It keeps
 * one JDK ResourceContext per partition, plus a per-partition system context and a cumulative view
 * when system accounting is on, and attaches meters to them. Notifying meters carry a
 * JDKRM2RCMAdapterListener approver whose request calls doRcmConsume. That consumes or
 * relinquishes usage on a ResourceDomainWrapper under its lock, then generateNotifications hands
 * the change to the SPI approvers registered through addListener, on the system work manager. All
 * shared state is static: the context factory, the listener and scheduler maps and the shutdown
 * flags.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.rcm.ResourceAttributes;

import jdk.management.resource.NotifyingMeter;
import jdk.management.resource.ResourceApprover;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;
import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;
import jdk.management.resource.SimpleMeter;

import weblogic.invocation.PartitionTable;
import weblogic.logging.Loggable;
import weblogic.server.GlobalServiceLocator;
import weblogic.work.IDBasedConstraintEnforcement;
import weblogic.work.WorkManagerFactory;

/**
 * Singleton: the private constructor runs during class initialization through INSTANCE and stores
 * the JDK ResourceContextFactory. Every static lookup below reads that factory, so it is set
 * before any of them can run.
 */
public class ResourceContextManager {
  /**
   * Per partition, one ordered scheduler per RCM resource type. addListener creates a partition's
   * inner map, and generateNotifications fills it lazily with one IDBasedConstraintEnforcement per
   * type.
   */
  private static final Map<String, Map<RCMResourceType, IDBasedConstraintEnforcement>> ORDERED_WM_SCHEDULER_MAP = Collections.synchronizedMap(new HashMap<String, Map<RCMResourceType, IDBasedConstraintEnforcement>>());

  private static final ResourceContextManager INSTANCE = new ResourceContextManager();

  /**
   * Per partition and type, the SPI approvers to notify. Inner lists are synchronized lists, and
   * generateNotifications locks a list while it iterates it.
   */
  private static final Map<String, Map<RCMResourceType, List<RCMResourceApprover>>> registeredListeners = Collections.synchronizedMap(new HashMap<String, Map<RCMResourceType, List<RCMResourceApprover>>>());

  /**
   * While a partition's flag is true, doRcmConsume approves every request without consuming. A
   * partition with no entry counts as not shutting down.
   */
  private static final Map<String, Boolean> isPartitionShuttingDown = Collections.synchronizedMap(new HashMap<String, Boolean>());

  /**
   * Has no initializer, so the value the constructor assigns while INSTANCE is built is not
   * overwritten by later static initialization.
   */
  private static ResourceContextFactory resCtxtFactory;

  public static ResourceContextManager getInstance() {
    return INSTANCE;
  }

  /**
   * initializeJDKRMResourceContext resets this to false for a partition it sets up, so enforcement
   * resumes after a restart.
   */
  public static void setPartitionShuttingDown(String partitionName, boolean val) {
    isPartitionShuttingDown.put(partitionName, Boolean.valueOf(val));
  }

  private ResourceContextManager() {
    resCtxtFactory = ResourceContextFactory.getInstance();
  }

  /**
   * Registers an SPI approver for a partition and type. It first creates the partition's scheduler
   * map, which generateNotifications expects to exist once an approver is listed.
   */
  public synchronized void addListener(String partitionName, RCMResourceType type, RCMResourceApprover approver) {
    ORDERED_WM_SCHEDULER_MAP.putIfAbsent(partitionName, Collections.synchronizedMap(new HashMap<RCMResourceType, IDBasedConstraintEnforcement>()));
    registeredListeners.putIfAbsent(partitionName, Collections.synchronizedMap(new HashMap<RCMResourceType, List<RCMResourceApprover>>()));
    Map<RCMResourceType, List<RCMResourceApprover>> rcmResourceTypeToResourceApproverMap = registeredListeners.get(partitionName);
    rcmResourceTypeToResourceApproverMap.putIfAbsent(type, Collections.synchronizedList(new ArrayList<RCMResourceApprover>()));
    List<RCMResourceApprover> rcmResourceApprovers = rcmResourceTypeToResourceApproverMap.get(type);
    // Duplicates are not checked: the same approver added twice is notified twice per change, and
    // removeListener removes only one occurrence.
    rcmResourceApprovers.add(approver);
  }

  /**
   * Leaves empty lists and the partition's scheduler map in place, so a later addListener for the
   * same key reuses them.
   */
  public synchronized void removeListener(String partitionName, RCMResourceType type, RCMResourceApprover approver) {
    Map<RCMResourceType, List<RCMResourceApprover>> rcmResourceTypeToResourceApproverMap = registeredListeners.get(partitionName);
    if (rcmResourceTypeToResourceApproverMap != null) {
      List<RCMResourceApprover> rcmResourceApprovers = rcmResourceTypeToResourceApproverMap.get(type);
      if (rcmResourceApprovers != null)
        rcmResourceApprovers.remove(approver);
    }
  }

  /**
   * For the global partition, every JDK type gets a plain SimpleMeter and no non-JDK listeners are
   * added. For a partition, all types get approver-backed meters when eager registration or system
   * accounting is enabled. Otherwise only types that already have a resource domain get a meter.
   */
  public void initializeJDKRMResourceContext(String partitionName, boolean registerMetersEagerly, boolean isGlobal, boolean isConfigChange) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    if (debugEnabled)
      debug(partitionName, "Inside initializeJDKRMResourceContext...");
    // The caller's name is replaced by the global partition name, so the context, the meters and
    // the log lines all use that name.
    if (isGlobal)
      partitionName = PartitionTable.getInstance().getGlobalPartitionName();
    // Created even when the branch chosen below creates its own context, so the lazy path can
    // attach this one to each domain.
    ResourceContext resourceContext = findOrCreateJDKRMResourceContext(partitionName);
    if (isGlobal) {
      if (debugEnabled)
        debug(partitionName, "Creating JDK ResourceMeter/s for GLOBAL...");
      registerResourceMetersAndResourceListeners(partitionName, true, false, isConfigChange);
      if (debugEnabled)
        debug(partitionName, "[DONE] Creating JDK ResourceMeter/s for GLOBAL.");
    } else {
      if (debugEnabled)
        debug(partitionName, "Creating JDK ResourceMeter/s for PARTITION...");
      // Cleared before meters exist, so requests from the new meters go through normal consumption
      // rather than shutdown approval.
      setPartitionShuttingDown(partitionName, false);
      if (registerMetersEagerly || RCMHelper.ENABLE_EAGER_RESOURCE_METER_REGISTRATION) {
        if (debugEnabled)
          debug(partitionName, "Performing eager registration of resource meters for all supported resource types.");
        registerResourceMetersAndResourceListeners(partitionName, false, true, isConfigChange);
      } else if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
        // With system accounting on, every type is registered just as in eager mode, so the system
        // context gets a full set of meters too.
        registerResourceMetersAndResourceListeners(partitionName, false, true, isConfigChange);
      } else {
        if (debugEnabled)
          debug(partitionName, "Performing lazy registration of resource meters for resource types for which an RCM policy exists.");
        Map<ResourceType, ResourceDomainWrapper> resourceDomainsForJDKResource = ResourceDomainManager.getInstance().getAllResourceDomainsForJDKResource(partitionName);
        if (resourceDomainsForJDKResource != null) {
          for (Map.Entry<ResourceType, ResourceDomainWrapper> resourceDomainEntry : resourceDomainsForJDKResource.entrySet()) {
            ResourceType resourceType = resourceDomainEntry.getKey();
            ResourceDomainWrapper resourceDomainWrapper = resourceDomainEntry.getValue();
            // Passes isSPICall as false, so a HEAP_RETAINED domain on a JVM without that metric
            // only logs and gets no meter.
            createAndRegisterResourceMeterIfNecessary(partitionName, resourceContext, resourceType, resourceDomainWrapper, false);
            // An existing context binding is kept. Only a domain with none is pointed at this
            // partition context.
            if (resourceDomainWrapper.getJDKResourceContext() == null)
              resourceDomainWrapper.setJDKResourceContext(resourceContext);
            if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
              String partitionSystemContextName = RCMHelper.getPartitionSystemContextName(partitionName);
              ResourceContext systemResourceContext = findOrCreateJDKRMResourceContext(partitionSystemContextName);
              // The system-side domain is found by appending "-system" to the partition domain's
              // name. For example, a domain named d1 maps to d1-system, and it gets a meter in the
              // system context.
              String systemResourceDomainName = resourceDomainWrapper.getName() + "-system";
              ResourceDomainWrapper systemResourceDomainWrapper = ResourceDomainWrapperFactory.lookup(systemResourceDomainName);
              createAndRegisterResourceMeterIfNecessary(partitionSystemContextName, systemResourceContext, resourceType, systemResourceDomainWrapper, false);
              if (systemResourceDomainWrapper.getJDKResourceContext() == null)
                systemResourceDomainWrapper.setJDKResourceContext(systemResourceContext);
            }
          }
        }
      }
      if (debugEnabled)
        debug(partitionName, "[DONE] Creating JDK ResourceMeter/s for PARTITION.");
    }
  }

  /**
   * Returns null when a HEAP_RETAINED meter is asked for outside an SPI call and the metric is
   * unavailable. For a CumulativeResourceContext, no meter is added to the cumulative context
   * itself. The type is metered in the underlying partition context and, if it exists, the system
   * context. Both meters are returned wrapped in one CumulativeResourceMeter.
   */
  public ResourceMeter createAndRegisterResourceMeterIfNecessary(String partitionName, ResourceContext resourceContext, ResourceType resourceType, ResourceDomainWrapper resourceDomainWrapper, boolean isSPICall) {
    ResourceMeter resourceMeter;
    if (!RCMHelper.isHeapRetainedMetricAvailable() && resourceType.equals(ResourceType.HEAP_RETAINED) && !isSPICall) {
      Loggable loggable = RCMLogger.logHeapRetainedMetricNotAvailableHeapRetainedPolicyPresentLoggable(partitionName);
      loggable.log();
      return null;
    }
    if (RCMHelper.isDebugEnabled())
      debug(partitionName, "Adding JDK ResourceMeter to ResourceContext for ResourceType = " + resourceType
              .getName());
    if (!(resourceContext instanceof CumulativeResourceContext)) {
      resourceMeter = createAndRegisterResourceMeter(partitionName, resourceContext, resourceType, resourceDomainWrapper);
    } else {
      // Strips the "-cumulative" suffix from the context name. For example, p1-cumulative gives
      // p1, whose real context receives the meter.
      String actualPartitionName = getActualPartitionName(partitionName);
      ResourceContext partitionResourceContext = getJDKRMResourceContext(actualPartitionName);
      ResourceMeter partitionResourceMeter = createAndRegisterResourceMeter(actualPartitionName, partitionResourceContext, resourceType, resourceDomainWrapper);
      ResourceMeter systemResourceMeter = null;
      ResourceContext systemResourceContext = getJDKRMResourceContext(RCMHelper.getPartitionSystemContextName(actualPartitionName));
      if (systemResourceContext != null) {
        ResourceDomainWrapper systemDomain = null;
        // With no partition domain there is no system domain either. The system meter's approver
        // then has a null domain, which sends its requests straight to notifications.
        if (resourceDomainWrapper != null)
          systemDomain = ResourceDomainWrapperFactory.lookup(resourceDomainWrapper.getName() + "-system");
        systemResourceMeter = createAndRegisterResourceMeter(systemResourceContext.getName(), systemResourceContext, resourceType, systemDomain);
      }
      resourceMeter = new CumulativeResourceMeter(resourceType, partitionResourceMeter, systemResourceMeter);
    }
    return resourceMeter;
  }

  /**
   * Looks the meter up or creates it, then adds it only if the context has none for the type, so
   * calling this again does not register a second meter.
   */
  private ResourceMeter createAndRegisterResourceMeter(String partitionName, ResourceContext resourceContext, ResourceType resourceType, ResourceDomainWrapper resourceDomainWrapper) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    ResourceMeter resourceMeter = findOrCreateJDKRMResourceMeter(partitionName, resourceContext, resourceType, resourceDomainWrapper);
    if (resourceContext.getMeter(resourceType) == null) {
      if (debugEnabled)
        debug(partitionName, "Adding JDK ResourceMeter to ResourceContext for ResourceType = " + resourceType
                .getName());
      resourceContext.addResourceMeter(resourceMeter);
    }
    return resourceMeter;
  }

  private void registerResourceMeterForAllJDKResourceTypes(String partitionName, boolean useSimpleMeter) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    ResourceContext resourceContext = findOrCreateJDKRMResourceContext(partitionName);
    Set<RCMResourceType> supportedRCMResourceTypes = RCMResourceType.getAllRCMResourceTypes();
    Set<RCMResourceType> supportedResourceTypes = new HashSet<RCMResourceType>();
    // The shared set is copied first, so dropping HEAP_RETAINED below does not change the set
    // RCMResourceType returns.
    supportedResourceTypes.addAll(supportedRCMResourceTypes);
    if (!RCMHelper.isHeapRetainedMetricAvailable())
      supportedResourceTypes.remove(RCMResourceType.HEAP_RETAINED);
    for (RCMResourceType rcmResourceType : supportedResourceTypes) {
      ResourceType resourceType = ResourceTypeMapper.getJDKRMResourceType(rcmResourceType);
      // Types with no JDK mapping are skipped here. registerMeterForAllNonJDKResourceType handles
      // them.
      if (resourceType != null) {
        ResourceMeter meter;
        if (debugEnabled)
          debug(partitionName, "Creating JDK ResourceMeter for ResourceType = " + resourceType
                  .getName());
        meter = resourceContext.getMeter(resourceType);
        if (useSimpleMeter) {
          // In SimpleMeter mode an existing meter is reused, and a new one has no approver, so its
          // usage is recorded but never reaches doRcmConsume.
          if (meter == null)
            meter = SimpleMeter.create(resourceType);
        } else {
          // The domain may be null, giving a notify-only approver. A domain that is found is bound
          // to this context even if it already had one, unlike the lazy path.
          ResourceDomainWrapper resourceDomainWrapper = ResourceDomainManager.getInstance().getResourceDomainForJDKResource(partitionName, resourceType);
          meter = findOrCreateJDKRMResourceMeter(partitionName, resourceContext, resourceType, resourceDomainWrapper);
          if (resourceDomainWrapper != null)
            resourceDomainWrapper.setJDKResourceContext(resourceContext);
        }
        if (resourceContext.getMeter(resourceType) == null) {
          if (debugEnabled)
            debug(partitionName, "Adding JDK ResourceMeter to ResourceContext for ResourceType = " + resourceType
                    .getName());
          resourceContext.addResourceMeter(meter);
        }
      }
    }
  }

  /**
   * Does the reverse filter of the JDK pass: only types with no JDK mapping get an
   * RCMResourceListenerImpl on the partition's RCM context, found through the global service
   * locator.
   */
  private void registerMeterForAllNonJDKResourceType(String partitionName) {
    Set<RCMResourceType> supportedResourceTypes = RCMResourceType.getAllRCMResourceTypes();
    for (RCMResourceType rcmResourceType : supportedResourceTypes) {
      ResourceType resourceType = ResourceTypeMapper.getJDKRMResourceType(rcmResourceType);
      if (resourceType != null) {
        continue;
      }
      RCMResourceContextManager rcmResourceContextManager = GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class);
      RCMResourceContext rcmResourceContext = rcmResourceContextManager.findOrCreateRCMResourceContext(partitionName);
      RCMResourceListener listener = new RCMResourceListenerImpl(rcmResourceType, partitionName);
      rcmResourceContext.addListener(rcmResourceType, listener);
    }
  }

  /**
   * Runs the JDK pass and then the non-JDK pass, first for the partition and then, with system
   * accounting on, for its system context. Non-JDK listeners are added only when
   * trackNonJDKResourceTypes is set and this is not a configuration change.
   */
  private void registerResourceMetersAndResourceListeners(String partitionName, boolean useSimpleMeter, boolean trackNonJDKResourceTypes, boolean isConfigChange) {
    registerResourceMeterForAllJDKResourceTypes(partitionName, useSimpleMeter);
    if (trackNonJDKResourceTypes && !isConfigChange)
      registerMeterForAllNonJDKResourceType(partitionName);
    if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
      partitionName = RCMHelper.getPartitionSystemContextName(partitionName);
      registerResourceMeterForAllJDKResourceTypes(partitionName, useSimpleMeter);
      if (trackNonJDKResourceTypes && !isConfigChange)
        registerMeterForAllNonJDKResourceType(partitionName);
    }
  }

  /**
   * Synchronized so two threads cannot both see a missing context between lookup and create and
   * then both call create for the same name.
   */
  public synchronized ResourceContext findOrCreateJDKRMResourceContext(String partitionName) {
    ResourceContext resourceContext = resCtxtFactory.lookup(partitionName);
    if (resourceContext == null) {
      if (RCMHelper.isDebugEnabled())
        debug(partitionName, "Creating JDK ResourceContext with Key = " + partitionName);
      resourceContext = resCtxtFactory.create(partitionName);
    }
    return resourceContext;
  }

  /**
   * Unlike getCumulativeResourceContext, this creates any missing context. The system part is null
   * when system accounting is off. For partition p1 the view is named p1-cumulative.
   */
  public ResourceContext findOrCreateCumulativeResourceContext(String partitionName) {
    ResourceContext partitionContext = findOrCreateJDKRMResourceContext(partitionName);
    ResourceContext partitionSystemContext = null;
    if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED)
      partitionSystemContext = findOrCreateJDKRMResourceContext(RCMHelper.getPartitionSystemContextName(partitionName));
    return new CumulativeResourceContext(partitionName + "-cumulative", partitionSystemContext, partitionContext);
  }

  /**
   * Never creates a context. Returns null when the partition has no context, and the system part
   * may be null inside the result.
   */
  public static ResourceContext getCumulativeResourceContext(String partitionName) {
    ResourceContext partitionContext = getJDKRMResourceContext(partitionName);
    ResourceContext partitionSystemContext = getJDKRMResourceContext(RCMHelper.getPartitionSystemContextName(partitionName));
    if (partitionContext != null)
      return new CumulativeResourceContext(partitionName + "-cumulative", partitionSystemContext, partitionContext);
    return null;
  }

  /**
   * Creates a meter but does not add it to the context; callers do that. A new meter is a
   * NotifyingMeter with an adapter approver and the mapped granularity when the mapper marks the
   * type as notifying. Otherwise it is a SimpleMeter. For an existing meter only the approver's
   * domain is updated.
   */
  public synchronized ResourceMeter findOrCreateJDKRMResourceMeter(String partitionName, ResourceContext resourceContext, ResourceType resourceType, ResourceDomainWrapper resourceDomainWrapper) {
    ResourceMeter meter;
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    meter = resourceContext.getMeter(resourceType);
    if (meter == null) {
      if (ResourceTypeMapper.isJDKRMNotifyingResourceMeter(resourceType)) {
        if (debugEnabled)
          debug(partitionName, "Creating JDK NotifyingMeter for ResourceType = " + resourceType
                  .getName());
        meter = NotifyingMeter.create(resourceType, new JDKRM2RCMAdapterListener(partitionName, resourceDomainWrapper));
        ((NotifyingMeter)meter).setGranularity(ResourceTypeMapper.getJDKRMResourceMeterGranularity(resourceType));
      } else {
        if (debugEnabled)
          debug(partitionName, "Creating JDK SimpleMeter for ResourceType = " + resourceType
                  .getName());
        meter = SimpleMeter.create(resourceType);
      }
    } else {
      if (debugEnabled)
        debug(partitionName, "JDK ResourceMeter already exists for ResourceType = " + resourceType
                .getName());
      // A null domain never clears an existing binding here. Only deleteResourceMeter sets the
      // adapter's domain back to null.
      if (meter instanceof NotifyingMeter && ((NotifyingMeter)meter)
              .getApprover() != null && ((NotifyingMeter)meter)
              .getApprover() instanceof JDKRM2RCMAdapterListener && resourceDomainWrapper != null) {
        JDKRM2RCMAdapterListener listener = (JDKRM2RCMAdapterListener)((NotifyingMeter)meter)
                .getApprover();
        if (debugEnabled)
          debug(partitionName, "Setting ResourceDomainWrapper on JDK ResourceApprover for ResourceType = " + resourceType
                  .getName());
        listener.setResourceDomainWrapper(resourceDomainWrapper);
      }
    }
    return meter;
  }

  /**
   * Meters stay registered in the context. Each NotifyingMeter's adapter loses its domain, so
   * later requests are approved in full and only generate notifications.
   */
  public void deleteAllJDKRMResourceMeter(String partitionName) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    if (debugEnabled)
      debug(partitionName, "Removing all JDK ResourceMeter/s for PARTITION...");
    ResourceContext resourceContext = getJDKRMResourceContext(partitionName);
    resourceContext.meters().forEach(resourceMeter -> {
      if (debugEnabled)
        debug(partitionName, "Removing JDK ResourceMeter = " + resourceMeter);
      deleteResourceMeter(resourceContext, resourceMeter);
    });
    if (debugEnabled)
      debug(partitionName, "[DONE] Removing all JDK ResourceMeter/s for PARTITION.");
  }

  public void deleteJDKRMResourceMeter(String partitionName, ResourceType resourceType) {
    ResourceContext resourceContext = getJDKRMResourceContext(partitionName);
    ResourceMeter resourceMeter = resourceContext.getMeter(resourceType);
    if (RCMHelper.isDebugEnabled())
      debug(partitionName, "Removing JDK ResourceMeter = " + resourceMeter);
    deleteResourceMeter(resourceContext, resourceMeter);
  }

  /**
   * SimpleMeters and approvers of other types are left as they are. Only a
   * JDKRM2RCMAdapterListener is unbound from its domain.
   */
  private void deleteResourceMeter(ResourceContext resourceContext, ResourceMeter resourceMeter) {
    if (resourceMeter instanceof NotifyingMeter) {
      ResourceApprover resourceApprover = ((NotifyingMeter)resourceMeter).getApprover();
      if (resourceApprover instanceof JDKRM2RCMAdapterListener) {
        ((JDKRM2RCMAdapterListener)resourceApprover).setResourceDomainWrapper(null);
      }
    }
  }

  /**
   * Closes every context the factory reports, whatever partition it belongs to.
   */
  public void closeAllJDKRMResourceContext() {
    resCtxtFactory.contexts().forEach(ctx -> {
      if (RCMHelper.isDebugEnabled())
        debug("Closing ResourceContext for PartitionID = " + ctx.getName());
      closeResourceContext(ctx);
    });
  }

  /**
   * Closes the partition context and, with system accounting on, its system context. Either lookup
   * may return null, and closeResourceContext ignores null.
   */
  public void closeJDKRMResourceContext(String partitionName) {
    ResourceContext resourceContext = resCtxtFactory.lookup(partitionName);
    closeResourceContext(resourceContext);
    if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
      partitionName = RCMHelper.getPartitionSystemContextName(partitionName);
      ResourceContext systemResourceContext = resCtxtFactory.lookup(partitionName);
      closeResourceContext(systemResourceContext);
    }
  }

  private void closeResourceContext(ResourceContext ctx) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    if (ctx != null) {
      // The name is read before close, so the closing log line does not have to touch the closed
      // context.
      String ctxName = ctx.getName();
      if (debugEnabled)
        debug("Closing JDK ResourceContext : " + ctx);
      ctx.close();
      if (debugEnabled)
        debug("[DONE] Closing JDK ResourceContext : " + ctxName);
    }
  }

  public static ResourceContext getJDKRMResourceContext(String partitionName) {
    return resCtxtFactory.lookup(partitionName);
  }

  public ResourceContext getGlobalJDKRMResourceContext() {
    return resCtxtFactory.lookup(PartitionTable.getInstance().getGlobalPartitionName());
  }

  /**
   * The unassigned and totals contexts come straight from the JDK factory; this class never
   * creates them.
   */
  public ResourceContext getUnassignedJDKRMResourceContext() {
    return resCtxtFactory.getUnassignedContext();
  }

  public ResourceContext getTotalsJDKRMResourceContext() {
    return resCtxtFactory.getTotalsContext();
  }

  public Stream<ResourceContext> contexts() {
    return resCtxtFactory.contexts();
  }

  /**
   * Does nothing when the partition or type has no listeners. Otherwise the work is queued on the
   * system work manager through the partition's scheduler for this type, keyed by type.hashCode().
   * Notifications of one type are therefore ordered while the caller returns at once. The current
   * totals are read inside the task, not at call time.
   */
  private static void generateNotifications(String partitionName, RCMResourceType type, ResourceMeter meter, long previous, long amount, ResourceId resourceId) {
    Map<RCMResourceType, List<RCMResourceApprover>> listenerMap = registeredListeners.get(partitionName);
    if (listenerMap != null) {
      List<RCMResourceApprover> listeners = listenerMap.get(type);
      if (listeners != null && listeners.size() > 0) {
        Map<RCMResourceType, IDBasedConstraintEnforcement> partitionOrderedWMSchedulers = ORDERED_WM_SCHEDULER_MAP.get(partitionName);
        // The first notification of a type creates its scheduler, and later ones reuse it.
        partitionOrderedWMSchedulers.putIfAbsent(type, new IDBasedConstraintEnforcement());
        IDBasedConstraintEnforcement orderedWMScheduler = partitionOrderedWMSchedulers.get(type);
        try {
          orderedWMScheduler.schedule(WorkManagerFactory.getInstance().getSystem(), () -> {
                // Iterating a synchronized list requires holding its lock. addListener and
                // removeListener block until every listener has been notified.
                synchronized (listeners) {
                  for (RCMResourceApprover listener : listeners) {
                    try {
                      String actualPartitionName = getActualPartitionName(partitionName);
                      ResourceContext cumulativeResourceContext = getCumulativeResourceContext(actualPartitionName);
                      if (RCMHelper.isDebugEnabled())
                        RCMHelper.debug("ResourceContextManager: notifiying SPI listeners using cumulativeResourceContext for partition [" + partitionName + "], type [" + type + "], RCMType [" + 
                                            ResourceTypeMapper.getJDKRMResourceType(type) + "] : " + 
                                            cumulativeResourceContext);
                      ResourceType resourceType = ResourceTypeMapper.getJDKRMResourceType(type);
                      ResourceMeter cumulativeResourceMeter = null;
                      long previousValue = previous;
                      // CPU use is read from the cumulative domain named type name, "#$#",
                      // partition and "-cumulative", and the listener gets a null meter. Other
                      // types read the cumulative context's meter. Either way, previous is
                      // recomputed as current total minus amount: a total of 500 with amount 100
                      // gives 400.
                      if (type.equals(RCMResourceType.CPU_UTILIZATION)) {
                        String partitionDomainName = type.getName() + "#$#" + actualPartitionName + "-cumulative";
                        ResourceDomainWrapper resourceDomain = ResourceDomainWrapperFactory.lookup(partitionDomainName);
                        previousValue = resourceDomain.getUsage() - amount;
                      } else {
                        cumulativeResourceMeter = cumulativeResourceContext.getMeter(resourceType);
                        previousValue = cumulativeResourceMeter.getValue() - amount;
                      }
                      listener.request(type, cumulativeResourceMeter, previousValue, amount, resourceId);
                    } catch (Exception ex) {
                      // A failing listener is printed and the loop goes on, so one bad approver
                      // does not stop the others.
                      ex.printStackTrace();
                    }
                  }
                }
              }, type.hashCode());
        } catch (Exception ex) {
          // A scheduling failure drops this notification for all listeners. It is printed and,
          // with debug on, logged.
          ex.printStackTrace();
          if (RCMHelper.isDebugEnabled())
            debug("Error generating notifications for registered listeners. " + ex.getMessage());
        }
      }
    }
  }

  /**
   * Removes at most one suffix, because the original name cannot end with both. For example,
   * p1-cumulative gives p1 and p1-system gives p1, while p1-system-cumulative gives p1-system.
   * indexOf cuts at the first occurrence, so a-system-x-system gives a.
   */
  static String getActualPartitionName(String partitionName) {
    String actualPartitionName = partitionName;
    if (partitionName.endsWith("-cumulative"))
      actualPartitionName = partitionName.substring(0, partitionName.indexOf("-cumulative"));
    if (partitionName.endsWith("-system"))
      actualPartitionName = partitionName.substring(0, partitionName.indexOf("-system"));
    return actualPartitionName;
  }

  /**
   * A zero or positive amount is consumed from the domain under its lock, and the approved value
   * is returned. A negative result means denied, and then no notification is sent. A negative
   * amount is relinquished instead, capped at current usage and skipped for unbounded domains, and
   * the amount itself is returned. Notifications, when requested, follow the domain update.
   */
  public static long doRcmConsume(String partitionName, ResourceDomainWrapper resourceDomainWrapper, boolean sendNotification, RCMResourceType type, ResourceMeter meter, long previous, long amount, ResourceId resourceId) {
    boolean debugEnabled = RCMHelper.isDebugEnabled();
    if (amount >= 0L) {
      long approved = 0L;
      synchronized (resourceDomainWrapper) {
        resourceDomainWrapper.setJDKResourceId(resourceId);
        // During shutdown the full amount is approved and the domain's usage is left unchanged.
        if (isPartitionShuttingDown.getOrDefault(partitionName, Boolean.FALSE).booleanValue()) {
          if (debugEnabled)
            debug(partitionName, type, previous, amount, resourceId, "APPROVING FOR PARTITION SHUTDOWN");
          approved = amount;
        } else if (meter != null && meter.getType().equals(ResourceType.HEAP_ALLOCATED)) {
          // Heap allocation: the request also covers any gap between the meter's previous value and the recorded usage
          if (resourceDomainWrapper.getUsage() <= previous) {
            long originalAmount = amount;
            // Example: usage 800, previous 1000, amount 100 gives a request of 300. If all 300 are
            // approved the caller sees 100, while a partial approval is returned as is.
            // Notifications carry the enlarged 300. When usage is above previous, nothing is
            // consumed and the amount is approved.
            amount += previous - resourceDomainWrapper.getUsage();
            approved = resourceDomainWrapper.consume(amount, false);
            if (approved == amount)
              approved = originalAmount;
          } else {
            approved = amount;
          }
        } else {
          approved = resourceDomainWrapper.consume(amount, false);
        }
      }
      if (approved >= 0L) {
        if (sendNotification)
          generateNotifications(partitionName, type, meter, previous, amount, resourceId);
        if (debugEnabled)
          debug(partitionName, type, previous, amount, resourceId, "REQUEST APPROVED");
      }
      if (approved < 0L && debugEnabled)
        debug(partitionName, type, previous, amount, resourceId, "REQUEST DENIED", true);
      return approved;
    }
    if (amount < 0L) {
      if (!resourceDomainWrapper.getResourceAttributes().isUnbounded())
        synchronized (resourceDomainWrapper) {
          resourceDomainWrapper.setJDKResourceId(resourceId);
          try {
            // Release is capped at current usage: with usage 50, an amount of -80 relinquishes 50,
            // while -30 relinquishes 30.
            if (Math.abs(amount) > resourceDomainWrapper.getUsage()) {
              resourceDomainWrapper.relinquish(resourceDomainWrapper.getUsage());
            } else {
              resourceDomainWrapper.relinquish(Math.abs(amount));
            }
          } catch (Exception ex) {
            // A failed release is logged and swallowed. The method still notifies and returns the
            // negative amount.
            debug(partitionName, type, previous, amount, resourceId, "SWALLOWING EXCEPTION", true);
          }
        }
      if (sendNotification)
        generateNotifications(partitionName, type, meter, previous, amount, resourceId);
    }
    return amount;
  }

  private static void debug(String message) {
    RCMHelper.debug("[ResourceContextManager]::" + message);
  }

  private static void debug(String partitionName, String message) {
    RCMHelper.debug("[ResourceContextManager]::[PartitionName = " + partitionName + "]::" + message);
  }

  /**
   * A call trace is added only for FILE_OPEN requests that have a resource id which RCMHelper
   * marks as needing one.
   */
  private static void debug(String partitionName, RCMResourceType type, long previous, long amount, ResourceId resourceId, String field) {
    boolean printCallTrace = false;
    if (RCMResourceType.FILE_OPEN.equals(type) && resourceId != null &&
            RCMHelper.isCallTraceRequired(resourceId.getName()))
      printCallTrace = true;
    RCMHelper.debug(getDebugMsg(partitionName, type, previous, amount, resourceId, field, printCallTrace));
  }

  private static void debug(String partitionName, RCMResourceType type, long previous, long amount, ResourceId resourceId, String field, boolean printCallTrace) {
    RCMHelper.debug(getDebugMsg(partitionName, type, previous, amount, resourceId, field, printCallTrace));
  }

  /**
   * A null resource id prints as <null>. The message holds the partition, the label passed as
   * field, the type name, the id, and the previous and requested amounts.
   */
  private static String getDebugMsg(String partitionName, RCMResourceType type, long previous, long amount, ResourceId resourceId, String field, boolean printCallTrace) {
    StringBuilder sb = new StringBuilder();
    String resourceIDName = "<null>";
    if (resourceId != null)
      resourceIDName = resourceId.getName();
    sb.append("[ResourceContextManager]::[PartitionName = ");
    sb.append(partitionName);
    sb.append("]::[");
    sb.append(field);
    sb.append("]::[ResourceType = ");
    sb.append(type.getName());
    sb.append("]::[ResourceId = ");
    sb.append(resourceIDName);
    sb.append("]");
    sb.append(", PreviousConsumed = ");
    sb.append(previous);
    sb.append(", CurrentRequested = ");
    sb.append(amount);
    if (printCallTrace) {
      sb.append("\nCallTrace...\n");
      sb.append(getCurrentCallTrace());
    }
    return sb.toString();
  }

  /**
   * Skips the first four frames, which belong to getStackTrace, getCurrentCallTrace, getDebugMsg
   * and debug, so the trace starts at the caller.
   */
  private static String getCurrentCallTrace() {
    StringBuilder sb = new StringBuilder();
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    if (elements.length > 4)
      for (int i = 4; i < elements.length; i++)
        sb.append("\t" + elements[i] + "\n");
    return sb.toString();
  }

  /**
   * Approver set on each NotifyingMeter created by findOrCreateJDKRMResourceMeter. Its domain is
   * rebound by findOrCreateJDKRMResourceMeter and cleared by deleteResourceMeter, which decides
   * how request handles each JDK callback.
   */
  private class JDKRM2RCMAdapterListener implements ResourceApprover {
    private String partitionName;

    private ResourceDomainWrapper resourceDomainWrapper;

    /**
     * Leaves the partition name and domain null, so request would take the notify-only path for a
     * null partition.
     */
    public JDKRM2RCMAdapterListener() {}

    public JDKRM2RCMAdapterListener(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
      this.partitionName = partitionName;
      this.resourceDomainWrapper = resourceDomainWrapper;
    }

    public ResourceDomainWrapper getResourceDomainWrapper() {
      return this.resourceDomainWrapper;
    }

    public void setResourceDomainWrapper(ResourceDomainWrapper resourceDomainWrapper) {
      this.resourceDomainWrapper = resourceDomainWrapper;
    }

    /**
     * With a domain whose attributes represent a JDK meter, the request goes to doRcmConsume with
     * notifications on. With some other domain, the amount is approved without consuming or
     * notifying. With no domain, only notifications are sent and the full amount is approved.
     */
    public long request(ResourceMeter meter, long previous, long amount, ResourceId resourceId) {
      if (RCMHelper.isDebugEnabled())
        ResourceContextManager.debug(this.partitionName, ResourceTypeMapper.getRCMResourceType(meter.getType()), previous, amount, resourceId, "JDKRM2RCMAdapterListener", false);
      if (this.resourceDomainWrapper != null) {
        if (((RCMResourceAttributes)this.resourceDomainWrapper.getResourceAttributes()).representsJDKRMResourceMeter())
          return ResourceContextManager.doRcmConsume(this.partitionName, this.resourceDomainWrapper, true, ResourceTypeMapper.getRCMResourceType(meter.getType()), meter, previous, amount, resourceId);
      } else {
        RCMResourceType resourceType = ResourceTypeMapper.getRCMResourceType(meter.getType());
        ResourceContextManager.generateNotifications(this.partitionName, resourceType, meter, previous, amount, resourceId);
      }
      return amount;
    }
  }

  /**
   * Charges the domain with the meter's current value, so a domain created after the meter starts
   * from usage already measured. Example: a meter at 2048 consumes 2048. It does nothing when the
   * attributes name no JDK type or no NotifyingMeter exists, and the approval result is ignored.
   */
  public void updateResourceDomainUsage(String partitionName, ResourceDomainWrapper resourceDomainWrapper, ResourceAttributes resourceAttributes) {
    ResourceType resourceType = ResourceTypeMapper.getJDKRMResourceType(resourceAttributes.getName());
    if (resourceType != null) {
      ResourceContext resourceContext = findOrCreateJDKRMResourceContext(partitionName);
      ResourceMeter resourceMeter = resourceContext.getMeter(resourceType);
      if (resourceMeter != null && resourceMeter instanceof NotifyingMeter)
        resourceDomainWrapper.consume(resourceMeter.getValue(), false);
    }
  }
}
