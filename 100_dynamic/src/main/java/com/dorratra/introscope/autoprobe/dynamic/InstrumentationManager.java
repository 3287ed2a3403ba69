/*
 * Re-instruments classes that are already loaded whenever the autoprobe compiler settings object
 * is replaced. A directives heartbeat behavior spots the change and starts a pass over a snapshot
 * of every loaded class. The pass rereads the bytes of each class whose match differs between the
 * old and new settings and redefines it. After fRedefineClassLimit redefinitions the pass saves
 * its index and enables a second heartbeat behavior that resumes the walk, while
 * fRedefinitionInProgress stops new passes from starting. Wrap-up adopts the pending settings,
 * tells the transformer and clears probe and transaction caches.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.db.DeepInheritanceHelper;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceTransactionCache;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationManager;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.UpdateDIStatusBehavior;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.api.instrument.dynamic.ADynamicInstrumentationPropertyDelegate;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

/**
 * Redefines loaded classes, in batches, when the autoprobe compiler
 * settings change.
 */
public class InstrumentationManager implements IDynamicInstrumentationManager
{

	
	public static final char kDotSeparator = '.' ;
	public static final char kJarSeparator = '/' ;
	public static final  String kClassExtension = ".class" ;
		
	/**
	 * Display names for the two behaviors registered on the config heartbeat in registerHeartBeat.
	 */
	private static final String kDynamicInstrumentBehaviorName = "Introscope Dynamic Instrumentation Behavior";
	
	private static final String kDynamicInstrumentationBatchBehaviorName = "Introscope Dynamic Instrumentation Batch Behavior";

	
	/**
	 * Description text given to the hot property that switches simple-class-name resource search.
	 */
	private final static String kSimpleClassSearchEnabledName = 
		"Enables searching of class resource using simple class name during redefinition of classes in DI";
	
	/**
	 * Gates all redefinition setup in the constructor; it is read with a default of false, so a
	 * missing property leaves dynamic instrumentation off.
	 */
	public final static String kDynamicInstrumentationEnabled =
		"introscope.autoprobe.dynamicinstrument.enabled";

	public final static String ksimpleClassNameSearchEnabled  = 
		"introscope.autoprobe.dynamicinstrument.simpleClassNameSearch.enabled";

	
	/**
	 * The value is in minutes and is converted to milliseconds in the constructor.
	 */
	public final static String kDynamicInstrumentationPollingInterval =
		"introscope.autoprobe.dynamicinstrument.pollIntervalMinutes";
	
	/**
	 * Maximum classes redefined per call of processAllClasses; sBatchLimit is passed as the
	 * fallback when the property is read.
	 */
	public final static String kDynamicInstrumentationBatchLimit =
		"introscope.autoprobe.dynamic.limitRedefinedClassesPerBatchTo";
		
	public final static String kClassFileSizeLimit =
		"introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs";	
	
	
	
	/**
	 * These are static, so a positive polling interval set by one constructor call changes the
	 * interval seen by every instance.
	 */
	private static long sBehaviorInterval = 60000;     // default check every minute
	private static long sBatchInterval    = 30000;     // default check every 30 seconds
	private static int  sBatchLimit       = 10;        // default re-define the next 10 classes before pausing.

	/**
	 * Registered disabled; processAllClasses enables it when a pass is throttled, and
	 * wrapUpRedefinition disables it again when the pass ends.
	 */
	private volatile IRegisteredBehavior   fBatchBehavior;
	
	public ConfigurationManager fConfigurationManager;
	
	
	/**
	 * Settings that the last finished pass applied; syncDirectives compares them by reference, and
	 * only wrapUpRedefinition replaces them.
	 */
	private DGCompilerSettings fCompilerSettings;

	/**
	 * Cursor into fAllClassesInVM where the next batch resumes; reset to zero at wrap-up.
	 */
	private int                      fCurrentClassesIndex;
	/**
	 * Snapshot taken once per pass, so classes loaded after the pass starts are not visited until
	 * a later pass.
	 */
	private Class[]                  fAllClassesInVM;
	/**
	 * True from setup until the walk reaches the end of the snapshot; DirectivesSyncBehavior skips
	 * its check while it is set.
	 */
	private volatile boolean                   fRedefinitionInProgress;
	/**
	 * Written by the hot property registered in doSimpleClassNameSearchInitialization and passed
	 * to ByteClassUtil for each class.
	 */
	private volatile boolean                   fSimpleClassNameSearchEnabled;

