/*
 * Plugs app-map tracing into the agent. startService loads the decision-support oracle, works out
 * the cross-process flags and, on the first successful start, registers hot configuration
 * properties whose set methods write static fields. Turning the enabling property on adds four
 * blame-stack allocators to the agent's component tracer, and turning it off removes them; each
 * allocator builds a fresh AppMapStack with the current agent and oracle. The static accessors
 * read that shared state, so the property-backed ones need startService to have created their
 * property first. evaluateShutdown turns the map off and schedules a heartbeat task that later
 * restores the setting from the agent properties.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.trace.hc2.AppMapReplayer;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;
import java.util.Set;

public class AppMapService implements IAgentService {

	/**
	 * Compared with the entry-point class name of each "service synch" plugin to detect the
	 * dependency map plugin.
	 */
	private static final String kDefaulWebServiceDependencyMapServiceEntryPoint =
		"com.dorratra.introscope.agent.extensions.service.MapTracingService";
	
	/**
	 * These level and owner strings are both passed to each AppMapStack and matched by
	 * getStackType, so the two must stay in step.
	 */
	private static final String kClassStackTypeString = "Class";
	private static final String kClassMethodStackTypeString = "MethodClass";
	private static final String kOwnerTypeBTString = "BusinessTransactionComponent";
	private static final String kOwnerTypeAppString = "Application";
	
	/**
	 * Assigned only when startService gets an IAppMapDecisionSupportBean; every allocator hands it
	 * to the stacks it creates.
	 */
	private static volatile IAppMapDecisionSupportBean kOracle;

	/**
	 * Empty anonymous classes used purely as identity tokens; getStack compares them with ==, so
	 * they must not be replaced by equal-looking copies.
	 */
	public static final IStackType kStackTypeClassMethodApp = new IStackType() {};
	public static final IStackType kStackTypeClassApp = new IStackType() {};

	public static final IStackType kStackTypeClassMethodBT = new IStackType() {};
	public static final IStackType kStackTypeClassBT = new IStackType() {};

	public static final int kDefaultConsecutiveErrors = 3;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which is also the default of DelayOnRestartProperty.
	 */
	private static final int kDelayOnRestartAppMap = 30 * 60 * 1000; // 30 min in milis
	
	private static final String kAppMapEnablingProperty = "introscope.agent.appmap.enabled";
	private static final String kMetricsEnablingProperty = "introscope.agent.appmap.metrics.enabled";
	private static final String kCatalystEnablingProperty = "introscope.agent.appmap.catalystIntegration.enabled";
	private static final String kIntermediateNodesEnablingProperty = "introscope.agent.appmap.intermediateNodes.enabled";
	private static final String kOwnersEnablingProperty = "introscope.agent.appmap.owners.enabled";
	private static final String kLevelsEnablingProperty = "introscope.agent.appmap.levels.enabled";
	
	private static final String kNumberOfConsecutiveErrorsProperty = "introscope.agent.appmap.consecutiveerrors.max";
	private static final String kShutdownOnMaxErrorsProperty = "introscope.agent.appmap.consecutiveerrors.shutdown";
	private static final String kRestartDelayOnMaxErrorsProperty = "introscope.agent.appmap.consecutiveerrors.restart.delay";
		

	private final static Module 			 kAppMapServiceModule = new Module( "AppMapService" );
	
	private static volatile DependencyMapEnabledConfigurationProperty fIsEnabledProperty;
	private static volatile MetricsEnabledConfigurationProperty fMetricsEnabledProperty;
	private static volatile CatalystIntegrationEnabledConfigurationProperty fCatalystEnabledProperty;
	private static volatile IntermediateNodesEnabledConfigurationProperty fIntermediateNodesEnabledProperty;
	
	/**
	 * The snapshot policy and listener registration are ignored; each call builds a new stack from
	 * the static agent and oracle as they are at that moment, so both must be set before the
	 * tracer allocates.
	 */
	private static final IBlameStackAllocator fAllocatorClassMethodLevel = new IBlameStackAllocator() {
	    public void addAllocatorChangeListener(IAllocatorChangeListener listener) {}
		public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
			return new AppMapStack(
					fAgent, kStackTypeClassMethodApp, kClassMethodStackTypeString, kOwnerTypeAppString, getOracleInstance());
		}
	};

	private static final IBlameStackAllocator fAllocatorClassLevel = new IBlameStackAllocator() {
	    public void addAllocatorChangeListener(IAllocatorChangeListener listener) {}
		public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
			return new AppMapStack(
					fAgent, kStackTypeClassApp, kClassStackTypeString, kOwnerTypeAppString, getOracleInstance());
		}
	};

	private static final IBlameStackAllocator fAllocatorBTClassMethodLevel = new IBlameStackAllocator() {
	    public void addAllocatorChangeListener(IAllocatorChangeListener listener) {}
		public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
			return new AppMapStack(
					fAgent, kStackTypeClassMethodBT, kClassMethodStackTypeString, kOwnerTypeBTString, getOracleInstance());
		}
	};

	private static final IBlameStackAllocator fAllocatorBTClassLevel = new IBlameStackAllocator() {
	    public void addAllocatorChangeListener(IAllocatorChangeListener listener) {}
		public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
			return new AppMapStack(
					fAgent, kStackTypeClassBT, kClassStackTypeString, kOwnerTypeBTString, getOracleInstance());
		}
	};

	/**
	 * Overwritten by DelayOnRestartProperty and read only when evaluateShutdown schedules its
	 * restore task.
	 */
	private static volatile int fDelayOnRestartAppMap = kDelayOnRestartAppMap;
	
	
	/**
	 * Filled in the constructor and walked by registerBlameStack for both adding and removing, so
	 * a new allocator has to go into both places and the array length must grow with it.
	 */
	private final IBlameStackAllocator[] fAllAllocators = new IBlameStackAllocator[4];
	
	private static volatile IAgent fAgent;

	/**
	 * Guards registerBlameStack so that allocators are added or removed only on a real change of
	 * state, never twice in a row.
	 */
	private static volatile boolean fIsRegistered = false; 
	
	private static volatile boolean fHasStarted = false;
	
	/**
	 * Public and volatile; NumberOfConsecutiveErrorProperty overwrites it, and it can also be
	 * written directly from outside.
	 */
	public static volatile int fMaxConsecutiveErrors = kDefaultConsecutiveErrors; // By default
	
	private static volatile boolean fShutdownOnMaxErrors = false; // By default

	private static volatile IGuaranteedCounter	fConsecutiveProblems;
	
	/**
	 * null means nothing is enabled; the string-set properties turn an empty set into null.
	 */
	private static volatile Set fEnabledOwners = null;
	private static volatile Set fEnabledLevels = null;
	
	private static volatile boolean fIsCrossProcessSupportRequired = false;
	private static volatile boolean fRequiresReplayedAtCrossProcessExit = false;
	
	public AppMapService() {
		super();
		fAllAllocators[0] = fAllocatorClassMethodLevel;
		fAllAllocators[1] = fAllocatorClassLevel;
		fAllAllocators[2] = fAllocatorBTClassMethodLevel;
		fAllAllocators[3] = fAllocatorBTClassLevel;
	}
	
	// IAgentService interface
	public final int IAgentService_getServiceVersion() {
		return 2;
	}

	/**
	 * fAgent and the counter are assigned first because the allocators and static getters read
	 * them; synchronized keeps two starts from overlapping.
	 */
	public synchronized final void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
		fAgent = agent;
		fConsecutiveProblems = fAgent.IAgent_getGuaranteedCounter();
		
		// If in OSGI environment, get the OSGI oracle bundle in OSGI containers
		ITraceSupportFactory oracleSingleton = null;
		// OSGi containers load the oracle factory by a short name through the OSGi loader, while
		// other environments load it by full class name from the classpath.
		if (PlatformCheckUtil.getInstance().isOsgiEnvironment()) { 
			// if we are in an OSGi container, load from the OSGi jar
			oracleSingleton = agent.IAgent_getTracerAdministrator().loadTraceSupportOSGi(
					"AppMapOracleFactory", "");
		}
		else {
			// load the appmap jar from the classpath
			oracleSingleton = agent.IAgent_getTracerAdministrator().loadTraceSupport(
				"com.dorratra.introscope.spec.server.appmap.impl.AppMapOracleFactory", "");
		}
		Object oracleCandidate = oracleSingleton.getTraceSupportInstance();
		// If the factory yields nothing of the expected type, only a warning is logged:
		// fHasStarted stays false and no properties are created.
		if ((oracleCandidate != null) && (oracleCandidate instanceof IAppMapDecisionSupportBean)) {
			kOracle = (IAppMapDecisionSupportBean)oracleCandidate;

			// Cross Process Support.
			boolean isWebsphereCrossProcess =
				agent.IAgent_getIndexedProperties().getBooleanProperty(
						"introscope.agent.websphere.crossjvm", false);
			boolean isWebLogicCrossProcess =
				agent.IAgent_getIndexedProperties().getBooleanProperty(
						"introscope.agent.weblogic.crossjvm", false);
			boolean isAppMapForcedCrossProcess = 
				agent.IAgent_getIndexedProperties().getBooleanProperty(
						"introscope.agent.genericAppMapSupport.crossjvm", false);

			// Any one of the three agent booleans is enough to require cross-process support.
			fIsCrossProcessSupportRequired = isAppMapForcedCrossProcess || isWebLogicCrossProcess || isWebsphereCrossProcess;  
			
			
			// Cross Process Behavior Modification.
			boolean runsOnOldConfig = getAgent().IAgent_getComponentTracer().isAgentOldMode();
			// Example: not in old mode, cross-process required and no plugin gives false; the same
			// case with the plugin, or without any cross-process requirement, gives true; old mode
			// always gives false.
			boolean hasDependencyMapPlugin = false;
			
			ExtensionAdministrator extensionAdministrator = 
				agent.IAgent_getExtensionAdministrator();
			Assertion.wilyAssert( extensionAdministrator != null );
			IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType( "service synch" );
			// Null plugin entries are skipped, and the scan stops at the first match.
			for ( int i=0; i < plugins.length; i++ ) {
				if ( (plugins[i] != null) && 
					 (plugins[i].IPlugin_getEntryPointClassName().equals(kDefaulWebServiceDependencyMapServiceEntryPoint)) ) {
					hasDependencyMapPlugin = true;
					break;
				}
			}
			
			// replay at cross process exit unless on old config, or cross process is required without the dependency map plugin
			fRequiresReplayedAtCrossProcessExit = !runsOnOldConfig && (!fIsCrossProcessSupportRequired || hasDependencyMapPlugin);			

			// Configuration
			// now that the oracle is loaded, create the configuration properties
			if (fIsEnabledProperty == null) {
				// These are created only on the first successful start, so a later startService
				// call reuses the existing properties and does not add duplicates to the
				// configuration manager.
				fIsEnabledProperty = new DependencyMapEnabledConfigurationProperty(agent);
				fMetricsEnabledProperty = new MetricsEnabledConfigurationProperty(agent);
				fCatalystEnabledProperty = new CatalystIntegrationEnabledConfigurationProperty(agent);
				fIntermediateNodesEnabledProperty = new IntermediateNodesEnabledConfigurationProperty(agent);
				ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
				cm.add(fIsEnabledProperty, true);
				cm.add(fMetricsEnabledProperty, true);
				cm.add(fCatalystEnabledProperty, true);
				cm.add(fIntermediateNodesEnabledProperty, true);
				cm.add(new NumberOfConsecutiveErrorProperty( agent ), true);
				cm.add(new DelayOnRestartProperty( agent ), true);
				cm.add(new ShutdownOnMaxErrorsProperty( agent ), true);
				cm.add(new TraceOwnersConfigurationProperty( kOwnersEnablingProperty, agent.IAgent_getModuleFeedback(), kAppMapServiceModule, agent.IAgent_getStringLocalizer(), agent), true);
				cm.add(new TraceLevelsConfigurationProperty( kLevelsEnablingProperty, agent.IAgent_getModuleFeedback(), kAppMapServiceModule, agent.IAgent_getStringLocalizer(), agent), true);
				
				// This is the only place the replay callback is added, and only when the map is
				// enabled at first start; enabling it later through the property does not add it.
				if (fRequiresReplayedAtCrossProcessExit && isAppMapEnabled()) {
					addCrossProcessReplayCallback(); 
				}
			}

			agent.IAgent_getModuleFeedback().info(kAppMapServiceModule, "App Map Service has started");
			// Set only on the branch where the oracle was loaded; the else branch leaves it
			// unchanged.
			fHasStarted = true;
		} else {
			agent.IAgent_getModuleFeedback().warn(kAppMapServiceModule, "App Map Service has not started");
		}
	}
	
	// Changes the active allocators of the agent whenever the enabling property changes.
	private final class DependencyMapEnabledConfigurationProperty extends BooleanConfigurationProperty {
		/**
		 * Holds the last value passed to set; isAppMapEnabled and registerBlameStack read it.
		 */
		boolean value;
		
		private DependencyMapEnabledConfigurationProperty( IAgent agent ) {
			super( kAppMapEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kAppMapServiceModule, agent.IAgent_getStringLocalizer() );
		}
		public boolean isEnabled() {
			return value;
		}

		/**
		 * The value is stored before registerBlameStack runs, because that method decides what to
		 * do by reading isEnabled.
		 */
		public void set(Object newValue) {
			value = ((Boolean)newValue).booleanValue();
			
			// now change the configuration of the stacks according to this change
			registerBlameStack();
			
		}       
	}

	/**
	 * Only two transitions act: enabled while unregistered adds all four allocators, and disabled
	 * while registered removes them. Any other combination does nothing, and both transitions
	 * report environment information to the oracle.
	 */
	private void registerBlameStack() {
		if ( (fIsEnabledProperty.isEnabled()) && (!fIsRegistered) ) {
			fAgent.IAgent_getModuleFeedback().info( kAppMapServiceModule, "App Map Stack has been enabled" );
			for (int i=0; i < fAllAllocators.length; i++) {
				fAgent.IAgent_getComponentTracer().addBlameStackAllocator(fAllAllocators[i]);	
			}
			fIsRegistered = true;
			kOracle.reportEnvironmentInformation(true);
		} else if ( (! fIsEnabledProperty.isEnabled()) && (fIsRegistered) ) {
			fAgent.IAgent_getModuleFeedback().info( kAppMapServiceModule, "App Map Stack has been disabled" );
			ComponentTracer tracer = fAgent.IAgent_getComponentTracer();
			// With no tracer, or when a removal throws, fIsRegistered stays true, so a later
			// disable tries the removal again; the oracle is still notified either way.
			if ( tracer != null ) {
				try {
					for (int i=0; i < fAllAllocators.length; i++) {
						fAgent.IAgent_getComponentTracer().removeBlameStackAllocator(fAllAllocators[i]);
					}
					fIsRegistered = false;
				}
				catch ( Throwable e ) {} // purposely swallowed
			}	
			kOracle.reportEnvironmentInformation(true);
		}
	}
	
	private void addCrossProcessReplayCallback() {
		getAgent().IAgent_getModuleFeedback().info(kAppMapServiceModule, 
				"App Map Service is adding the callback for replying in cross process");
		
		// The callback's prepareOptionalParameters passes the shared cross-process data to
		// AppMapReplayer to replay application names into it.
		SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack() {
			public void prepareOptionalParameters(SharedCrossProcessData data) {
				AppMapReplayer.replayAppNamesCrossProcess(fAgent, data);
			}
		});
	}
	
	
	/**
	 * This reads fIsEnabledProperty, which exists only after a successful startService.
	 */
	public static boolean isAppMapEnabled() {
		return fIsEnabledProperty.isEnabled(); 
	}

	public static IAppMapDecisionSupportBean getOracleInstance() {
		return kOracle;
	}
	
	public static IAgent getAgent() {
		return fAgent;
	}
	
	// helper methods:
	public static IStackType getStackType(
			String hierarchyLevelString, String ownerTypeString) {
		// Example: ("Class", "BusinessTransactionComponent") gives kStackTypeClassBT, while
		// ("MethodClass", "Application") or any other owner gives kStackTypeClassMethodApp; an
		// unknown or null level gives null.
		if (kClassStackTypeString.equals(hierarchyLevelString)) {
			if (kOwnerTypeBTString.equals(ownerTypeString)) {
				return kStackTypeClassBT;
			} else {
				return kStackTypeClassApp;
			}			
		} else if (kClassMethodStackTypeString.equals(hierarchyLevelString)) {
			if (kOwnerTypeBTString.equals(ownerTypeString)) {
				return kStackTypeClassMethodBT;
			} else {
				return kStackTypeClassMethodApp;
			}			
		}
		return null;
	}
	
	public static IAppMapStack getStack(IStackType type) {
		// The match is by identity, and a null policy is passed, which the allocators ignore. Each
		// call returns a new stack, and a type not created here yields null.
		if (type == kStackTypeClassMethodApp) {
			return (IAppMapStack)fAllocatorClassMethodLevel.allocateBlameStack(null);
		}
		if (type == kStackTypeClassMethodBT) {
			return (IAppMapStack)fAllocatorBTClassMethodLevel.allocateBlameStack(null);
		}
		if (type == kStackTypeClassApp) {
			return (IAppMapStack)fAllocatorClassLevel.allocateBlameStack(null);
		}
		if (type == kStackTypeClassBT) {
			return (IAppMapStack)fAllocatorBTClassLevel.allocateBlameStack(null);
		}
		return null;
	}
	
	public static boolean hasStarted() {
		return fHasStarted;
	}
	
	private final class MetricsEnabledConfigurationProperty extends BooleanConfigurationProperty {
		volatile boolean value;
		
		private MetricsEnabledConfigurationProperty( IAgent agent ) {
			super( kMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kAppMapServiceModule, agent.IAgent_getStringLocalizer() );
		}
		public final boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean)newValue).booleanValue();
		}
	}	
	
	private final class CatalystIntegrationEnabledConfigurationProperty extends BooleanConfigurationProperty {
		volatile boolean value;
		
		private CatalystIntegrationEnabledConfigurationProperty( IAgent agent ) {
			super( kCatalystEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kAppMapServiceModule, agent.IAgent_getStringLocalizer() );
		}
		public final boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean)newValue).booleanValue();
		}
	}	
	
	private final class IntermediateNodesEnabledConfigurationProperty extends BooleanConfigurationProperty {
		volatile boolean value;
		
		private IntermediateNodesEnabledConfigurationProperty( IAgent agent ) {
			super( kIntermediateNodesEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kAppMapServiceModule, agent.IAgent_getStringLocalizer() );
		}
		public final boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean)newValue).booleanValue();
		}
	}	

	/**
	 * The declared default is TRUE, but fShutdownOnMaxErrors stays false until set is called.
	 */
	private final class ShutdownOnMaxErrorsProperty extends BooleanConfigurationProperty {
		private ShutdownOnMaxErrorsProperty(IAgent agent) {
			super(kShutdownOnMaxErrorsProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(),
					kAppMapServiceModule, agent.IAgent_getStringLocalizer());
		}
		
		public void set(Object newValue) {
			// evaluateShutdown reads this flag to decide whether to disable the map.
			fShutdownOnMaxErrors = ((Boolean)newValue).booleanValue();
		}
	}
	
	private final class NumberOfConsecutiveErrorProperty extends PositiveIntegerConfigurationProperty {
		private NumberOfConsecutiveErrorProperty(IAgent agent) {
			super(kNumberOfConsecutiveErrorsProperty, new Integer(kDefaultConsecutiveErrors), 
					agent.IAgent_getModuleFeedback(), kAppMapServiceModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			// The value arrives as an Integer from the positive-integer property and replaces the
			// public static fMaxConsecutiveErrors.
			fMaxConsecutiveErrors = ((Integer)newValue).intValue();
		}
	}	

	private final class DelayOnRestartProperty extends PositiveIntegerConfigurationProperty {
		private DelayOnRestartProperty( IAgent agent ) {
			super(kRestartDelayOnMaxErrorsProperty, new Integer(kDelayOnRestartAppMap), 
					agent.IAgent_getModuleFeedback(), kAppMapServiceModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fDelayOnRestartAppMap = ((Integer)newValue).intValue();
		}
	}	
		
	public static boolean areMetricsEnabled() {
		return fMetricsEnabledProperty.isEnabled();
	}

	public static boolean isCatalystIntegrationEnabled() {
		return fCatalystEnabledProperty.isEnabled();
	}
	
	public static boolean isIntermediateNodesEnabled() {
		return fIntermediateNodesEnabledProperty.isEnabled();
	}
	
	public static boolean isOwnerTypeEnabled(String owner) {
		// When the set is null, every owner is reported as disabled.
		if ((fEnabledOwners != null) && (fEnabledOwners.contains(owner))) {
			return true;
		} else return false;
	}
	
	public static boolean isLevelEnabled(String level) {
		if ((fEnabledLevels != null) && (fEnabledLevels.contains(level))) {
			return true;
		} else return false;
	}
	
	static final class TraceOwnersConfigurationProperty extends StringSetConfigurationProperty {
		private final IAgent agent;
		private TraceOwnersConfigurationProperty( String PROPERTY_NAME, IModuleFeedbackChannel Channel, Module kAppMapServiceModule, IStringLocalizer localizer, IAgent argent ) {
			super( PROPERTY_NAME, Channel, kAppMapServiceModule, localizer );
			this.agent = argent; 
		}
		
		public final void set( Object value ) {
			Set cv = (Set) value;
			// An empty set is stored as null, so clearing the property makes isOwnerTypeEnabled
			// return false for every owner.
			fEnabledOwners = ((cv == null) || (cv.size() == 0)) ? null : cv;
		}

	}

	static final class TraceLevelsConfigurationProperty extends StringSetConfigurationProperty {
		private final IAgent agent;
		private TraceLevelsConfigurationProperty( String PROPERTY_NAME, IModuleFeedbackChannel Channel, Module kAppMapServiceModule, IStringLocalizer localizer, IAgent argent ) {
			super( PROPERTY_NAME, Channel, kAppMapServiceModule, localizer );
			this.agent = argent; 
		}
		
		public final void set( Object value ) {
			Set cv = (Set) value;
			// Same rule as the owners property: a null or empty set disables every level.
			fEnabledLevels = ((cv == null) || (cv.size() == 0)) ? null : cv;
		}
	}
	
    public static boolean isCrossProcessSupportRequired() {
		return fIsCrossProcessSupportRequired;
	}

	public static int getMaxConsecutiveErrors() {
		return fMaxConsecutiveErrors;
	}
	
	/**
	 * Does nothing unless fShutdownOnMaxErrors is set. Otherwise it calls set(FALSE) on the
	 * enabling property, which removes the allocators through registerBlameStack, and then
	 * registers a heartbeat behaviour using the current fDelayOnRestartAppMap.
	 */
	public static void evaluateShutdown() {
		if (fShutdownOnMaxErrors) {
			// disable the app map after too many consecutive errors
			fIsEnabledProperty.set(Boolean.FALSE);
			
			// after the restart delay, restore the setting from the agent properties
			getAgent().IAgent_getCommonHeartbeat().addBehavior( new ITimestampedRunnable() {
				public void ITimestampedRunnable_execute(long nowInMillis) {
					boolean isSetInProperties = 
						getAgent().IAgent_getIndexedProperties().getBooleanProperty(AppMapService.kAppMapEnablingProperty);
					// The configured value is read again when the task runs, so setting it back to
					// TRUE adds the allocators once more through registerBlameStack.
					fIsEnabledProperty.set(isSetInProperties ? Boolean.TRUE : Boolean.FALSE);
				}
			}, "wait for app map resolution", true, fDelayOnRestartAppMap, false );
		}
	}
	
	/**
	 * Assigned from the agent in startService; it is null before the service starts.
	 */
	public static IGuaranteedCounter getConsecutiveProblems() {
		return fConsecutiveProblems;
	}
	
	public static boolean isRequiresReplayedAtCrossProcessExit() {
		return fRequiresReplayedAtCrossProcessExit;
	}
	
}
