/*
 * Tracks which application or business-transaction component owns the current call, for
 * application-map data. Construction reads the ownerType parameter and shuts the tracer off unless
 * it is "Application" or "BusinessTransactionComponent". On a live call, startTrace attaches
 * servlet support and resolves a component name, which it stores in the invocation data at the
 * probe index. It then pushes an owner and this agent's host, process and agent names into the
 * shared cross-process data, and finishTrace reads the stored name back to pop that owner. The
 * replay methods push and pop on the name helper's owner stack, and replay_crossProcess re-pushes
 * the owner when the service asks for it.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AppMapApplicationNameTracer extends ASingleInstanceTracerFactory
        implements ICacheableInvocationDataTracerFactory, IOSGiClassPlugin,
        IAppMapReplayerTracer, CrossCorrelationStringParameterProvider {

    private static final String kName = "hc2.AppMapApplicationNameTracer";

    private final static Module kModule = new Module(kName);

    /**
     * Compared with equals in isCrossProcessSupportRequired and actsOnStack. A null value always
     * sets the shutoff flag, and startTrace returns before reaching that comparison when shut off.
     */
    private String fOwnerType; // either Application or
                                    // BusinessTransactionComponent

    private boolean fIsShutoff = false; // set when the tracer must not run

    private String fEncoding;

    private IAppMapNameHelper fNameHelper = null;

    /**
     * Created before the try, so it exists even when the rest of initialization fails.
     */
    private HttpServletTracer fServletTracer; // sets up the servlet support of invocations

    public AppMapApplicationNameTracer() {
        super();
    }

    public boolean canCacheComponentNames() {
        return false;
    }
    /**
     * Only invocation data is declared cacheable; component names and tracer instances are not.
     */
    public boolean canCacheInvocationData() {
        return true;
    }

    public boolean canCacheTracerInstances() {
        return false;
    }

    public AppMapApplicationNameTracer(IAgent agent,
            AttributeListing properties, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, properties, probeIdentification, sampleTracedObject);
        fServletTracer = new HttpServletTracer(agent, properties, probeIdentification, sampleTracedObject);
        // A null owner type, or any value other than the two accepted ones, sets the shutoff flag.
        // Any Throwable thrown during setup, including from the name-helper factory, sets it too.
        try {

            // get values from parameters
            fOwnerType = getParameter("ownerType");

            // decide whether tracer is enabled
            fIsShutoff = (fOwnerType == null) ? true : !("Application"
                    .equals(fOwnerType) || "BusinessTransactionComponent"
                    .equals(fOwnerType));

            // Character encoding handed to servlet support in startTrace, read from the agent's
            // indexed properties.
            fEncoding = getAgent().IAgent_getIndexedProperties()
                    .getProperty(kCharEncodingPropKey);

            // Initialize name helper
            fNameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(),
                    fOwnerType);
        } catch (Throwable t) {
            getAgent().IAgent_getModuleFeedback().warn(kModule,
                    "Tracer failed initialization");
            getAgent().IAgent_getModuleFeedback().verbose(kModule,
                    "Tracer failed initialization", t);
            fIsShutoff = true;
        }
        // A shut-off tracer only logs a warning. Otherwise the static name path is enabled when
        // the configured formatter is AppMapApplicationNameFormatter, which lets calls bypass
        // generic parameterized formatting.
        if (fIsShutoff) {
            getAgent().IAgent_getModuleFeedback().warn(
                    "Tracer " + getNameParameter()
                            + " cannot execute because of wrong owner type parameter "
                            + fOwnerType);
        } else {
            INameFormatter nf = getCustomNameFormatter();
            if (nf != null) {
                if (nf instanceof AppMapApplicationNameFormatter) {
                    canUseStaticNameFormatter = true;
                }
            }
        }
    }

    public void ITracerFactory_addMetricNameFormatListener(
            IMetricNameFormatListener formatListener) {
        // Nothing to register.
    }

    /**
     * Relies on fTracingEnabled as set by the latest startTrace on this instance.
     */
    public void ITracer_finishTrace(int param,
            InvocationData invocationData) {
        if (!fTracingEnabled)
            return;
        
        if (!isCrossProcessSupportRequired() ) { return; }
        
        // A name is stored at this index only after startTrace passes its early-return checks; an
        // early return there leaves nothing to pop here.
        String localOwnerName = invocationData.getComponentNameAt(param);
         if (localOwnerName != null ) {
            // The owner is rebuilt from the stored name with the owner flag false, while
            // startTrace builds it with true; the pop receives this rebuilt owner.
            IAppMapOwner ownerName = getNameHelper().getOwnerFromData(localOwnerName, invocationData, false);
            getNameHelper().popCurrentOwnerNameForCrossProcess(
                    invocationData.getSharedCrossProcessData(), ownerName);
        }
    }

    /**
     * True when the service requires cross-process support, and always true for
     * business-transaction component owners.
     */
    protected boolean isCrossProcessSupportRequired(){
        return AppMapService.isCrossProcessSupportRequired() || fOwnerType.equals("BusinessTransactionComponent");
    }
    protected IAppMapNameHelper getNameHelper() {
        return fNameHelper;
    }

    /**
     * An instance field, not per-call state, so it reflects the most recent start on this
     * instance.
     */
    protected boolean fTracingEnabled;
    
    private boolean canUseStaticNameFormatter = false;

    public void ITracer_startTrace(final int paramInt,
            final InvocationData invocationData) {
        // Recomputed on every start, so the service's started and enabled state is checked per
        // call.
        fTracingEnabled = !ITracerFactory_isShutoff();

        if (!fTracingEnabled)
            return;

        if (!isCrossProcessSupportRequired() )
            return;
        
        // An aborted transaction returns before any name is stored or owner pushed, which keeps
        // finishTrace from popping.
        if (invocationData.isTransactionAborted())
            return;

        // set up servlet support unless it is already there or a front
        // boundary exists
        if (!invocationData.hasServletSupport() &&
                !invocationData.hasFrontBoundary()
           ) {
            // Servlet support is attached only when it is absent and no front boundary exists,
            // using the encoding read at construction.
            fServletTracer.setServletSupport(fEncoding, getAgent(),
                    invocationData);
        }
        
        // make sure the cross-process cache is initialized
        invocationData.ensureCrossProcessCache();

        // Resolution order is the static formatter or generic formatting, then the applicationName
        // parameter. For example, a null formatted name with applicationName "Shop" stores "Shop".
        // quickGetComponentName returns "UnknownApp" on its own failures, so the fallback applies
        // to the generic path or to a missing servlet map entry.
        String componentName = null;
        if (canUseStaticNameFormatter) {
            componentName = AppMapApplicationNameFormatter.quickGetComponentName(getAgent(), getModuleFeedback(), invocationData);
        } else {
            componentName = super.formatParameterizedName(invocationData);
        }
        
        // fall back to the configured application name
        if (componentName == null)
            componentName = getParameter("applicationName");
        
        // Stored at the probe index so that finishTrace can rebuild the same owner for its pop.
        invocationData.setComponentNameAt(componentName, paramInt);


        IAppMapOwner ownerName = getNameHelper().getOwnerFromData(componentName, invocationData, true);

        SharedCrossProcessData cacheIfAvailable = invocationData
                .getSharedCrossProcessData();
        getNameHelper().pushCurrentOwnerNameForCrossProcess(
                cacheIfAvailable, ownerName);
        // The caller identity goes into the same shared cross-process data as the owner.
        pushAgentTriplet(getAgent(), cacheIfAvailable);
    }

    /**
     * Writes nothing unless the agent returns exactly three entries, read in order as host,
     * process and agent.
     */
    public static void pushAgentTriplet(IAgent agent,
            SharedCrossProcessData cacheIfAvailable) {
        String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
        if (agentTriplet.length == 3) {
            AppMapCrossProcessHelper.setCallingHost(cacheIfAvailable,
                    agentTriplet[0]);
            AppMapCrossProcessHelper.setCallingProcess(cacheIfAvailable,
                    agentTriplet[1]);
            AppMapCrossProcessHelper.setCallingAgent(cacheIfAvailable,
                    agentTriplet[2]);
        }
    }

    /**
     * Prefers the owner derived from the invocation, then the configured name, and returns null
     * when neither yields a real owner; replay_startTrace then pushes nothing.
     */
    protected IAppMapOwner getOwner(InvocationData invocationData) {
        // 1. get owner from the invocation
        IAppMapOwner ownerName = getOwnerFromInvocationObject(invocationData);

        if (!ownerName.isNullInstance()) {
            return ownerName;
        }

        // 2. get name that has been optionally configured in the config file
        ownerName = getOwnerFromConfiguration();

        if (ownerName != null && !ownerName.isNullInstance()) {
            return ownerName;
        }

        return null;
    }

    /**
     * Falls back to the helper's null owner when formatting gives no name, which getOwner detects
     * with isNullInstance.
     */
    protected IAppMapOwner getOwnerFromInvocationObject(
            InvocationData invocationData) {
        String nameInstance = super.formatParameterizedName(invocationData);
        
        if (nameInstance != null) {
            boolean appOwner = true;
             IAppMapOwner ownerName = getNameHelper().getOwnerFromData(nameInstance,
                    invocationData, appOwner);
            return ownerName;
        }
        return getNameHelper().getNullOwner();
    }

    /**
     * Passes no invocation data, so the owner depends only on the configured applicationName.
     */
    protected IAppMapOwner getOwnerFromConfiguration() {
        // get name that has been optionally configured in the config file
        String nameConfiguration = getParameter("applicationName");
        if (nameConfiguration != null) {
            boolean appOwner = true;
            IAppMapOwner ownerName = getNameHelper().getOwnerFromData(
                    nameConfiguration, null, appOwner);
            return ownerName;
        }
        return getNameHelper().getNullOwner();
    }

    /**
     * Peeks at the top of the helper's owner stack without removing it.
     */
    protected IAppMapOwner getOwnerFromParent() {
        IAppMapOwner parentsOwner = getNameHelper().peekCurrentOwnerName();
        return parentsOwner;
    }

    public boolean isAppMapNameTracer() {
        return true;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * Shut off when construction set the flag, when AppMapService has not started, or when
     * application maps are disabled.
     */
    public boolean ITracerFactory_isShutoff() {
        if (fIsShutoff)
            return true;
        if (!AppMapService.hasStarted())
            return true;
        return !AppMapService.isAppMapEnabled();
    }

    static Class cachedClass;

    public Class getPluginClass() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapApplicationNameTracer");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass;
    }

    public String getName() {
        return getPluginClass().getName();
    }

    private static final String kCharEncodingPropKey = "introscope.agent.charEncoding";

    /**
     * Runs only when the service requires replay at cross-process exit. It names the owner as
     * startTrace does, but without servlet setup or the agent triplet.
     */
    public void replay_crossProcess(final InvocationData invocationData,
            SharedCrossProcessData cacheIfAvailable) {

    	if (!AppMapService.isRequiresReplayedAtCrossProcessExit()) {
    		return;
    	}

        String componentName = null;
        if (canUseStaticNameFormatter) {
            componentName = AppMapApplicationNameFormatter.quickGetComponentName(getAgent(), getModuleFeedback(), invocationData);
        } else {
            componentName = super.formatParameterizedName(invocationData);
        }
        
        // fall back to the configured application name
        if (componentName == null)
            componentName = getParameter("applicationName");
        
        IAppMapOwner ownerName = getNameHelper().getOwnerFromData(componentName, invocationData, true);

        getNameHelper().pushCurrentOwnerNameForCrossProcess(
                invocationData.getSharedCrossProcessData(), ownerName);

        // mark the lazy application name as already checked
        TransactionCache cache = VirtualStack.getTransactionCache();
        cache.fHasAlreadyCheckedAppMapLazyName = true;
    }

    /**
     * Always returns true. A call is marked as new when there is no parent owner or the owner
     * differs from the parent; for example, parent "Shop" with owner "Shop" pushes without
     * marking.
     */
    public boolean replay_startTrace(final int paramInt,
            final InvocationData invocationData, final IAppMapStack stack) {

        fTracingEnabled = !ITracerFactory_isShutoff();

        if (!fTracingEnabled)
            return true;

        IAppMapOwner parentsOwner = getNameHelper().peekCurrentOwnerName();
        IAppMapOwner ownerName = getOwner(invocationData);

        if (ownerName != null) {
            if (parentsOwner == null || !parentsOwner.equals(ownerName)) {
                invocationData.put(kNewAppMapNameKey, Boolean.TRUE);
            }
            getNameHelper().pushCurrentOwnerName(null, ownerName);
        }
        return true;
    }

    /**
     * Pops once per enabled finish, using the flag set by the latest replay_startTrace.
     */
    public boolean replay_finishTrace(final int paramInt,
            final InvocationData invocationData, final IAppMapStack stack) {

        if (!fTracingEnabled)
            return true;

        getNameHelper().popCurrentOwnerName(null);
        return true;
    }

    /**
     * Application owners act on every stack type; business-transaction owners act only on the two
     * class business-transaction stack types.
     */
    public boolean actsOnStack(IStackType stackType) {
        // dispatch on owner type
        if (fOwnerType.equals("Application")) {
            return true;
        }
        if (stackType == AppMapService.kStackTypeClassBT
                || stackType == AppMapService.kStackTypeClassMethodBT) {
            return true;
        }
        return false;
    }

    /**
     * Returns whatever the name helper's reset reports.
     */
    public boolean replay_shutdown(int poolSize, InvocationData invocationData, IAppMapStack stack) {
        return getNameHelper().reset();
    }

    /**
     * Key under which replay_startTrace marks an invocation whose owner differs from its parent's.
     */
    public static final String kNewAppMapNameKey = "AppMap.NewName";

    /**
     * Returns null for every name.
     */
    public String getParam(String p) {
        // provides no parameters
        return null;
    }
}