	/**
	 * Non-null only while a pass is active; setupForRedefinition builds a new snapshot only when
	 * this is null, so batch resumes reuse the same diff and class array.
	 */
	private SettingsDiff             fSettingsDiff;
	/**
	 * Settings captured at the start of a pass; they become fCompilerSettings when the pass wraps
	 * up.
	 */
	private DGCompilerSettings       fPendingCompilerSettings;
	private int                      fClassFileSizeLimit;

	private final IAgent                    fAgent;
	private final IAutoProbeConfig          fAutoProbeConfig;
	private final Instrumentation           fInstrumentation;
	private final IModuleFeedbackChannel    fFeedback;
	private final IStringLocalizer          fLocalizer;
	private final IntervalHeartbeat         fHeartbeat;
	private final IDynamicInstrumentationTransformer fTransformer;

	
	private IRegisteredBehavior fDirectivesBehaviorNode;

	private int fRedefineClassLimit;
	
	/**
	 * Set before each redefinition attempt, so it is true even when that attempt fails or is
	 * skipped; wrap-up uses it to decide whether to purge the probe caches.
	 */
	private volatile boolean isAnyClassRedefined = false;

	
	/** Wait and register all the Agent Beans needed for communication.
	 */
	abstract static class WaitForConnectionRunnable implements ITimestampedRunnable
	{
	    IRegisteredBehavior behaviorHandle;
	}
	
	
	/**
	 * Static, so the one-time connection setup in registerAgentBean runs once for the class even
	 * if several managers are constructed.
	 */
	protected static boolean fHasInitialized=false;
	private static Module fModule=new Module("Instrumentation Manager");

	/**
	 * Reads the redefinition settings and registers the heartbeat behaviors only when the enable
	 * property is true. Bean registration and the deep inheritance helper are set up either way.
	 */
	public InstrumentationManager(IAgent agent,
	                              IDynamicInstrumentationTransformer transformer,
	                              ICompilerLogger logger,
	                              IAutoProbeConfig config,
	                              Instrumentation instrumentation)
	{
		fAgent               = agent;
		fTransformer         = transformer;
		fAutoProbeConfig     = config;
		fInstrumentation     = instrumentation;
		fFeedback            = fAgent.IAgent_getModuleFeedback();
		fLocalizer           = fAgent.IAgent_getStringLocalizer();
		fHeartbeat           = fAgent.IAgent_getConfigHeartbeat();
		fConfigurationManager = fAgent.IAgent_getConfigurationManager();

		//The polling interval comes from the property; a non-positive value keeps the default.
		if (fAgent.IAgent_getIndexedProperties().getBooleanProperty(kDynamicInstrumentationEnabled,
														false))
		{
			long pollingInterval = fAgent.IAgent_getIndexedProperties().getLongProperty
												(kDynamicInstrumentationPollingInterval);
			
			if(pollingInterval>0){
				sBehaviorInterval = pollingInterval * 60l * 1000l;
			}
			
			// Integer division, so an interval that is not a whole number of minutes is logged
			// rounded down.
			fFeedback.debug("Dynamic Instrument Polling interval set to :"+(sBehaviorInterval/60000l)+"minutes");
			
			// Baseline for the first change check; a later settings object with a different
			// reference triggers a pass.
			fCompilerSettings = fAutoProbeConfig.getCompilerSettings(); 
			
			fClassFileSizeLimit = 
				ADynamicInstrumentationPropertyDelegate.getClassFileSizeLimit(fAgent);
			
			fFeedback.debug("Class File Limit set to :"+fClassFileSizeLimit);
			

			fRedefineClassLimit = fAgent.IAgent_getIndexedProperties().
			    safeGetPositiveIntProperty(kDynamicInstrumentationBatchLimit, 
			            	        	   sBatchLimit, fFeedback, fLocalizer);

			fFeedback.debug("Re-define Batch limit set to :"+fRedefineClassLimit);	
			
			registerHeartBeat();
			
			doSimpleClassNameSearchInitialization();
			
		}
		else
		{
		    fFeedback.warn("Dynamic Instrumentation is turned off");
		}
		
		// Runs even when dynamic instrumentation is off.
		registerAgentBean(agent,transformer);
		
        initializeDeepInheritanceHelper(agent, transformer); 

	}
	

