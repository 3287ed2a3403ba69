/*
 * Watches for loaded classes that extend or implement a type named by an inherited class matcher
 * but that the current tracer directives do not yet match, and adds exact matchers for them. A hot
 * boolean property switches the feature: turning it on registers a heartbeat behavior, turning it
 * off closes it. Each run rebuilds a class snapshot and a settings builder, lets
 * ClassMatcherRepository map the named types to mutable compound matchers, adds an exact matcher
 * for each unmatched subtype, and, unless directive changes are disabled, regenerates and installs
 * the compiler settings. IdentifyClassAs lines for those classes can be logged to a separate
 * channel.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;

import java.lang.instrument.Instrumentation;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// This is the main class that periodically checks loaded classes whose interfaces/superclasses are traced but which are not matched yet, and updates the tracer directives for them
public class MultipleInheritanceHandler
{
	//the name used when registering the multiple inheritance behavior with the heartbeat
	private static final String kDynamicInstrumentBehaviorName = "Introscope Multiple Inheritance Behavior";

	//long polling interval for the behaviour
	private long kBehaviorInterval = (long) 5 * 60 * 1000;
	
	/**
	 * Property names read from the agent's indexed properties; the enabled one is a hot
	 * configuration property, and the poll interval is in minutes.
	 */
	public static final String kMultipleInheritancePollingInterval = "introscope.autoprobe.hierarchysupport.pollIntervalMinutes";
    public static final String kMultipleInheritanceEnabled = "introscope.autoprobe.hierarchysupport.enabled";
    public static final String kDisableLogging = "introscope.autoprobe.hierarchysupport.disableLogging";
    public static final String kDisableDirectivesChange = "introscope.autoprobe.hierarchysupport.disableDirectivesChange";
    public static final String kBehaviorRunOnceOnly = "introscope.autoprobe.hierarchysupport.runOnceOnly";
    /**
     * Number of heartbeat runs; 0 leaves the choice to runOnceOnly, as decided in
     * registerHeartBeat.
     */
    public static final String kExecutionCount = "introscope.autoprobe.hierarchysupport.executionCount";

    
    /**
     * Separate channel named inheritance that receives the generated IdentifyClassAs lines.
     */
    private IModuleFeedbackChannel customChannel;
    
    public static final String kCustomModuleName = "inheritance";
    
    private static Module fModule = new Module("MultipleInheritanceHandler");

	private static final String kWhiteSpace = " ";

	private final IAgent fAgent;
	private final IAutoProbeConfig fAutoProbe;
	private final Instrumentation fInstrumentation;
	private final IModuleFeedbackChannel fFeedback;
	private final ICompilerLog fLog;
	private final IStringLocalizer fLocalizer;
	private final IntervalHeartbeat fHeartbeat;
	private boolean fDisableLogging;
	private boolean fDisableDirectivesChange;
	private boolean fRunOnceOnly;
	private int fExecutionCount;
	
	//use to track if the directive change message is logged
	private boolean kLoggedDirectiveChangeMessage;
	//variable used to keep track of behaviour that is using this autoprobe for purpose of checking instrumentation
	private volatile IRegisteredBehavior fDirectivesBehavior;
	
	private ConfigurationManager fConfigurationManager;
	
	public MultipleInheritanceHandler(IAgent agent, IDynamicInstrumentationTransformer transformer, ICompilerLogger logger, IAutoProbeConfig configRepository, Instrumentation instrumentation)
	{
		fAgent = agent;
		fAutoProbe = configRepository;
		fInstrumentation = instrumentation;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fLog = logger.getCompilerLog(); 
		fLocalizer = fAgent.IAgent_getStringLocalizer();
		fHeartbeat = fAgent.IAgent_getConfigHeartbeat();
		fConfigurationManager = fAgent.IAgent_getConfigurationManager();
		//create a custom feedback channel
		customChannel = new SimpleModuleFeedbackChannel(fFeedback, kCustomModuleName);
		
		
		// Runs after every field is assigned, because the property it registers calls
		// toggleMultipleInheritanceSupport, which uses those fields.
		doInitialization();
	}
	
	private void toggleMultipleInheritanceSupport(boolean status) 
	{
		if (status) 
			registerHeartBeat();
		else 
		{
			// Null when the heartbeat was never registered, as when class redefinition is
			// unsupported.
			if (fDirectivesBehavior != null) 
			{
				fDirectivesBehavior.close();
			}
			fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
		    		KMultipleInheritanceStringKeys.kMultipleInheritanceDisabled, ""));
		}
	}
	
	private void doInitialization()
	{
		//get configuration properties
		fDisableLogging = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kDisableLogging, false);
		fDisableDirectivesChange = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kDisableDirectivesChange, false);
		// Run-once defaults to true; logging and directive changes stay on unless disabled.
		fRunOnceOnly = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kBehaviorRunOnceOnly, true);
		
		long pollingInterval = fAgent.IAgent_getIndexedProperties().getLongProperty(kMultipleInheritancePollingInterval);
		// Only a positive value replaces the five-minute default; for example 10 gives 10 * 60 *
		// 1000 = 600000 ms.
		if (pollingInterval > 0)
		{
			kBehaviorInterval = (pollingInterval * 60 * 1000);
		}
		fFeedback.debug("Polling interval set to " + (kBehaviorInterval / 60000) + " minute/s");
		
		BooleanConfigurationProperty autoToggleEnable = 
			new BooleanConfigurationProperty(
					kMultipleInheritanceEnabled, Boolean.FALSE,	"Enables/Disables Multiple Inheritance Setting", 
					true, false, fFeedback, fModule, fLocalizer) 
		{
			// Called with the new value when the property changes; newValue is expected to be a
			// Boolean.
			public void set(Object newValue)
			{
                boolean status = ((Boolean)newValue).booleanValue();
                toggleMultipleInheritanceSupport(status);
            }
		};
		 
	
		fConfigurationManager.add(autoToggleEnable, true);		
	}
	private void registerHeartBeat() 
	{
		//if class redefinition not supported then return
            if (!fInstrumentation.isRedefineClassesSupported()) 
                {
            	//send a message that this not supported.
            	fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
	    	    		KMultipleInheritanceStringKeys.kMultipleInheritanceDisabled, ""));
            	// Without redefinition support no behavior is registered, so the feature stays off
            	// even though the property says enabled.
            	return;
                } 
            else 
            {
            	String msg = "";
	        //create a behaviour to search for new Directives and then add them
            	MultipleInheritanceBehavior directivesBehavior = new MultipleInheritanceBehavior();
            	// Three cases: runOnceOnly with count 0 passes a run limit of 1; count 0 without
            	// runOnceOnly passes no limit; any other count is passed as the limit even when
            	// runOnceOnly is set, so count 3 with the default interval gives "Will run [3]
            	// times after every [5] minutes".
            	fExecutionCount = fAgent.IAgent_getIndexedProperties().getIntProperty(kExecutionCount);
            	if (fRunOnceOnly && fExecutionCount == 0)
            	{
	            	fDirectivesBehavior = fHeartbeat.addBehavior(directivesBehavior, kDynamicInstrumentBehaviorName, true, kBehaviorInterval, false, 1);
	            	msg = "Will run only once after ["+ kBehaviorInterval / 60000 + "] minutes"; 
            	} else if (fExecutionCount == 0)  
            	{
            		fDirectivesBehavior = fHeartbeat.addBehavior(directivesBehavior, kDynamicInstrumentBehaviorName, true, kBehaviorInterval, false);
	            	msg = "Will run after every ["+ kBehaviorInterval / 60000 + "] minutes";
            	}
            	else
            	{
            		fDirectivesBehavior = fHeartbeat.addBehavior(directivesBehavior, kDynamicInstrumentBehaviorName, true, kBehaviorInterval, false, fExecutionCount);
            		msg = "Will run [" + fExecutionCount + "] times after every [" + (kBehaviorInterval / 60000) + "] minutes";
            	}
            	fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
	    	    		KMultipleInheritanceStringKeys.kMultipleInheritanceEnabled, msg));
            }
	}

	
	private void checkInterfaces()
	{
		boolean changeSettings = false;
		DGCompilerSettings compilerSettings = fAutoProbe.getCompilerSettings();
		// Everything is rebuilt on each run so classes loaded since the last run are considered.
		ClassRepository classRepository = new ClassRepository(fInstrumentation);
		CompilerSettingsBuilder settingsBuilder = new CompilerSettingsBuilder(fFeedback, fLog, fLocalizer, compilerSettings);

		// Constructing this replaces matchers on settingsBuilder's tracers with mutable compound
		// ones, which checkForInterface then extends.
		ClassMatcherRepository matcherRepository = new ClassMatcherRepository(settingsBuilder, classRepository, fFeedback);
		Map classMatcherMap = matcherRepository.getClassMappings();
		
		//Now check all classes against interfaces/super class
		Class[] allClasses = fInstrumentation.getAllLoadedClasses();
		fFeedback.debug("All loaded classes ->" + allClasses.length);
		for (int i=0; i<allClasses.length; i++)
		{
			Class cls = allClasses[i];
			
			// Only non-interface, non-array classes are checked; abstract classes are not
			// excluded.
			if (cls != null && !cls.isInterface() && !cls.isArray())
			{
				//now check if this class is under a given hierarchy
				Iterator intfItr = classMatcherMap.keySet().iterator();
				while (intfItr.hasNext())
				{
					Class intf = (Class) intfItr.next();
					// isAssignableFrom covers both implemented interfaces and superclasses, and
					// the name test drops the mapped type itself; with an abstract base class
					// mapped, the base is excluded by name while its subclass passes.
					if (intf.isAssignableFrom(cls) && !intf.getName().equals(cls.getName()))
					{
						//check if this class is already being instrumented by the interface/superclass
						List mappingList = (List) classMatcherMap.get(intf);
						// Every mapping is checked even after a miss was found, so each unmatched
						// class gets its exact matcher and log line.
						boolean foundUninstrumentedClass = checkForInterface(mappingList, cls, intf);
						//only one of the classes matching needs to be instrumented
						if (changeSettings == false && foundUninstrumentedClass)
							changeSettings = true;
					}
				}
			}
		}
		
		//generate compiler settings
		if (changeSettings && fDisableDirectivesChange == false)
		{
			// Runs only if some class was unmatched and changes are not disabled; with changes
			// disabled the exact matchers and log lines are still produced but the settings stay
			// as they are.
			try
			{
				//need to generate immutable class matchers for all the mapping
				for (Iterator finalItr = settingsBuilder.getTracerIterator(); finalItr.hasNext();)
				{
					MethodTracerBuilder tracerBuilder = (MethodTracerBuilder) finalItr.next();
					IClassMatcher classMatcher = tracerBuilder.getClassMatcher();
					if (classMatcher instanceof DGCompoundClassMatcher)
					{
						classMatcher = ((DGCompoundClassMatcher) classMatcher).IClassMatcher_generateImmutableMatcher();
					}
				}
				fFeedback.debug("Generating new settings");
				// Settings are generated from the builder whose compound matchers now include the
				// added exact matchers.
				DGCompilerSettings newCompilerSettings = settingsBuilder.generateSettings(fLog);

				//refresh compiler settings
				fFeedback.debug("refreshing new settings on autoprobe config");
				// Passes the settings read at the start of the run, which the builder was created
				// from, together with the new ones.
				fAutoProbe.setDGCompilerSettings(compilerSettings, newCompilerSettings);
			}
			catch (ValidationException e)
			{
				// A validation failure leaves the installed settings unchanged and is only logged
				// at debug level.
				fFeedback.debug("error generating compiler settings", e);
			}
		}
	}

	private boolean checkForInterface(List mappingList, Class cls, Class intf) 
	{
		boolean globalMatch = false;
		// One modeled view of the class is reused for every mapping matched against it.
		RuntimeModeledClass modeledClass = new RuntimeModeledClass(cls, fFeedback);
		
    	for (int i=0; i<mappingList.size(); i++)
    	{
    		ClassMatcherTracerGroupMapping mapping = (ClassMatcherTracerGroupMapping) mappingList.get(i);
    		TracerGroupBuilder tracerGroup = mapping.getTracerGroupBuilder();
    		DGCompoundClassMatcher classMatcher = mapping.getClassMatcher();
    		// A compound that already matches, through any member including exact matchers added
    		// earlier in this run, needs nothing.
    		if (classMatcher.IClassMatcher_matches(modeledClass))
    		{
    			//we have a match continue
    			continue;
    		}
			fFeedback.debug("Class Name ->" + cls.getName() + " needs updated instrumentation - for interface/superclass ->" + intf.getName());
			//log the one-time notice that directives are missing
			logFirstInstance();
    		globalMatch = true;
    		try
    		{
        		fFeedback.debug("Directives change enabled -" + fDisableDirectivesChange);
        		//generate the exact class matcher
        	    DGExactClassMatcher exactClassMatcher = new DGExactClassMatcher(ClassName.getClassName(cls.getName()));
        	    //add this to compound matcher
				classMatcher.addClassMatcher(exactClassMatcher);
			} catch (InvalidClassNameException e) 
			{
				// If the name cannot be turned into a ClassName no matcher is added, but the class
				// still counts as unmatched and may be logged.
				fFeedback.debug("Could not generate class name -" + cls, e);
			}
			
    		//log a directive		
    		if (tracerGroup != null)
    		{
    			// Logging is independent of fDisableDirectivesChange, so directives can be logged
    			// without changing settings.
    			if (fDisableLogging == false)
    			{
    				fFeedback.debug("logging directive for class -" + cls.getName());
	    			String logMessage = generateLogMessage(cls, intf, tracerGroup);
	    			fFeedback.debug("directive generated -" + logMessage);
	    			//print the message please
	    			customChannel.info(logMessage);
    			}
    		} else
    		{
    			fFeedback.debug("No Tracer group found for interface/superclass " + intf.getName() + " no directive being generated/logged.");
    		}
    	}

		
		return globalMatch;
	}

	private void logFirstInstance() 
	{
		// The flag is never reset, so these notices appear once per handler, on the first
		// unmatched class of any run.
		if (kLoggedDirectiveChangeMessage == false)
		{
			fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
		    		KMultipleInheritanceStringKeys.kMissingDirective, ""));
			// The second notice is shown only when directive logging is on.
			if (fDisableLogging == false)
			fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
		    		KMultipleInheritanceStringKeys.kDirectiveLogged, ""));
			kLoggedDirectiveChangeMessage = true;
		}
		
	}

	/**
	 * An implementation of the ITimestampedRunnable interface that checks the
	 * interface hierarchy on each heartbeat execution.
	 */
	private final class MultipleInheritanceBehavior implements ITimestampedRunnable
	{
		/**
		 * Each heartbeat run performs a full check against a fresh snapshot.
		 */
		public void ITimestampedRunnable_execute( long nowInMillis )
		{
			//check interface hierarchy to see if interface classes are being instrumented.
			checkInterfaces();
		}	
	}
	
	private String generateLogMessage(Class cls, Class intf, TracerGroupBuilder tracerGroup) 
	{
		// For example, class com.example.OrderImpl gives "IdentifyClassAs: com.example.OrderImpl"
		// followed by two spaces and the tracer group name's string form.
		StringBuilder sb = new StringBuilder();
		//generate IdentifyClassAs directive
		sb.append("IdentifyClassAs:");
		sb.append(kWhiteSpace);
		sb.append(cls.getName());
		sb.append(kWhiteSpace);
		sb.append(kWhiteSpace);
		sb.append(tracerGroup.getName());
		return sb.toString();
		
	}
}