	/**
     * Registers the hot property that lets class resources be searched by
     * simple class name when classes are redefined.
     */	
	private void doSimpleClassNameSearchInitialization() {

		// Defaults to false; set writes the volatile flag that redefineClass reads on the
		// heartbeat thread.
		final BooleanConfigurationProperty simpleClassNameSearchEnabled = 
			new BooleanConfigurationProperty(ksimpleClassNameSearchEnabled,
													 Boolean.FALSE,
													 kSimpleClassSearchEnabledName, 
													 true, 
													 false,
													 fFeedback,
													 fModule,
													 fLocalizer)
			{
			public void set(Object newValue)
				{
						fSimpleClassNameSearchEnabled = ((Boolean)newValue).booleanValue();
				}
			};
			
			fConfigurationManager.add(simpleClassNameSearchEnabled,true);
	}
	
	
	/**
	 * Polls the common heartbeat every 1000 ms, starting 5 s from now, until the server connection
	 * is up and the transformer has a redefinition delegate. Then it does the one-time setup and
	 * closes its own behavior. The bean itself is registered only from the connectionUp callback.
	 */
	private void registerAgentBean(final IAgent agent, final IDynamicInstrumentationTransformer transformer)
	{
		WaitForConnectionRunnable target = 
			new WaitForConnectionRunnable(){ public void ITimestampedRunnable_execute(long nowInMillis){
				IsengardServerConnectionManager manager =
				agent.IAgent_getIsengardServerConnection();
				if(manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected()
					&& transformer.getClassRedefinitionDelegate()!= null)
				{
				    // Guarded by the static flag so the observer, status behavior and name
				    // listeners are added only once.
				    if(fHasInitialized==false){
				        
						manager.addConnectionObserver (
								new IServerConnectionNotification()
								{
									public void connectionUp()
									{
									    registerDynamicInstrumentationBeans(agent.IAgent_getIsengardServerConnection(), agent);
									}
									public void connectionDown()
									{
										// NOP
									}
								});
						
						new UpdateDIStatusBehavior(agent, transformer).start();

						// A change of either the agent name or the negotiated name forces the DI
						// service to broadcast its status again.
						agent.IAgent_addNameChangeListener(new INameChangeListener(){
							    public void INameChangeListener_nameChanged(String newName){
							        fFeedback.debug("Dynamic Instrumentation is noticing that the name of the agent changed");
							        agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationService().forceBroadcast();
							        fFeedback.debug("Dynamic Instrumentation has reset the DI status");
							    }
						});
						
						
						agent.IAgent_addNegotiatedNameChangeListener(new INameChangeListener(){
							    public void INameChangeListener_nameChanged(String newName){
									fFeedback.debug("Dynamic Instrumentation is noticing that the negotiated name of the agent changed");
									agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationService().forceBroadcast();									
									fFeedback.debug("Dynamic Instrumentation has reset the DI status");
									
							    }
						});
						
						
				        	            
				        InstrumentationManager.fHasInitialized=true;
				    }	
					// Closing the handle stops the polling. If the handle is still unassigned, the
					// runnable just runs again, and the flag keeps setup from repeating.
					if(fHasInitialized==true && behaviorHandle != null){
						behaviorHandle.close();
					}
				}
			}};
		
		IRegisteredBehavior behavior = agent.IAgent_getCommonHeartbeat().
			addBehavior(target, "Waiting for Dynamic", true, 1000, System.currentTimeMillis() + 5000);
		// Assigned after addBehavior returns; the first run is 5 s later, so the handle is
		// normally set before it is needed.
		target.behaviorHandle = behavior;
	}
	
	/**
	 * Returns false when no server is connected or bean activation fails; either failure is logged
	 * and nothing is retried here.
	 */
	private boolean registerDynamicInstrumentationBeans(IsengardServerConnectionManager serverConnection,IAgent agent)
	{
		fFeedback.verbose(fModule,"Registering agent beans");
		ConnectedServer server = serverConnection.getConnectedServer();
		if(server == null){
			return false;
		}
		try{
			server.addBean(AgentDynamicInstrumentationBean.class,agent);
			agent.IAgent_getModuleFeedback().info(fModule,fLocalizer.IStringLocalizer_getLocalizedString(KDynamicAutoProbeStringKeys.kInitializedDynamicInstrumentation));
		}catch (BeanActivationException e){
			fFeedback.error(fModule,"Unable to register Dynamic Instrumentation bean");
			fFeedback.verbose(fModule,"Unable to register Dynamic Instrumentation bean",e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * If the JVM cannot redefine classes, neither behavior is registered, so checkDirectivesNow
	 * does nothing and no pass can start.
	 */
	private void registerHeartBeat()
	{

		if(fInstrumentation.isRedefineClassesSupported() == false)
		{
        
		    fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString(KDynamicAutoProbeStringKeys.kDynamicInstrumentationDisabled,""));
			return;
		}
		else
		{
		    fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(KDynamicAutoProbeStringKeys.kDynamicInstrumentationEnabled,""));
		}
		
		// Register a behavior to notify for changes in the directives.
		DirectivesSyncBehavior directivesBehavior =
		    new DirectivesSyncBehavior();
		// The first check comes 10 s after one full interval; with the default of 60000 ms it runs
		// 70 s after registration.
		fDirectivesBehaviorNode =
		    fHeartbeat.addBehavior(directivesBehavior,kDynamicInstrumentBehaviorName,true,
		                           sBehaviorInterval,
		                           System.currentTimeMillis() + sBehaviorInterval + 10000);
		
		// Registers the second heartbeat Behavior Node. 
		BatchBehavior behavior =   new BatchBehavior();
		// The batch behavior starts disabled with a 30 s period and runs only after a pass has
		// been throttled.
		fBatchBehavior  = fHeartbeat.addBehavior(behavior,kDynamicInstrumentationBatchBehaviorName,
		                                           false, sBatchInterval, false);

	}
	
	
	
	/**
	 * Makes the directives behavior run as soon as possible instead of waiting for its interval.
	 * It does nothing if the behavior was never registered, and the run is still skipped while a
	 * pass is in progress.
	 */
	public void checkDirectivesNow() 
	{
		IntervalHeartbeat.BehaviorNode node =
			(IntervalHeartbeat.BehaviorNode) fDirectivesBehaviorNode;

		if (node != null)
		{
			node.scheduleForNow(System.currentTimeMillis());
			node.IRegisteredBehavior_setEnableState(false);
			node.IRegisteredBehavior_setEnableState(true);
		}
	}		
	
	/**
	 * Reference comparison, so a new settings object with identical content still counts as a
	 * change; the new settings are captured later in setupForRedefinition.
	 */
	private boolean syncDirectives()
	{

		fFeedback.debug("Syncing up directives");

		if(fAutoProbeConfig.getCompilerSettings() == fCompilerSettings)
		{
			fFeedback.debug("[Dynamic Instrumentation]Compiler Settings did not change");
			return false;
		}

		// raise a flag for the compiler settings.
		fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(KDynamicAutoProbeStringKeys.kDetectedChangedDirectives,""));

		fFeedback.debug("[Dynamic Instrumentation]Compiler Settings changed");
		return true;
	}	

 
	
	/**
	 * Called both to start a pass and, from BatchBehavior, to resume one. The counter is local, so
	 * each call redefines at most fRedefineClassLimit classes. For example, with limit 10, if the
	 * tenth redefinition is at index 57, the index is saved as 58 and the method returns with the
	 * pass still in progress.
	 */
	private void processAllClasses()
	{
		int fTotalClassesRedefined = 0;
		
		fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(KDynamicAutoProbeStringKeys.kProcessingAllClasses,""));
		
		setupForRedefinition();
		
		if(fFeedback.isDebugEnabled()){
		    fFeedback.debug("starting at index ->"+fCurrentClassesIndex+"Total Classes -"+fAllClassesInVM.length);
		}

		try
		{
			for (int i=fCurrentClassesIndex;i< fAllClassesInVM.length;i++)
			{
				Class cls = fAllClassesInVM[i];

				boolean needsRedefine = needsRedefine(cls);

				if(needsRedefine)
				{
					isAnyClassRedefined = true;
					redefineClass(cls);
					
					fTotalClassesRedefined++;

					// The count includes attempts that fail, because redefineClass logs its errors
					// and does not rethrow them.
					if (fTotalClassesRedefined >= fRedefineClassLimit)
					{
						fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(KDynamicAutoProbeStringKeys.kThrottlingRedefine,String.valueOf(fTotalClassesRedefined)));
						fCurrentClassesIndex = i+1;
						
						if (!fBatchBehavior.IRegisteredBehavior_isActive()){
						    
						    fFeedback.debug("enabling batch behavior for re-define at classes index -"+i);
							fBatchBehavior.IRegisteredBehavior_setEnableState(true);
						}

						// exit for now, come back later
						return;
					}
				}
			}
			// Reached only after every class in the snapshot has been visited.
			fRedefinitionInProgress = false;
			
		} catch (Throwable t){
			// Any error ends the pass. Wrap-up then adopts the settings this pass compared against,
			// and the remaining classes are not visited in this pass.
			fRedefinitionInProgress = false;
			fFeedback.debug(t);
			t.printStackTrace();
		} finally {
			// Wrap-up runs after a finished or failed pass, but not after a throttled return,
			// which leaves the flag true.
			if (!fRedefinitionInProgress){
				wrapUpRedefinition();
			}	
		}
		
	}

	/**
	 * Does nothing when a diff already exists, so a resumed batch keeps its snapshot, index and
	 * pending settings.
	 */
	private void setupForRedefinition()
	{ 
		fFeedback.debug("Setting up for re-definition");
		// prepare for redefinition.
		if (fSettingsDiff == null) {
			fPendingCompilerSettings = fAutoProbeConfig.getCompilerSettings();
			fSettingsDiff = new SettingsDiff(fCompilerSettings,
	                                         fPendingCompilerSettings,
	                                         fFeedback);
	       
	 		fAllClassesInVM = fInstrumentation.getAllLoadedClasses();
			fRedefinitionInProgress = true;   // tell settings sync we are in the middle of processing.
			fCurrentClassesIndex = 0;
			isAnyClassRedefined = false;
			
			fFeedback.debug("total classes in the VM->"+fAllClassesInVM.length);
		}
	}
	
	/**
	 * Resets the pass state so that the next detected change starts a new snapshot at index zero.
	 */
	private void wrapUpRedefinition(){

	    fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(KDynamicAutoProbeStringKeys.kFinishedProcessingAllClasses,""));
		
		// high-level tasks for cleaning up when the redefinition is done.
		

		fSettingsDiff = null;
		fAllClassesInVM =null;
		fCurrentClassesIndex = 0;     				// reset to zero on success. (allows us to start over each time)
		// If the settings changed again during the pass, the next directives check sees a
		// different reference and starts another pass that diffs against these.
		fCompilerSettings = fPendingCompilerSettings;
		
		//Disable the batch behavior so it won't keep redefining classes
		//after we have finished redefine.
		if (fBatchBehavior.IRegisteredBehavior_isActive()){
			fBatchBehavior.IRegisteredBehavior_setEnableState(false);
		}
		
		fTransformer.redefinitionComplete();
		
		// The probe lookup table and transaction structure are purged only when a redefinition was
		// attempted. The high-performance transaction cache is cleared at every wrap-up.
		if (isAnyClassRedefined)
		{
			fFeedback.info("One or more classes was redefined, purging probe lookup cache and transaction structure.");
			

			if (fAgent.IAgent_getTracerAdministrator() != null) {
				fAgent.IAgent_getTracerAdministrator().clearProbeLookupTable();
			}

			WilyTransactionStructure.getInstance().ageAllImmediately();
		}
		
		if (HighPerformanceTransactionCache.getInstance() != null) {
			HighPerformanceTransactionCache.getInstance().clearAll();
		}

	}
	
	
	
	
	/**
	 * The skip test uses the settings in force before the pass; for the rest, the diff between the
	 * old and pending settings decides.
	 */
	private boolean needsRedefine(Class cls)
	{
		if (Util.shouldSkip(cls,fCompilerSettings)==true)
		{
			return false;
		}

		if (fFeedback.isDebugEnabled())
		{
			fFeedback.debug("Checking to see if class " + cls.getName() + " needs to be re-defined.");
		}
		

		boolean doesClassNeedRedefine = fSettingsDiff.doesClassNeedRedefine(cls);

		if(doesClassNeedRedefine == true)
		{
			fFeedback.debug("Class "+cls.getName()+" needs to be re-defined.");
			return true;
		}

		return false;
	}


	/**
	 * Reads the class bytes, honouring the size limit and simple-name search flag, and redefines
	 * the class only when the bytes start with the class file magic. A null byte array is ignored.
	 * Every exception is logged and swallowed, so one bad class does not end the pass.
	 */
	private void redefineClass(Class cls)
	{
		if(fFeedback.isTraceEnabled())
		{
			fFeedback.trace("[Dynamic Instrumentation]Attempting to re-define Class "+cls.getName());
		}
		
		byte[] classBytes = null;

		try
		{
			classBytes = ByteClassUtil.getBytesForClass(cls, fClassFileSizeLimit, fFeedback, fSimpleClassNameSearchEnabled);
			
			if(classBytes != null)
			{
				// Check the first 4 bytes for the class file magic number.
				int magicId = ByteClassUtil.byteArrayToInt(classBytes,0);
			
				// 0xCAFEBABE is the standard Java class file magic number; bytes without it are
				// logged as skipped and nothing is redefined.
				if(magicId == 0xCAFEBABE)
				{	  
					ClassDefinition classDef = new ClassDefinition(cls,classBytes);
      
					fInstrumentation.redefineClasses(classDef);
		      
					fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class",
		                                                                       cls.getName()));
				}
				else
				{
					fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped",
											   cls.getName()));
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed",""),e);
		}
		catch(UnmodifiableClassException e)
		{
			fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed",""),e);

		}
		catch(IOException e)
		{
			fFeedback.debug("Could not obtain class bytes for the class -"+cls.getName(),
			                e);
		}
		catch (Throwable e)
		{
		    fFeedback.debug("Re-define failed for class-"+cls.getName(),
		                    e);			
		}
	}
			
			
//
// Behavior that periodically checks whether the directives changed
// and, if so, starts processing all classes.
//  		
	private final class DirectivesSyncBehavior implements ITimestampedRunnable
	{
	    
	    /**
	     * While a pass is in progress the batch behavior drives it, so this check returns without
	     * comparing settings.
	     */
	    public void ITimestampedRunnable_execute(long nowInMillis)
		{ 
	        // If redefinition is in progress return
	    	if (fRedefinitionInProgress == true) 
            {
	     	    return; 
	    	} 
	        // Otherwise sync directives.
			boolean settingsChanged = syncDirectives();
			
			if(settingsChanged)
			{
				processAllClasses();
			}
		}
	 	 		
	}
	

	//////////////////////////////////////////////////////
	// heartbeat behavior for processing more re-define //  
	//////////////////////////////////////////////////////
	
	private final class BatchBehavior implements ITimestampedRunnable
	{
		/**
		 * Resumes the current pass from the saved index; it stays enabled until wrap-up disables
		 * it.
		 */
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			processAllClasses();  
	    }
	}
	
	
	
	/**
	 * Hot property whose default is TRUE; the value field holds whatever set last stored and is
	 * false until set is called.
	 */
	private static final class DeepInheritanceEnabledConfigurationProperty 
	extends  BooleanConfigurationProperty
	{
		boolean value;
	
		private static final String kDeepInheritanceEnablingProperty
		="introscope.autoprobe.deepinheritance.enabled";
	
		private DeepInheritanceEnabledConfigurationProperty(IAgent agent)
		{
		   super(kDeepInheritanceEnablingProperty,Boolean.TRUE,
			   agent.IAgent_getModuleFeedback(),
			   fModule,
			   agent.IAgent_getStringLocalizer());
		}
		
		public final boolean isEnabled()
		{
		  return value;
		}
		
		public void set(Object newValue)
		{
		  value=((Boolean)newValue).booleanValue();
		}
		
	}
	
	private DeepInheritanceEnabledConfigurationProperty fDeepInheritanceEnabledProperty;
	
	private void initializeDeepInheritanceHelper(IAgent agent, IDynamicInstrumentationTransformer transformer)
	{
		// With no transformer the property is never registered and no helper is started.
		if (transformer == null){
			return;
		}
	
		if (fFeedback.isDebugEnabled())
		{
		  fFeedback.debug(fModule,"Adding Deep Inheritance helper to Service");
		}
		
		fDeepInheritanceEnabledProperty=
		  new DeepInheritanceEnabledConfigurationProperty(agent);
	
		ConfigurationManager cm=agent.IAgent_getConfigurationManager();
		
		cm.add(fDeepInheritanceEnabledProperty,true);
		
		// Read once, right after registration, so a later change of the property neither starts
		// nor stops the helper here.
		if (fDeepInheritanceEnabledProperty.isEnabled())
		{
		  fFeedback.info(fModule,"Enabled support for deep inheritance");
		  DeepInheritanceHelper.getInstance().startClassCache(
		    agent.IAgent_getConfigHeartbeat(),fFeedback,600000l,30000l);		
			transformer.getDynamicInstrumentationService().setDeepInheritanceHelper(
			  DeepInheritanceHelper.getInstance());
		}
		
		if (fFeedback.isDebugEnabled()){
		    fFeedback.debug(fModule,"Helper added to Service");
		}
	}
	
}
