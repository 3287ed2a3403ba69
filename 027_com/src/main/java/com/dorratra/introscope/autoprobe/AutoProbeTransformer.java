/*
 * Turns class bytes into instrumented bytes for the agent, driven by directives files read into
 * one shared DGCompilerSettings object. The constructor refuses to run (throws
 * ClassFileTransformerShouldNotRunException) when the feature is disabled or no directives list is
 * configured; otherwise it opens the compiler log, picks the directive loader with the lowest
 * precedence number, loads directives in two passes and registers a heartbeat check. Each
 * transform call filters the class and hands it to a class or method compiler built from the
 * current settings. Reloads, from the heartbeat, the redefinition methods or reloadDirectives,
 * rebuild the settings and swap them in under the object lock. The redefinition methods then pass
 * work to the registered IClassRedefinitionDelegate.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.DGVersion;
import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.batch.IMethodCompiler;
import com.dorratra.diagnos.cmp.batch.MethodCompilerSettingsCache;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.APlaceHolderResolver;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesDirectoryException;
import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.DirectivesListFile;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback;
import com.dorratra.diagnos.cmp.directives.IExportableDirective;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.UnsupportedDGCompilerSettingModificationException;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.apply.MethodSettingsApplier;
import com.dorratra.diagnos.cmp.directives.apply.ParentPersistenceFileLockHelper;
import com.dorratra.diagnos.cmp.directives.apply.PersistenceFileLockHelper;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper;
import com.dorratra.diagnos.cmp.log.CompilerLogCollection;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.DGCompilerLog;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.OptionalExtensionsManager;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationService;
import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.IMethodTransformer;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ACodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.ADynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.ADynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IBootstrapTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IClassLoaderVerifier;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesServiceCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationFilter;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationManager;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IGroupInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ITracerProviderService;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.api.instrument.DGRuntimeClass;
import com.dorratra.introscope.api.instrument.SocketCFT;
import com.dorratra.introscope.autoprobe.loading.ADirectiveLoader;
import com.dorratra.introscope.autoprobe.loading.FallbackDirectiveLoader;
import com.dorratra.introscope.autoprobe.loading.IDirectiveLoader;
import com.dorratra.introscope.autoprobe.loading.NullDirectiveLoader;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.probebuilder.InternalDirectivesLoader;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.introscope.agent.util.LogFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.IResourceWriter;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.StringLocalizerHandle;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the main entry point for the AutoProbe system.  Its job is to implement the
 * ClassFileTransformer interface and kick off the AutoProbe process.
 */
public class AutoProbeTransformer implements ClassFileTransformer, IAutoProbeConfig, IInstrumentationAcceptor,
											IMethodTransformer, IDynamicInstrumentationTransformer, ICompilerLogger, 
											IDynamicInstrumentationFilter, ClassCompilerTransformerWrapper, 
											IGroupInstrumentationService, ITracerProviderService, IClassLoaderVerifier, IOSGiPlugin {
												
	/**
	 * Passed as the wait period to the WaitAndExecuteBehavior that createLog sets up, which keeps
	 * checking for a connected server before it registers the log's name-change listeners.
	 */
	private final static int kSendEnvironmentCycleTime = 30000;
    /**
     * Feedback module tag used for the debug and trace output here and for the hot configuration
     * properties this class registers.
     */
    private final static Module sModule = new Module("ProbeTransformer");
    
    /**
     * Separator for parseFileList; for example the value "a.pbl, b.pbd" splits into two names,
     * each trimmed.
     */
    private static final String kListSeparator = ",";
	
	/**
	 * Name under which fDirCheckBehavior is registered on the configuration heartbeat.
	 */
	private static final String kDirectivesCheckBehaviorName = "Introscope Directives Check Behavior";
    /**
     * Searched for, together with the label marker, in each tracer's parameter string by
     * getDynamicInstrumentationStatusCode; a tracer counts only when both markers are present.
     */
    private static final String kMethodTracerParameterTemporaryValue = "&temporary=";
	private static final String kMethodTracerParameterLabelValue = "&label=";
	
	private static final long kMultipleOfHeartbeatPeriod = 8;
	
	/**
	 * Created in the constructor from the startup directives list and registered with fHeartbeat
	 * by registerDirectivesCheckBehavior once the first load has finished.
	 */
	private final DirectivesCheckHeartbeatBehavior fDirCheckBehavior;
	private final IntervalHeartbeat fHeartbeat;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final IAgent fAgent;
	private final ICompilerPersonality fPersonality;
	private final MethodCompilerSettingsCache fMethodCompilerSettingsCache;
	private final IVersion fVersion;
	private final IResource fResource;
	/**
	 * Not final: the constructor reads the agent's indexed properties again after a startup load
	 * returns true. The heartbeat behavior keeps its own fProperties field and does not write this
	 * one.
	 */
	private IndexedProperties fProperties;
	/**
	 * True unless processing of unnamed classes is switched on; read by filterUnnamedClasses for
	 * every class whose name is null.
	 */
	private final boolean fSkipUnnamedClasses;
	/**
	 * Localized name given to a null-named class that is not skipped, so the compiler and the log
	 * still get a name.
	 */
	private final String fUnnamedClassPlaceholder;
	/**
	 * Null when AInstrumentationHelper.isValidate() is true; otherwise either the NullCompilerLog
	 * instance or a CompilerLogCollection, which is the only kind addCompilerLog can extend.
	 */
	private final ICompilerLog fLog;
	/**
	 * The single loader chosen by chooseLoader; every later reload, dry run and static-group query
	 * goes through it.
	 */
	private IDirectiveLoader fLoader;
	/**
	 * Filled by setInstrumentation from the loaded plugins; executeBootstrapTransform and
	 * registerBootstrapTransformer only warn while it is null.
	 */
	private IBootstrapTransformer fBootstrapTransformer;
	/**
	 * Set by setInstrumentation, so it is still null during the constructor's first load; after
	 * that, each successful load asks it to check directives.
	 */
	private IDynamicInstrumentationManager fInstrumentationManager;
	private final static String kBootstrapGenericError = "Bootstrap_Class_Generic_Error";
	private final static String kBootstrapClassLoaded = "Bootstrap_Classes_Loaded";
	private final static String kBootstrapClassInstrumentationNameNotValid = "Bootstrap_Class_Instrumentation_Name_Not_Valid";
	private final static String kBootstrapClassNotFound = "Bootstrap_Class_Not_Found";
	/**
	 * Volatile so that transform threads see the newest settings without taking the lock; every
	 * write goes through one of the synchronized setters.
	 */
	private volatile DGCompilerSettings fCompilerSettings = null;
    /**
     * Maps each watched directives file or folder to the lastModified value seen at load time, or
     * -1 for a file that did not exist then. A load builds a new map and assigns it in one step,
     * so readers see either the old map or the new one.
     */
    private volatile Map<File, Long> fFileToLastModTimeMap;  // to hold Directives File under watch
	/**
	 * Initial capacity of each new timestamp map built by generateFileToLastModTimeMap.
	 */
	private final static int kDirectiveFilesMapInitialCapacity = 40;

	/**
	 * The agent properties file, kept only when the configuration resource is file based;
	 * otherwise null and the heartbeat skips the property-file check.
	 */
	private File fAgentPropFile;
	/**
	 * lastModified of the properties file when it was last read; the heartbeat compares the file's
	 * current lastModified against it.
	 */
	private long fAgentPropFileLastModTime   = 0;
	/**
	 * Set once by setClassRedefinitionDelegate; every redefinition method does nothing but log
	 * while it is null.
	 */
	private IClassRedefinitionDelegate fClassRedefinitionDelegate;
	/**
	 * Supplies the dynamic directives that loadDirectives adds when onlyStatic is false.
	 */
	private IDynamicDirectivesService fDynamicDirectivesService;     	// responsible for recording any dynamic directive 
	private IDynamicInstrumentationService fDynamicInstrumentationService;
	private ICodeIntrospectionService fCodeIntrospectionService; 
	/**
	 * Replaced wholesale by addDynamicInstrumentationFilter; the constructor registers this
	 * object.
	 */
	private IDynamicInstrumentationFilter fFilter;
	/**
	 * Consulted first by canRedefine(Class). It starts as this object, whose verify always returns
	 * true, and addClassloaderVerifier replaces it with any non-null verifier.
	 */
	private volatile IClassLoaderVerifier fClassLoaderVerifier;
	/**
	 * Consulted by hasTracers(IModeledClass, IModeledMethod) only when the compiler settings
	 * report no tracer for the method.
	 */
	private IIntelligentInstrumentationService fIntelligentInstrumentationService = null;

	/**
	 * Handle returned by the heartbeat when fDirCheckBehavior is added.
	 */
	private IRegisteredBehavior fDirCheckRegisteredBehavior = null;


	/**
	 * Constructor signature every directive loader must offer; the argument arrays built in
	 * getLoaderExtensions and getOSGiLoaderExtensions follow the same order: agent, localizer,
	 * resource reader, source, directives files, personality.
	 */
	private static final Class[] kParameterTypeList = new Class[] {IAgent.class,
		IStringLocalizer.class,
		IResourceReader.class,
		String.class,
		String[].class,
		ICompilerPersonality.class};

	
	/**
	 * Named string-set property type for the logging option; it adds nothing to the superclass
	 * constructor, and the constructor registers an anonymous subclass instead.
	 */
	public static final class LogConfigurationProperty extends StringSetConfigurationProperty
	{
		public LogConfigurationProperty(String name, String descriptionKey,
				IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
		{
			super(name, descriptionKey, feedback, module, localizer);
		}
	}

	/**
	 * First value of the logging property set, or null; createLog returns the NullCompilerLog when
	 * it holds the text "null".
	 */
	private String fLogConfigurationProperty;
	private static final String kLogConfigurationPropertyName = "introscope.autoprobe.logging";    
	
	/*
     * Provides the property "introscope.autoprobe.logskippedclasses.enabled"
     * for users to set the option.
     * 
     * disabled by default
     */
    private static final String kLogSkippedClassesEnablingProperty = "introscope.autoprobe.logskippedclasses.enabled";
    /**
     * Read once in the constructor from fLogSkippedClassesProperty; later changes to the property
     * update that object but not this field.
     */
    private final boolean fLogSkippedClasses;
    
    private final LogSkippedClassesEnabledConfigurationProperty fLogSkippedClassesProperty;
    
    /**
     * Hot boolean property that defaults to FALSE. set keeps the value in a volatile field, so any
     * thread can read it through isEnabled; a non-Boolean value fails the cast in set.
     */
    private static final class LogSkippedClassesEnabledConfigurationProperty extends BooleanConfigurationProperty
    {
        volatile boolean value;
        
        private LogSkippedClassesEnabledConfigurationProperty(IAgent agent)
        {
            super(kLogSkippedClassesEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), sModule, agent.IAgent_getStringLocalizer());
        }
        
        
        public boolean isEnabled()
        {
            return value;
        }

        public void set(Object newValue)
        {
            value = ((Boolean) newValue).booleanValue();
        }
    }
    
    /**
     * Read once in the constructor and passed to the settings builder on every later load, so
     * later changes to the property do not reach reloads.
     */
    private boolean fIntelligentInstrumentationEnabled = false;
    private final IntelligentInstrumentationEnabledConfigurationProperty fIntelligentInstrumentationEnabledProperty;
    /**
     * Same shape as the skipped-classes property but defaulting to TRUE, under the deep
     * instrumentation property name.
     */
    private static final class IntelligentInstrumentationEnabledConfigurationProperty extends BooleanConfigurationProperty
    {
        volatile boolean value;
        
        private IntelligentInstrumentationEnabledConfigurationProperty(IAgent agent)
        {
            super(kIntelligentInstrumentationEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), sModule, agent.IAgent_getStringLocalizer());
        }
        
        
        public boolean isEnabled()
        {
            return value;
        }

        public void set(Object newValue)
        {
            value = ((Boolean) newValue).booleanValue();
        }
    }
    
    public static final boolean kIntelligentInstrumentationEnablingPropertyDefaultValue = true;
    
    public static final String kIntelligentInstrumentationEnablingProperty = "introscope.agent.deep.instrumentation.enabled";
	/**
	 * Wall-clock milliseconds of the last successful settings generation in loadDirectives,
	 * including dry-run style loads such as getStaticGroups.
	 */
	private long currentLoadTimeStamp;

	/**
	 * Listeners told about each generated settings object and about completed redefinitions; they
	 * are only ever added, never removed.
	 */
	private List fDirectiveLoadListeners = new ArrayList(2);
	/**
	 * Null until reloadDirectives receives a non-null set. From then on every load uses this set
	 * instead of asking the optional extensions manager.
	 */
	private HashSet<String> fExtensionPBDs = null;
	/**
	 * Created only when the agent started from premain; loadDirectives checks the same condition
	 * before letting it adjust tracer group builders.
	 */
	private OverheadManagementHelper fOverheadService;
	/**
	 * When set, classes defined by this loader are skipped by filterBootstrap just like bootstrap
	 * classes.
	 */
	private ClassLoader fAgentClassLoader;

	// Make sure ThreadLocalClassHelper is initialized when this class is initialized
	// rather than during a class transformation
	static {
		try {
			// Class.forName with one argument also runs the class's static initializer, so that
			// work happens here and not inside a later transform call.
			Class.forName(ThreadLocalClassHelper.class.getName());
		} catch (ClassNotFoundException e1) {
		}
	}
	
	/**
	 * Order matters: enablement and the directives list are checked before any log or service is
	 * built; the log exists before the settings cache and the loaders that use it; the
	 * deep-instrumentation flag is read before the first load because the builder takes it; the
	 * heartbeat check and bootstrap class loading need the settings from that load.
	 */
	public AutoProbeTransformer(IAgent agent) throws ClassFileTransformerShouldNotRunException 
	{
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
        // Makes the agent's localizer the one that code reaching StringLocalizerHandle gets.
        StringLocalizerHandle.setStringLocalizer(fLocalizer);
		fPersonality = NativePersonality.getNativePersonality();
		fHeartbeat = agent.IAgent_getConfigHeartbeat();
		fVersion = new IntroscopeVersion(fLocalizer);
		fResource = agent.IAgent_getConfigurationResource();
		fProperties = agent.IAgent_getIndexedProperties();
		if(AInstrumentationHelper.isAgentStartedFromPremain())
		{
			fOverheadService = new OverheadManagementHelper(fAgent);
		}
		// The startup message is written even when confirmEnabled then throws because the feature
		// is turned off or the property is absent (default false).
		feedbackStartupMessage();
		confirmEnabled();
		String[] directivesFiles = getDirectivesFiles(fProperties);
		// Static, so it holds the list of the most recently constructed instance; it is null when
		// no directives list is configured, because it is assigned before the null check.
		allDirectivesFileList = directivesFiles;
		// Always the single name "dynamic", made absolute against the configuration resource by
		// parseFileList; the properties argument is not read.
		String[] dynamicDirectivesFiles = getDynamicDirectivesFiles(fProperties);		
		// Built before the null check; its constructor copes with a null list by using an empty
		// set.
		fDirCheckBehavior = new DirectivesCheckHeartbeatBehavior(directivesFiles, fProperties);
		if(directivesFiles == null)
		{
			throw new ClassFileTransformerShouldNotRunException("Null or empty directives file list property in agent profile");
		}
		fSkipUnnamedClasses = shouldSkipUnnamedClasses();
		fUnnamedClassPlaceholder = loadUnnamedClassPlaceholder();
        
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        // Registered before createLog, which reads fLogConfigurationProperty. Sets have no order,
        // so with several values the one kept depends on iteration; an empty or null set gives
        // null.
        cm.add(new StringSetConfigurationProperty(kLogConfigurationPropertyName, null, fFeedback, sModule, agent.IAgent_getStringLocalizer())
        {
            public final void set(Object value)
            {
                Set cv = (Set) value;
                fLogConfigurationProperty = (cv != null && (cv.size() != 0)) ? ((String) cv.iterator().next()) : null;
            }
        });
		fLog = createLog(agent);
        
        // Shares fLog with the compilers; setCompilerSettings and setCompilerSettingsAtStartup
        // invalidate its method-spanning cache on every swap.
        fMethodCompilerSettingsCache = new MethodCompilerSettingsCache(fProperties, fLog);
        
		if(fResource == null)
		{
			fAgentPropFile = null;
		}
		else if (fResource.IResource_isFileResource())
		{
			// The last-modified value is taken now, so a later edit shows up as a newer timestamp
			// in testAndSetDirectivesList.
			fAgentPropFile = new File(fResource.IResource_getLocation());
			fAgentPropFileLastModTime = fAgentPropFile.lastModified();
		}
		else
		{
			fAgentPropFile = null;
		}
		
		if (fAgentPropFile == null)
		{
			if(getFeedback().isDebugEnabled())
			{
				getFeedback().debug("Agent properties not set by a config file.");
			}
		}
		else
		{
			if(getFeedback().isDebugEnabled())
			{
				getFeedback().debug("Agent properties set by config file " + fAgentPropFile.getAbsolutePath());
			}
		}

		// These are static switches on the class model and tracer types, so they are set before
		// any directives load or compilation uses them.
		setupInstrumentationProperties();
		
		// Each service receives this object, which serves both as the dynamic instrumentation
		// transformer and as the filter registered just below.
		setDynamicInstrumentationService(new ADynamicInstrumentationService(fAgent, this, getFeedback()));
		setDynamicDirectivesService(new ADynamicDirectivesService(getAgent(), dynamicDirectivesFiles));
		setCodeIntrospectionService(new ACodeIntrospectionService(this, this, fAgent, getFeedback()));
        addDynamicInstrumentationFilter(this);
		IDirectiveLoader[] loaders = null;
		
		// Outside OSGi the loaders come from agent plugins of type directiveloader; inside OSGi
		// they come from the plugin loader's extension point.
		if(!PlatformCheckUtil.getInstance().isOsgiEnvironment())
		{
			loaders = getLoaderExtensions(agent, directivesFiles);
		}
		else
		{
			loaders = getOSGiLoaderExtensions(agent, directivesFiles);
		}
		
        // The property is registered and read before the startup load so that the builder gets the
        // flag.
        fIntelligentInstrumentationEnabledProperty = new IntelligentInstrumentationEnabledConfigurationProperty(agent);
        agent.IAgent_getConfigurationManager().add(fIntelligentInstrumentationEnabledProperty, true);
        fIntelligentInstrumentationEnabled = fIntelligentInstrumentationEnabledProperty.isEnabled();
        
		// use the loader with the best precedence
		if(loaders != null)
		{
			fLoader = chooseLoader(loaders);
			try
			{
				// The startup variant loads twice and installs settings without validating them
				// against earlier ones; on true the agent's indexed properties are read again.
				if (this.loadDirectivesHelper(fLoader, true))
				{
					fProperties = fAgent.IAgent_getIndexedProperties();
				}            
	        }
	        catch (java.io.FileNotFoundException fnfe)
	        {
	            throw new ClassFileTransformerShouldNotRunException();
	        }
			// Registered after the first load, so the first heartbeat check compares files against
			// the timestamp map that load produced.
			registerDirectivesCheckBehavior();
			// Needs the settings just loaded, since it asks their filter for the premain bootstrap
			// classes; the returned list is not kept here.
			initializeBootstrapClasses(); 
			fClassLoaderVerifier = this;
			//this always starts out as AutoProbeTransformer. If someone registers a 
			//new class loader verifier before premain, this will be overridden.
			fClassLoaderVerifier = this;
	        
	        fLogSkippedClassesProperty = new LogSkippedClassesEnabledConfigurationProperty(agent);
	        cm.add(fLogSkippedClassesProperty, true);	        
	        // Any later change to the property is seen only by the property object, not by
	        // transform.
	        fLogSkippedClasses = fLogSkippedClassesProperty.isEnabled(); // do it once for the lifetime of the agent       
            
            // Both lock helpers are initialized last, after the loader, settings and heartbeat are
            // in place.
            PersistenceFileLockHelper.initialize(fAgent);
		    ParentPersistenceFileLockHelper.initialize(fAgent);
		}
		else
		{
			throw new ClassFileTransformerShouldNotRunException("No valid directives loader extension found");
		}
	}
	
	/**
	 * Defaults when a property is absent: deep inheritance on, constructor policy "Partial", line
	 * numbers kept, source file included in aggregate tracers.
	 */
	private void setupInstrumentationProperties()
	{
		DGClass.setDeepInheritance(fProperties.getBooleanProperty("introscope.autoprobe.deepinheritance.enable", true));        
        DGCode.setConstructorInstrumentationPolicy(fProperties.getTrimmedProperty("introscope.autoprobe.constructor.policy", "Partial"));
        DGCode.setRemoveLineNumbersFlag(fProperties.getBooleanProperty("introscope.autoprobe.removeLineNumbers", false));
        DGAggregateMethodTracer.setIncludeSourceFileFlag(fProperties.getBooleanProperty("introscope.autoprobe.includeSourceFile", true));
	}

	/**
	 * Keeps the first loader with the strictly lowest precedence number. Example: precedences 5,
	 * 2, 2 give the loader at index 1, since the later tie does not replace it. An empty array
	 * gives null.
	 */
	private IDirectiveLoader chooseLoader(IDirectiveLoader[] loaders)
	{
		Assertion.wilyAssert(loaders != null);
		IDirectiveLoader result = null;
		int bestPrecedence = Integer.MAX_VALUE;
		
		for (int i = 0; i < loaders.length; i++)
		{			
			int precedence = loaders[i].getPrecedence();
			if(precedence < bestPrecedence)
			{
				result = loaders[i];
				bestPrecedence = precedence;
			}
		}
		
		
		return result;	
	}

	/**
	 * Returns one loader for test agents and for installations without loader plugins; with
	 * plugins it returns every loader that could be created, or null when none could.
	 */
	private IDirectiveLoader[] getLoaderExtensions(IAgent agent, String[] directivesFiles)
	{
		ExtensionAdministrator ea = agent.IAgent_getExtensionAdministrator();
		//if there are no loader extensions present, we use the FallBackDirectiveLoader
		IPlugin[] plugins = ea.getAgentPluginsByType("directiveloader");
		
		IDirectiveLoader[] result = null;
		
		// Test agents use the class named by the test property when it exists and can be built
		// with the six-argument constructor; a missing property or any failure gives a
		// NullDirectiveLoader instead.
		if (agent.isTestAgent()) //for testing.
		{
			
			String whatClassToUse = null;
			whatClassToUse = agent.IAgent_getIndexedProperties().getProperty("introscope.autoprobe.test.directivesLoaderClass");
			
			if (whatClassToUse == null)
			{
				agent.IAgent_getModuleFeedback().info("No directive loader extensions found, using the default directive loader");
				result = new IDirectiveLoader[1];
				result[0] = new NullDirectiveLoader(agent, agent.IAgent_getStringLocalizer(), 
					fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality);
			}	  
			else
			{
				try
				{
					Class c = Class.forName(whatClassToUse);
					// The parameter list repeats kParameterTypeList, so a test loader needs the
					// same constructor as a plugin loader.
					Constructor cc = c.getConstructor(new Class[] {IAgent .class, IStringLocalizer .class, 
                                                                   IResourceReader .class, String .class, 
																   String[].class, ICompilerPersonality .class});
					Object o = cc.newInstance(new Object[] {agent, agent.IAgent_getStringLocalizer(), 
						fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality});
					result = new IDirectiveLoader[]{((IDirectiveLoader) o)};
				}
				catch (Exception e)
				{
					agent.IAgent_getModuleFeedback().info("Exception when creating specific classloader, using the default directive loader");
					result = new IDirectiveLoader[1];
					result[0] = new NullDirectiveLoader(agent, agent.IAgent_getStringLocalizer(), 
						fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality);
				}
			}   
		}
		else
		{
			if (plugins != null && plugins.length > 0)
			{
				List<IDirectiveLoader> created = new ArrayList<IDirectiveLoader>();
				for (int i = 0; i < plugins.length; i++)
				{
					try
					{
						// Each plugin's loader gets its owning extension's localizer and source,
						// so that loader resolves its own messages and files.
						IStringLocalizer localizer = plugins[i].IPlugin_getOwningExtension().
								IExtension_getStringLocalizer(getLocalizer());
						String source = plugins[i].IPlugin_getOwningExtension().IExtension_getSource();
						Object[] args = new Object[] { agent, localizer, fResource.IResource_getResourceReader(), source, directivesFiles, fPersonality };	
						IDirectiveLoader loader = (IDirectiveLoader)ExtensionUtilities.createEntryPointClass(
								agent.IAgent_getModuleFeedback(), getLocalizer(), plugins[i], IDirectiveLoader.class, kParameterTypeList, args);
						// A plugin whose entry point cannot be created adds nothing; the loop goes
						// on with the next plugin.
						if (loader != null)
							created.add(loader);
					}
					catch (Exception e)
					{
						agent.IAgent_getModuleFeedback().error("Exception creating directive loader");
						agent.IAgent_getModuleFeedback().verbose(e);					
					}
				}
				if (!created.isEmpty())
				{
					// Left null when every plugin failed, which makes the constructor throw
					// ClassFileTransformerShouldNotRunException.
					result = created.toArray(new IDirectiveLoader[0]);
				}
			}
			else
			{
				agent.IAgent_getModuleFeedback().info("No directive loader extensions found, using the default directive loader");
				result = new IDirectiveLoader[1];
				// With no loader plugins at all, the default loader is used with a null source.
				result[0] = new FallbackDirectiveLoader(agent, agent.IAgent_getStringLocalizer(), 
					fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality);
			}
			
		}
			
		return result;	
	}

	private final IVersion getVersion()
	{
		return fVersion;
	}


	
	private final IModuleFeedbackChannel getFeedback()
	{
		return fFeedback;
	}
	
	private final IStringLocalizer getLocalizer()
	{
		return fLocalizer;
	}
	
	private final void feedbackStartupMessage()
	{
		// Combines the localized printable name with the release and build string of fVersion.
		getFeedback().info(getLocalizer().IStringLocalizer_getFormattedLocalizedString("FormattedProductNameAndReleaseAndBuildString", 
                          getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Printable_Name"),
                          getVersion().IVersion_getReleaseAndBuildString(getLocalizer())));
	}

	private String[] getDynamicDirectivesFiles(IndexedProperties properties) {
		String dynamicDirFiles = "dynamic";
		return parseFileList(dynamicDirFiles);
	}
	
	/**
	 * Returns null, after logging an error, when the directives list property is absent or empty;
	 * otherwise the comma-separated names resolved to paths.
	 */
	private String[] getDirectivesFiles(IndexedProperties properties)
	{
		String[] result = null;
		
		String directivesFileList = properties.getTrimmedProperty("introscope.autoprobe.directivesFile");

		if ((directivesFileList == null) || directivesFileList.equals(""))
		{
			getFeedback().error(getLocalizer()
	                .IStringLocalizer_getLocalizedString("Auto_Probe_Directives_Files_Not_Specified_Error"));
		}
		else
		{
	    	result = parseFileList(directivesFileList);
		}
		
		return result;
		
	}
	
	private final void confirmEnabled() throws ClassFileTransformerShouldNotRunException
	{
	    // The property defaults to false, so the transformer runs only when it is set to true.
	    boolean isEnabled = fProperties.getBooleanProperty("introscope.autoprobe.enable", false);
	    if (!isEnabled)
		{
		    // disabled due to property in profile
		    getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Disabled_By_User_Error", "introscope.autoprobe.enable"));
		    throw new ClassFileTransformerShouldNotRunException();
		}

	}
	
	/**
	 * Returns the opposite of the process-unnamed-classes property, which defaults to false, so
	 * unnamed classes are skipped unless it is turned on.
	 */
	private final boolean shouldSkipUnnamedClasses() 
	{
		if (fProperties.getBooleanProperty("introscope.autoprobe.processUnnamedClasses", false))
		{
			getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Process_Unnamed_Classes"));
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private final String loadUnnamedClassPlaceholder()
	{
		return getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Unnamed_Class_Placeholder");
	}
    
	/**
	 * Asks every transformation of the current settings whether it would change the class and
	 * stops at the first yes; no transformations means false.
	 */
	public boolean hasTransformationMutations(IModeledClass fTargetClass) {
		Iterator transformations = fCompilerSettings.getTransformationsIterator();
		while(transformations.hasNext()) {
			ITransformation transform = (ITransformation) transformations.next();
			if (transform.willMutate(fCompilerSettings, fTargetClass))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns null in validate mode; NullCompilerLog when no log file is named, when the logging
	 * property holds "null", or when creating the file fails; otherwise a CompilerLogCollection
	 * around a queued DGCompilerLog.
	 */
	@SuppressWarnings("unused")
	private final ICompilerLog createLog(IAgent agent)
	{
		if(AInstrumentationHelper.isValidate())
		{
			return null;
		}
		String logFileName = getLogFileName();
		
		if (logFileName == null)
		{
			return NullCompilerLog.getInstance();
		}
		else
		{	
			String logFileLocation = null;
			try
			{
				IResourceWriter writer = fResource.IResource_getResourceWriter();
				boolean enableLogFileAutoNaming = agent.IAgent_isLogFileAutoNamingEnabled();
                String baseLogFileName = logFileName;
                // Resolved before any timestamp is added, so DGCompilerLog gets both the plain
                // location and the possibly stamped one.
                baseLogFileName = writer.IResourceWriter_getResourceLocation(baseLogFileName);
                logFileLocation = writer.IResourceWriter_getResourceLocation(logFileName);

                // check if auto naming is enabled
                if (enableLogFileAutoNaming && logFileLocation != null)
                {
					try
					{
                        logFileLocation = LogFileUtilities.appendUniqueTimestampToLogFileName(logFileLocation);
					}
					catch (IOException ioe)
					{
						getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Log_File_Unable_To_Append_Unique_Timestamp_To_Log_File",
																										ioe.getMessage(), logFileLocation));
					}
                }

				// A relative log location is resolved against the configuration resource, so a
				// bare file name ends up next to that resource.
				IResource logResource = FileBasedResource.getRelativeResourceIfNotAbsolute(logFileLocation, fResource);
                
                // Makes sure the directory of the log file exists before the output stream is
                // opened.
                LogFileUtilities.ensureLogFilePath(logResource.IResource_getLocation(), fFeedback);
    
				OutputStream resource = writer.IResourceWriter_getResource(logResource.IResource_getLocation());

				DGCompilerLog synchLog = new DGCompilerLog(logFileLocation,baseLogFileName, resource, 
					logResource.IResource_getLocation(), getLocalizer().IStringLocalizer_getLocalizedString("Introscope_AutoProbe_Long_Name"), getLocalizer(), getFeedback());
				// The file log is wrapped with the agent's shared async queue, and the header is
				// written through that wrapper.
				ICompilerLog asynchLog = new AsynchCompilerLogWrapper(synchLog, agent.IAgent_getSharedAsyncQueue());
				asynchLog.ICompilerLog_logHeader(getLocalizer().IStringLocalizer_getLocalizedString("Long_Copyright"),
				getVersion().IVersion_getReleaseAndBuildString(getLocalizer()), DGVersion.getVersionString());
				if (enableLogFileAutoNaming)
				{
					// Registers the file log as a name-change and negotiated-name listener, but
					// only once a connected server is seen; execute returns true only after both
					// listeners are added.
					new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Check Connection for setup AutoProbe log negotiated name listener")
					{
						protected boolean execute()
						{
						    IsengardServerConnectionManager m = fAgent.IAgent_getIsengardServerConnection();
						    
						    if ((m != null) && m.getConnectedServer() != null && m.getConnectedServer().isConnected())
						    {
						        fAgent.IAgent_addNameChangeListener(synchLog);
						        fAgent.IAgent_addNegotiatedNameChangeListener(synchLog);
						        return true;
						    }
						    else
						    {
						        return false;
						    }
						}
					};
				}
				
				getFeedback().info(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Log_File_Opened",
						logFileLocation));   
				    
				// Wrapped in a collection so that addCompilerLog can attach more logs to fLog
				// later.
				CompilerLogCollection finalLog = new CompilerLogCollection(asynchLog);
				
				// The file is already open and has its header when the "null" setting selects
				// NullCompilerLog.
				if (fLogConfigurationProperty != null && fLogConfigurationProperty.equals("null"))
				{
					return NullCompilerLog.getInstance();
				}
				else
				{
					return finalLog;
				}
			}	
			catch (ALocalizableException ale)
			{
				// Messages name the resolved location when it is known and otherwise the
				// configured file name.
				String location = (logFileLocation == null) ? logFileName : logFileLocation;
				String message = ale.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
				getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"Auto_Probe_Log_Creation_Failure_Reason_Attached", location, message));
			}
			catch (Throwable t)
			{
				String location = (logFileLocation == null) ? logFileName : logFileLocation;
				getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"Auto_Probe_Log_Creation_Failure_Reason_Attached", location, t.getMessage()));				
                if (getFeedback().isDebugEnabled())
                    getFeedback().debug(t);
			}
			return NullCompilerLog.getInstance();
		}
			
	}

	/**
	 * A missing or empty log file property only gives a warning; createLog then returns
	 * NullCompilerLog.
	 */
	private String getLogFileName()
	{
		String logFileName = fProperties.getTrimmedProperty("introscope.autoprobe.logfile");

		if ((logFileName == null) || logFileName.equals(""))
		{
			getFeedback().warn(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Log_File_Not_Specified_Error"));
			return null;
		}
		else
		{
			return logFileName;
		}
	}

	/**
	 * Entry point for every reload after startup: the heartbeat, the redefinition methods and
	 * reloadDirectives.
	 */
	private final synchronized boolean loadDirectives(IDirectiveLoader loader) throws ClassFileTransformerShouldNotRunException, FileNotFoundException
	{
		return this.loadDirectivesHelper(loader, false);		
	}

	/**
	 * Returns true when settings were installed. At startup any exception is logged and false
	 * returned; if pass two fails, the settings of pass one stay installed. After startup a
	 * rejected settings object is reported as ClassFileTransformerShouldNotRunException.
	 */
	private final synchronized boolean loadDirectivesHelper(IDirectiveLoader loader, boolean isStartingup) throws ClassFileTransformerShouldNotRunException, FileNotFoundException
	{        
		boolean result = false;

		if (isStartingup) 
		{
			// At startup the directives are initialized in 2 passes
			// Pass 1: load the settings without the extension pbds.
			// Pass 2: load the extensions pbds and re-initialize the directives
			// with the new pbds
		
			try {
				// Pass one leaves out extension directives; pass two repeats the load with them,
				// and its settings replace those of pass one.
				DGCompilerSettings newSettings = loadDirectives(loader, false, fLog, false);
				this.setCompilerSettingsAtStartup(newSettings);
		
				newSettings = loadDirectives(loader, false, fLog, true);
				if (this.setCompilerSettingsAtStartup(newSettings)) 
				{
					result = true;
				}
				else
				{
					getFeedback().error("Failed to load extensions bundles PBDs");
				}
			}
			catch (Exception e)
			{
				getFeedback().error("Failed to load extensions bundles PBDs");
			}
		}
		else
		{
			DGCompilerSettings newSettings = loadDirectives(loader, false, fLog, true);
			if(setCompilerSettings(newSettings))
			{
				result = true;
			}
			else
			{
				throw new ClassFileTransformerShouldNotRunException();
			}
		}

		// if manager is present, then check dynamic directives
		if(result && fInstrumentationManager != null)
		{
			// Runs only after a successful load and only once setInstrumentation has supplied a
			// manager.
			fInstrumentationManager.checkDirectivesNow();
		}
		
		return result;		
	}

	/**
	 * Returns null for a null loader. Sources are added in this order: the loader's files, the
	 * required internal file, dynamic directives unless onlyStatic, then extension directives.
	 * FileNotFoundException is rethrown as is; every other failure is logged and turned into
	 * ClassFileTransformerShouldNotRunException.
	 */
	private final synchronized DGCompilerSettings loadDirectives(IDirectiveLoader loader, boolean onlyStatic, ICompilerLog log, boolean includeExtensions) 
			throws ClassFileTransformerShouldNotRunException, FileNotFoundException
	{
		DGCompilerSettings newSettings = null;

		if(loader != null)
		{
			try
			{
				// Fetched before the loader runs, so a missing required file stops the load before
				// any user directives are read.
				DirectivesFile requiredDirectives = getRequiredDirectivesFile();
				DirectivesFileList directives = new DirectivesFileList(getFeedback(), log, getLocalizer(), fPersonality);		
				loader.loadDirectives(directives);
				directives.add(requiredDirectives);
				if(!onlyStatic)
				{
					try
					{
						// Only DirectivesException from the dynamic directives is reduced to a
						// warning; their other localizable or IO failures reach the outer
						// handlers.
						addDynamicDirectives(directives);										
					}	
					catch (DirectivesException e)
					{
						// display warning if addDynamicDirectives throws DirectivesException only.
						getFeedback().warn("Cannot load permanent dynamic instrumentation");				
					}
				}
	
				//This step is just to load directive files for extensions
				//The other directive files are loaded by the loader
				if(includeExtensions)
				{
					loadExtensionDirectives(directives);
				}
	
				CompilerSettingsBuilder builder = new CompilerSettingsBuilder(getFeedback(), log, getLocalizer(), fPersonality);
				builder.setAutoProbeConfig(this);
				builder.setAgent(fAgent);
				directives.applyToSettings(builder, log);
	
				// Rebuilt on every load through this method, even for getStaticGroups, so the
				// heartbeat compares against the most recent load of any kind.
				generateFileToLastModTimeMap(directives);
				builder.setInstrumentationInfo(getVersion().IVersion_getReleaseAndBuildString(getLocalizer()));
				builder.setIntelligentInstrumentationEnabled(fIntelligentInstrumentationEnabled);
				
				if(fOverheadService != null && AInstrumentationHelper.isAgentStartedFromPremain())
				{
					// Lets the overhead helper adjust tracer group builders before settings are
					// generated; skipped unless started from premain.
					fOverheadService.updateTracerGroupBuilders(builder);						
				}			
				
				newSettings = builder.generateSettings(log);
				// Listeners are notified here, before the caller installs the new settings, and
				// also for loads whose settings are never installed.
				currentLoadTimeStamp = new Date().getTime();
				disableSocketTracingForJDK9Up(newSettings);	
				notifyDirectiveLoadComplete (newSettings);
			}
			catch (InvalidResourceException ire) {
				String message = ire.ILocalizableException_getLocalizableMessage()
					.ILocalizableMessage_getLocalizedMessage(getLocalizer());
				getFeedback()
	                .error(getLocalizer()
	                        .IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Directives_Files_Loading_Error", message));
	            throw new ClassFileTransformerShouldNotRunException();
			}	
			catch (java.io.FileNotFoundException fnf)
			{
				getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Directives_Files_Loading_Error",
											 fnf.getMessage()));
				getFeedback().debug(fnf);
				
				throw fnf;
			}
			catch (java.io.IOException ioe)
			{
				getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Directives_Files_Loading_Error",
																								 ioe.getMessage()));
				throw new ClassFileTransformerShouldNotRunException();
			}
			catch (DGParserException dgpe)
			{
				String message = dgpe.ILocalizableException_getLocalizableMessage()
						.ILocalizableMessage_getLocalizedMessage(getLocalizer());
				// The numeric prefix in the compiler log shows which handler logged the entry: 1
				// for parser errors, 2 for directives errors, 3 for validation and other
				// localizable errors.
				log.ICompilerLog_logInvalidSettings("1 " + message);
				getFeedback().error(getLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message));
				throw new ClassFileTransformerShouldNotRunException();
			}
			catch (DirectivesException de)
			{
				String message = de.ILocalizableException_getLocalizableMessage()
						.ILocalizableMessage_getLocalizedMessage(getLocalizer());
				log.ICompilerLog_logInvalidSettings("2 " + message);
				String msg = getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message);
				getFeedback().error(msg);
				getFeedback().debug(msg, de);
				throw new ClassFileTransformerShouldNotRunException();
			}
			catch (ValidationException ve)
			{
				String message = ve.ILocalizableException_getLocalizableMessage()
						.ILocalizableMessage_getLocalizedMessage(getLocalizer());
				log.ICompilerLog_logInvalidSettings("3 " + message);
				getFeedback().error(getLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message));
				throw new ClassFileTransformerShouldNotRunException();
			}
			catch (ALocalizableException e)
			{
				String message = e.ILocalizableException_getLocalizableMessage()
						.ILocalizableMessage_getLocalizedMessage(getLocalizer());
				log.ICompilerLog_logInvalidSettings("3 " + message);
				getFeedback().error(getLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message));
				throw new ClassFileTransformerShouldNotRunException();
			}
		}
		return newSettings;
	}

	/**
	 * Reads the major version as the text before the first dot. "11.0.3" gives 11 and "1.8.0_292"
	 * gives 1, which leaves socket tracing alone; a first part that is not a number throws, and
	 * the catch turns that into a warning.
	 */
	private void disableSocketTracingForJDK9Up(DGCompilerSettings compilerSettings) 
	{
		try {
			String javaVersion = System.getProperty("java.version"); // 11.0.3 OR 9.0.4
			String[] version = javaVersion.split("\\.");
			if (Integer.parseInt(version[0]) >=9) {
				/*
				 * On Java 9 and later, socket tracing is disabled unless dynamic socket class
				 * modification or the socket patch module is enabled.
				 */
				if(!SocketCFT.isDynamicSocketClassModificationEnabled()) { 
					boolean patchAgentSocketConfigured = APlaceHolderResolver.getInstance().isSocketPatchModuleOn();
					if(!patchAgentSocketConfigured) {
						disableTracGroup(compilerSettings, "SocketTracing");
					}
				}
			}
		}
		catch(Exception e) {
			getFeedback().warn(new StringBuilder().append("disableSocketTracingForJDK9Up failed.").append(e).toString());
		}
	}	
	
	/**
	 * Every failure, including a null settings object, a blank name or a missing group, becomes a
	 * warning instead of an exception.
	 */
	private void disableTracGroup(DGCompilerSettings compilerSettings, String groupName){
		try {
			if(compilerSettings == null) {
				throw new Exception("compilerSettings null");
			}
			if (groupName == null || groupName.trim().length() == 0) {
				throw new Exception("groupName invalid");
			}
			TracerGroup tracingTG = compilerSettings.getTracerGroup(groupName);
			if(tracingTG == null) {
				throw new Exception("TracerGroup not found");
			}
			tracingTG.setEnabled(false);
			getFeedback().debug(new StringBuilder().append("Disabled Trace Group: ").append(groupName).toString());
		}
		catch(Exception e) {
			getFeedback().warn(new StringBuilder().append("Disabling Tracegroup ").append(groupName).append(" failed:").append(e).toString());
		}
	}
	
	/**
	 * Uses fExtensionPBDs when reloadDirectives provided them, and otherwise asks the optional
	 * extensions manager; with no manager nothing is added.
	 */
	@SuppressWarnings("unchecked")
	private void loadExtensionDirectives(DirectivesFileList directives) throws 
		DGParserException, DirectivesException, IOException
	{
		OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
		
		if (oem == null)
			return;
	
		Set<String> extensions;
		// Use the extension PBDs provided by reloadDirectives if present,
		// otherwise calculate them
		if (fExtensionPBDs == null)
		{
			extensions = oem.calculateExtensionPBDsDuringLoad();
		}
		else
		{   		
	        extensions = fExtensionPBDs;
		}
		
		ExtendedFile extFolder = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionDirectory();
		String extFolderPath = null;
		
		if (extFolder != null )
		{
			extFolderPath = extFolder.getAbsolutePath();
		}
		// Each extension's directives folder is path + "/" + name + "/directives". When the
		// extension folder is null, StringBuilder appends the text "null", giving a path such as
		// "null/ext/directives".
		for (String ext : extensions)
		{
			try
			{
				StringBuilder extBuf = new StringBuilder();
				extBuf.append(extFolderPath);
				extBuf.append("/");
				extBuf.append(ext);
				extBuf.append("/");
				extBuf.append("directives");
				
				directives.add(extBuf.toString());
			}
			catch (DirectivesDirectoryException e)
			{
			}
			catch (java.io.FileNotFoundException fnf)
			{
				oem.addExtensionWithError(ext, fnf);
			}
			catch (DGParserException e)
			{
				oem.addExtensionWithError(ext, e);
			}
			catch (DirectivesException e) 
			{
				oem.addExtensionWithError(ext, e);
			}
			catch (IOException e) 
			{
				oem.addExtensionWithError(ext, e);
			}
		}
	}

	/**
	 * The service adds dynamic directive locations to the given list through the callback; an
	 * error in the returned result is logged, not thrown.
	 */
	private void addDynamicDirectives(final DirectivesFileList directives) throws ALocalizableException, IOException
	{
		if(fDynamicDirectivesService != null)
		{
			DynamicInstrumentationResult dynResult = fDynamicDirectivesService.addDynamicDirectiveCollection(
			        getDynamicInstrumentationService(),
			        fPersonality.getClassSchemaPolicy(),
	            	new IDynamicDirectivesServiceCallback()
	            	{
                		public void addToCollection(String directiveLocationOrFile) throws ALocalizableException, IOException
                		{
                			directives.add(directiveLocationOrFile);										
                		}
	
                		public Collection getCollection()
                		{
                			return directives;
                		}
	            	}, fFeedback);
			
			if(dynResult.isError())
			{
				getFeedback().error(dynResult.getException().getLocalizedMessage());
			}
		}
	}

	/**
	 * Builds a separate list that holds only the dynamic directives and passes each exportable
	 * directive to the callback; the static directives are not part of it.
	 */
	private void exportDynamicDirectiveFiles(IExportDirectiveCallback callback)
			throws ALocalizableException, IOException, ValidationException {
		DirectivesFileList directivesList = new DirectivesFileList(
				getFeedback(), fLog, getLocalizer(), fPersonality);
		addDynamicDirectives(directivesList);
		DirectivesFile[] file = (DirectivesFile[]) directivesList.toArray(new DirectivesFile[0]);

		for (int i = 0; i < file.length; i++) {
			Iterator directives = file[i].getDirectives();
			while (directives.hasNext()) {
				IDirective directive = (IDirective) directives.next();
				if (directive instanceof IExportableDirective) {
					((IExportableDirective) directive)
							.IExportableDirective_export(callback);
				}
			}
		}
	}
	
	/**
	 * Throws ClassFileTransformerShouldNotRunException after logging an error when the internal
	 * required directives cannot be found.
	 */
	private DirectivesFile getRequiredDirectivesFile() throws DGParserException, IOException, ClassFileTransformerShouldNotRunException
	{
		DirectivesFile requiredDirectives = InternalDirectivesLoader.loadRequiredDirectives(fPersonality);
		
		if (requiredDirectives == null)
		{
			getFeedback().error(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Required_Directives_File_Does_Not_Exist_Error"));
			throw new ClassFileTransformerShouldNotRunException();
		}
		
		return requiredDirectives;
	}	

	/**
	 * Files from this load get their lastModified, or -1 when missing. Folders named by fLoader
	 * are added only when they exist as directories, so the timestamp check ignores folders that
	 * are absent at load time.
	 */
	private void generateFileToLastModTimeMap(DirectivesFileList directives) {
		String[] directiveFileNameList = getFileNames(directives);
        fFileToLastModTimeMap = new ConcurrentHashMap<File, Long>(
                kDirectiveFilesMapInitialCapacity, 0.75f, 4);
        for (int i = 0; i < directiveFileNameList.length; i++) {
            File f = new File(directiveFileNameList[i]);

            if (f.exists()) {
                long ts = f.lastModified();
                if (fFeedback.isDebugEnabled())
                    fFeedback.debug("Put File::Timestamp into map: " + f
                            + "::" + ts);

                fFileToLastModTimeMap.put(f, ts);
            } else {
                fFileToLastModTimeMap.put(f, -1L);
            }
        }

        // The folders come from fLoader, not from the loader passed to loadDirectives.
        String[] directiveFolderNameList = fLoader.getDirectiveFiles();
		
        for (int i = 0; i < directiveFolderNameList.length; i++)
        {
            File f = new File(directiveFolderNameList[i]);
            
            if (f.exists() && f.isDirectory())
            {
                long ts = f.lastModified();
                if (fFeedback.isDebugEnabled())
                    fFeedback.debug("Put Folder::Timestamp into map: " + f + "::" + ts);
                
                fFileToLastModTimeMap.put(f, ts);
            }
        }
         
	}
	
	/**
	 * Flattens list files into their own location plus every file they name; the HashSet removes
	 * duplicates, so the order of the result is not defined.
	 */
	private String[] getFileNames(DirectivesFileList directivesFileList)
	{
		Set h = new HashSet();
		
		for (Iterator iterator = directivesFileList.iterator(); iterator.hasNext();)
		{
			Object o = iterator.next();
			if (o instanceof DirectivesListFile)
			{
				DirectivesListFile dlf = (DirectivesListFile)o;
				String name = dlf.getLocation();
				String directiveFileListName = name;
				h.add(name);
				if (fFeedback.isDebugEnabled())
				{
					fFeedback.debug("load directives: found directives list file = " + name);
				}
				
				for (Iterator iterator2 = dlf.getDirectiveFiles(); iterator2.hasNext();)
				{
					DirectivesFile curFile = (DirectivesFile)iterator2.next();
					name = curFile.getName();
					h.add(name);
					
					if (fFeedback.isDebugEnabled())
					{
						fFeedback.debug("load directives: found directives file = " + name + " specified in directives list file " + directiveFileListName);
					}
				}
			}
			else if (o instanceof DirectivesFile)
			{
				DirectivesFile curFile = (DirectivesFile)o;
				String name = curFile.getName();
				h.add(name);

				if (fFeedback.isDebugEnabled())
				{
					fFeedback.debug("load directives: found directives file = " + name);
				}
			}
			else
			{
				if (fFeedback.isDebugEnabled())
				{
					fFeedback.debug("load directives: found unexpected directives element = " + o);
				}
			}
		}
		
		String[] names = (String[])h.toArray(new String[] {});	
		
		return names;					
	}
	
	/**
	 * StringTokenizer drops empty tokens, so "a,,b" yields two names, but " , b" yields "" and "b"
	 * because trimming happens after splitting; the names are then made absolute in place.
	 */
	private final String[] parseFileList(String list)
	{
		List files = new ArrayList();
		
		StringTokenizer tokenizer = new StringTokenizer(list, kListSeparator);
		
		while (tokenizer.hasMoreTokens())
		{
			String name = tokenizer.nextToken();
			name = name.trim();
			files.add(name);
		}
		
		String[] result = new String[files.size()];
		
		files.toArray(result);

		makePaths(result, fResource);
		
		return result;
	}
	
	/**
	 * Changes the array in place. Nothing changes unless the resource is file based, and absolute
	 * paths are kept as they are.
	 */
	private void makePaths(String[] relativePaths, IResource resource)
	{
		if (resource.IResource_isFileResource())
		{
			for (int i = 0; i < relativePaths.length; i++)
			{
				File pathFile = new File(relativePaths[i]);
			
				if (!pathFile.isAbsolute()) //relative path
				{
					IResource newResource = FileBasedResource.getRelativeResource(relativePaths[i], resource);
					String newPath = newResource.IResource_getLocation();
					relativePaths[i] = newPath;
				}
			}
		}
	}

	/**
	 * Records the file's current lastModified before reading it. Any IO or runtime failure is
	 * logged and rethrown as IllegalStateException, as is a null resource.
	 */
	private IndexedProperties loadProfilePropertiesFromPropertyFile() throws IllegalStateException
	{
		if (fResource != null)
		{
			IndexedProperties candidateProperties = null;

			try
			{
				candidateProperties = new IndexedProperties();
				fAgentPropFileLastModTime = fAgentPropFile.lastModified();
				candidateProperties.load(fResource.IResource_getContents());
				return candidateProperties;
			}
			catch (IOException ioe)
			{
				getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Agent_Profile_Loading_Error",
						ioe.toString()));
				getFeedback().verbose(ioe);
				throw new IllegalStateException(ioe.getMessage());
			}
			catch (RuntimeException re)
			{
				getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Agent_Profile_Loading_Error",
						re.toString()));
				getFeedback().verbose(re);
				throw new IllegalStateException(re.getMessage());
			}

		}
		else
		{
			throw new IllegalStateException("there is no Agent property file to load from");
		}
	}

    /**
     * The thread-local class and redefinition helper are set first, for code that runs during
     * compilation. Checks run in order: bootstrap or agent loader, null name, settings filter.
     * Every skip, and every compile failure, returns null.
     */
    public final byte[] transform(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined,
            						   ProtectionDomain protectionDomain, byte[] classBytes) throws IllegalClassFormatException 
	{
        ThreadLocalClassHelper.setInstrumentedClass(classBeingRedefined, loader);
        ThreadLocalClassHelper.setInstrumentationHelper(getClassRedefinitionDelegate());
		byte[] result = null;
        
		if (filterBootstrap(classLoaderIsAvailable, loader, className)) {
			if (fLogSkippedClasses) {
                fLog.ICompilerLog_logSkippedBootstrapClass(className);
            }
			return null;
		}
        
		// Unnamed classes never reach the settings filter; when not skipped they are compiled
		// under the placeholder name.
		if (className == null) {
			if (filterUnnamedClasses(className)) {
				return null;
			}
			className = fUnnamedClassPlaceholder;
		}
		else
		{
			if (filterCompilerSettingFilter(className)) {
				if (fLogSkippedClasses) {
					fLog.ICompilerLog_logSkippedClass(className);
				}
				return null;
			}
		}
        fLog.ICompilerLog_logClassTraced(className);
		// A new compiler is built per class from the settings read at this point, so a reload
		// while compiling does not affect this class.
		IClassCompiler compiler = fPersonality.newClassCompiler(getCompilerSettings(), fLog);
		result = transform(className, classBytes, compiler);

	    // unset the thread-local
	    ThreadLocalClassHelper.unsetInstrumentedClass();

		return result;
	}

	/**
	 * Returns true when the current settings skip the class, logging the skip when
	 * dynamic-instrumentation logging is on.
	 */
	private boolean filterCompilerSettingFilter(String className) {
		if (getCompilerSettings().getFilter().shouldSkip(className))
		{
			if (fLog.ICompilerLog_isLogDynamicInstrEnabled())
			{
				 fLog.ICompilerLog_logSkippedClass(className);
			}
			return true;
		}
		return false;
	}

	private boolean filterUnnamedClasses(String className)
	{
		if (fSkipUnnamedClasses) {
			if (fLog.ICompilerLog_isLogDynamicInstrEnabled()) {
				CompilerLogDetails.logImmediately(this.fLog, "<Empty class name>",
						null, "Skipping class with null name",
						524488);
			}
			return true;
		}
		return false;
	}

	public void setAgentClassLoader(ClassLoader agentClassLoader)
	{
		this.fAgentClassLoader = agentClassLoader;
	}
	
	/**
	 * Example: with classLoaderIsAvailable false, even a null loader passes this check. Otherwise
	 * a null loader, or the agent's own loader once set, marks the class to be skipped.
	 */
	private boolean filterBootstrap(boolean classLoaderIsAvailable, ClassLoader loader, String className) {
		if ( classLoaderIsAvailable &&
				(loader == null || (fAgentClassLoader != null && fAgentClassLoader==loader))) { 
			// skip classes of the bootstrap class loader and of the agent class loader;
			// loader == null also covers the case where fAgentClassLoader is not set yet
			if (fLog.ICompilerLog_isLogDynamicInstrEnabled()) {
				CompilerLogDetails.logImmediately(this.fLog, className, null, 
						"Skipping bootstrap class", 524488);
			}

			return true;
		}
		return false;
	}

	/**
	 * Every failure is logged to the compiler log and the feedback channel, the input bytes are
	 * dumped when a dump path is set, and null is returned. Only ThreadDeath is rethrown.
	 */
	public final byte[] transform(String className, byte[] classBytes, IClassCompiler compiler)
	{
		byte[] result = null;

		try
		{
			result = compiler.compileOneClass(className, classBytes);
		}
		catch (DGClassLoadingException dgcle)
		{
			logException(className, dgcle);
			String message = dgcle.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
			getFeedback().debug(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Exception_While_Instrumenting_Error", className,
								message));
			dumpClassFile(className, classBytes);
		}
		catch (DGClassException dgce)
		{
			logException(className, dgce);
			String message = dgce.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
			getFeedback().debug(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Exception_While_Instrumenting_Error", className,
					message));
			dumpClassFile(className, classBytes);
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			logException(className, t);
			getFeedback().debug(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Exception_While_Instrumenting_Error",
								className, t.getMessage()));
			getFeedback().debug(t);
			dumpClassFile(className, classBytes);
		}
		return result;
	}
	
	/**
	 * To help debugging, dump the class file out
	 * @param className
	 * @param classBytes
	 */
	public void dumpClassFile(String className, byte[] classBytes)
	{
		String pathPrefix = System.getProperty("introscope.agent.instrumentation.debugdump.path");
		if (pathPrefix != null) {
			File debugFile = new File(pathPrefix + className.replace('/', '.') + "." + System.currentTimeMillis() + "before.class");
			try {
				FileOutputStream stream = new FileOutputStream(debugFile);
				stream.write(classBytes);
				stream.close();
			} catch (FileNotFoundException e) {
				// just ignore (debug file)
			} catch (IOException e) {
				// just ignore (debug file)
			}
		}
	}
	
	

    /**
     * A method is skipped when any one of the class, method or class-and-method filters says so. A
     * new method compiler is built per call, but fMethodCompilerSettingsCache is shared by all of
     * them.
     */
    public byte[] transform(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback)
    throws IllegalClassFormatException
    {
    	byte[] result = null;
        //see if we should skip processing this method here and now
        if (getCompilerSettings().getFilter().shouldSkip(modeledClass) || getCompilerSettings().getFilter().shouldSkip(modeledMethod) || getCompilerSettings().getFilter().shouldSkip(modeledClass, modeledMethod))
        {
            fLog.ICompilerLog_logSkippedMethod(modeledClass.getClassName(), 
                    modeledMethod.getMethodName());
        	return null;
        }

		IMethodCompiler compiler = fPersonality.newMethodCompiler(getCompilerSettings(), fLog, getFeedback(), getLocalizer(), contextCallback);
	    result = compiler.compileOneMethod(modeledClass, modeledMethod, fMethodCompilerSettingsCache, methodBytes);
		return result;
	}

    private final void logException(String className, Throwable t)
    {
	    	fLog.ICompilerLog_logException(className, t);
    }

    /**
     * Keeps its own copy of the directives list, as a set for comparing and an array for the
     * loader, plus its own properties field, which shadows the outer fProperties.
     */
    private final class DirectivesCheckHeartbeatBehavior implements ITimestampedRunnable
	{   
		private Set fDirectivesFiles;
		private String[] fDirectivesFilesArray;
		private IndexedProperties fProperties;    
		private static final int kOK = 0;
		private static final int kChanged = 1;
		private static final int kInvalid = 2;
		
		DirectivesCheckHeartbeatBehavior(String[] directivesFiles, IndexedProperties properties)
		{
			fDirectivesFilesArray = directivesFiles;
			if (fDirectivesFilesArray != null)
			{
				fDirectivesFiles = new HashSet(Arrays.asList(fDirectivesFilesArray));
			}
			else
			{
				fDirectivesFiles = new HashSet(); //empty
			}
			
			fProperties = properties;
		}
		
		//called by the heartbeat
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			int testState = kOK;
			//check the list and contents of the list, if either of these change, 
			//reload and set autoprobe configuration
			testState = testAndSetDirectivesList();
			if (testState == kOK)
			{
				if (testAndSetDirectivesTimestamps())
				{
					reloadDirectives();
				}
			}
			else if (testState == kChanged)
			{
				fLoader.updateDirectiveFiles(fDirectivesFilesArray);
				reloadDirectives();
			}
		}
		
		/**
		 * Both failures have already been logged by the load, and fCompilerSettings is only
		 * replaced on success, so the previous settings stay in force.
		 */
		private void reloadDirectives()
		{
			try
			{
				loadDirectives(fLoader);
			}
			catch (java.io.FileNotFoundException fnf)
			{
			}
			catch (ClassFileTransformerShouldNotRunException cftsnre)
			{
			}
		}
		
		/**
		 * Stops at the first change and does not update the map; a successful reload replaces it.
		 * Example: stored 1000 and current 1500 triggers a reload, as does a file stored as -1
		 * that now exists, or a stored file that has disappeared.
		 */
		private boolean testAndSetDirectivesTimestamps()
		{
			boolean result = false;
			
            try
            {
    			for (Iterator it = fFileToLastModTimeMap.keySet().iterator(); it.hasNext() && (!result);)
    			{
    			    File f = (File) it.next();

                    if (f.exists())
    				{
                        long curTS = f.lastModified();
    					long compTS = 0L;

                        try
                        {
                            // The volatile field is read again here; if a reload has swapped in a
                            // new map since the iterator was made, the file may be missing, the
                            // lookup fails and compTS stays 0, which counts as modified whenever
                            // the file has a timestamp.
                            compTS = fFileToLastModTimeMap.get(f).longValue();
                        }
                        catch(NullPointerException e)
                        {
                            fFeedback.debug(sModule, "Skipped SetDirectivesTimestamps for " + f);
                        }
    					
    					// A current timestamp of 0 never counts as unchanged, so such a file
    					// always triggers a reload.
    					if ((curTS != 0L) && (compTS >= curTS))
    	                	continue;
    					
    					if (f.isFile())
                            {
    			            if (fFeedback.isDebugEnabled(sModule))
    			                fFeedback.debug(sModule, "Reloading directives because file " + f + " has been modified.");						
    	                }
    	                else
                            {
    			            if (fFeedback.isDebugEnabled(sModule))
    			                fFeedback.debug(sModule, "Reloading directives because folder " + f + " has been modified.");
    	                }
    			
    	                result = true;
                    }
    	            else
    	            {
                        Long compTS = fFileToLastModTimeMap.get(f);
                        
                        // -1 means the file was already missing at load time, so its continued
                        // absence is no change.
                        if ((compTS != null) && (compTS.longValue() == -1))
                        {
                            continue;
                        }
                        
                        if (f.isFile())
                            {
    			            if (fFeedback.isDebugEnabled(sModule))
                            fFeedback.debug(sModule, "Reloading directives because file " + f + " has been removed.");						
    	                }
    	                else
                            {
                            if (fFeedback.isDebugEnabled(sModule))
        			                fFeedback.debug(sModule, "Reloading directives because folder " + f + " has been removed.");
    	                }
    			
    	                result = true;
    	            }	
    			}
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
    	    		getFeedback().error("An exception occurred checking directives files");
				getFeedback().debug(t);
    	    }
			
			return result;
		}
		
		/**
		 * Changes only when the properties file's lastModified has moved forward. The lists are
		 * compared as sets, so "a,b" becoming "b,a" stays kOK and only the timestamp check
		 * follows.
		 */
		private int testAndSetDirectivesList()
		{
			int result = kOK;
			
			//the agent property file is null when the properties were not set by a config file
			if (fAgentPropFile != null) 
			{
				//has it aged?
				if (fAgentPropFileLastModTime < fAgentPropFile.lastModified())
				{
					if (getFeedback().isDebugEnabled())
					{
						getFeedback().debug("AutoProbeTransformer: noticed change to agent property file");
					}		
					fAgentPropFileLastModTime = fAgentPropFile.lastModified();
					//same as when we load the first time
					fProperties = loadProfilePropertiesFromPropertyFile();
					
					String[] directivesFiles = getDirectivesFiles(fProperties);
					if(directivesFiles != null)
					{
						//the property list could be set differently even though it has the same value, do the compare with sets
						//ageing the properties file would have just caused an unnecessary reload
						Set directivesFilesSet = new HashSet(Arrays.asList(directivesFiles));
						if (!directivesFilesSet.equals(fDirectivesFiles))
						{
							result = kChanged;
							if (getFeedback().isDebugEnabled())
							{
								getFeedback().debug("AutoProbeTransformer: noticed change to list of directive files.");
								getFeedback().debug("AutoProbeTransformer: Old list: " + fDirectivesFiles);
								getFeedback().debug("AutoProbeTransformer: New list: " + directivesFilesSet);
							}
							fDirectivesFiles = directivesFilesSet;  //use the new		
							fDirectivesFilesArray = directivesFiles;
						}						
					}
					else //invalid list
					{
						// An absent or empty list after the edit leaves the stored list as it was.
						result = kInvalid;
					}
				}
			}
			
			return result;
		}
	}
	
	/**
	 * The period defaults to 60000 unless the check-period property sets it; with no configuration
	 * heartbeat, files are never checked for changes.
	 */
	private void registerDirectivesCheckBehavior()
	{
		if (fHeartbeat != null)
		{
			long defaultPeriod = 60000;
			long period = fProperties.getLongProperty(
	    			"introscope.autoprobe.directives.checkperiod", defaultPeriod);

			fDirCheckRegisteredBehavior = fHeartbeat.addBehavior(fDirCheckBehavior, kDirectivesCheckBehaviorName, true, period, false);

			if (getFeedback().isDebugEnabled())
			{
				getFeedback().debug("AutoProbeTransformer: registered directives check behavior");
			}
		}
	}
	
	public ICompilerLog getCompilerLog() 
	{
		return fLog;
	}
	
	public DGCompilerSettings getCompilerSettings() {
		return fCompilerSettings;
	}

	/**
	 * A compare-and-set by identity under the object lock: the new settings go in only if
	 * oldSettings is still the current object; otherwise a warning is logged and false returned.
	 */
	public synchronized boolean setDGCompilerSettings(DGCompilerSettings oldSettings, DGCompilerSettings newSettings) {
		//only update if the old settings are still the current ones
		if (oldSettings == fCompilerSettings)
		{
			return setCompilerSettings(newSettings);
		}
		else
		{
			getFeedback().warn(sModule, "While trying to update compiler settings, the agent detected that the settings have changed.");
		}
		
		return false;
	}

	/**
	 * Outside OSGi every extension is loaded, and the last bootstrap-transformer and manager
	 * plugin found win. The callback runs in both environments.
	 */
	public void setInstrumentation(Object instrumentation, OnInstrumentationAcceptedCallback callback) {
		if(!PlatformCheckUtil.getInstance().isOsgiEnvironment())
		{						
			AutoProbeExtensionLoader pbExtLoader = new AutoProbeExtensionLoader(fAgent, this, instrumentation);
			List loadedPlugins = pbExtLoader.loadAllExtensions();
			Iterator i = loadedPlugins.iterator();
			while (i.hasNext())
			{
				Object plugin = i.next();
				if (plugin!=null && plugin instanceof IBootstrapTransformer)
				{
					fBootstrapTransformer = ((IBootstrapTransformer)plugin);
				}
				if (plugin instanceof IDynamicInstrumentationManager)
				{
					fInstrumentationManager = ((IDynamicInstrumentationManager)plugin);
				}
			}
		}
		if (callback != null) {
			callback.onInstrumentationAccepted(this);
		}
	}

	/**
	 * Once settings exist, the new ones are checked against them; a change that
	 * validateReloadedSettings does not accept keeps the current settings and returns false. On
	 * success the method-spanning cache is cleared and a reload message logged.
	 */
	private synchronized boolean setCompilerSettings(DGCompilerSettings compilerSettings) {
		if(fCompilerSettings != null){
			try{
				compilerSettings = compilerSettings.validateReloadedSettings(getFeedback(), getLocalizer(), fCompilerSettings);
			}catch(UnsupportedDGCompilerSettingModificationException e){
				getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Illegal_Directive_Refresh_Info"));
				compilerSettings = fCompilerSettings;
				return false;
			}
		}
		fCompilerSettings = compilerSettings;
	    fMethodCompilerSettingsCache.getMethodSpanningCache().invalidateMethodSpanningCache();
		getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Directives_Reloaded"));
		return true;
	}

	/**
	 * Startup variant: installs the settings without validation and without the reload message,
	 * and always returns true.
	 */
	private synchronized boolean setCompilerSettingsAtStartup(
            DGCompilerSettings compilerSettings) {
        fCompilerSettings = compilerSettings;
        fMethodCompilerSettingsCache.getMethodSpanningCache()
                .invalidateMethodSpanningCache();
        return true;
    }

    /**
     * Each added log gets its own AsynchExecutionQueue and is attached to the existing collection;
     * when fLog is not a CompilerLogCollection the log is refused with a warning.
     */
    public void addCompilerLog(final ICompilerLog additionalLog)
	{
    	fFeedback.info("Trying to add additional compiler log: " + additionalLog.getClass().getName());
    	if (fLog != null && fLog instanceof CompilerLogCollection)
    	{
    		try
    		{
	    	    AsynchExecutionQueue databaseLogQueue = new AsynchExecutionQueue("Database Log Thread", getFeedback(),
	    					getLocalizer(), fAgent.IAgent_getAgentThreadFactory(), true);
	            AsynchCompilerLogWrapper wrapper = new AsynchCompilerLogWrapper(additionalLog, databaseLogQueue);
	            ((CompilerLogCollection) fLog).addDelegate(wrapper);
	            fFeedback.info("Additional compiler log " + additionalLog.getClass().getName() + " added");
    		}
    		catch (Exception e)
    		{
    			getFeedback().error(e);
    			fFeedback.error("Error trying to add additional compiler log: ", e);
    		}
    	}
    	else
    	{
    		fFeedback.warn("Cannot add additional compiler log: " + additionalLog.getClass().getName());
    	}			
	}
	
	/**
	 * Only the first delegate is kept; later calls warn and change nothing.
	 */
	public synchronized void setClassRedefinitionDelegate(
			IClassRedefinitionDelegate instrumentationDelegate)
	{
		if(fClassRedefinitionDelegate == null)
		{
			fClassRedefinitionDelegate = instrumentationDelegate;
		}
		else
		{
			fFeedback.warn("Trying to add Dynamic Instumentation " +
			"Delegate when it is already present");
		}
	}
	
	//instrument the class and all of its children
	public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback, boolean shouldWarnOnFailure, boolean loadDirectives) {
		return redefineClass(className, callback, true, shouldWarnOnFailure, loadDirectives);
	}
	
	public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback, boolean shouldWarnOnFailure)
	{
		return redefineClass(className, callback, true, shouldWarnOnFailure, true);
	}	

	//instrument a single class
	public boolean redefineClass(IClassName className, IClassRedefinitionCallback callback) {
		return redefineClass(className, callback, false, false, true);
	}	
    
    //instrument a single class or a tree
	private boolean redefineClass(IClassName className, IClassRedefinitionCallback callback, boolean isTree, boolean shouldWarnOnFailure)
    {
		return this.redefineClass(className, callback, isTree, shouldWarnOnFailure, true);
	}
	
	/**
	 * With loadDirectives false no reload happens and the redefinition goes ahead. A successful
	 * redefinition asks the log to flush.
	 */
	private boolean redefineClass(IClassName className, IClassRedefinitionCallback callback, boolean isTree, boolean shouldWarnOnFailure, boolean loadDirectives) 
	{
		boolean result = false;
        if (fClassRedefinitionDelegate != null) 
        {
            ThreadLocalClassHelper.setInstrumentationHelper(fClassRedefinitionDelegate);

            try {
            	if(loadDirectives)
            	{
            		result = loadDirectives(fLoader);
            	}
            	else
            	{
            		result = true;
            	}
            	
        		if(result)
        		{            
    		        try 
    		        {
    		        	if (isTree)
    		        		result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineTree(className, callback, shouldWarnOnFailure);
    		        	else
    		        		result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefine(className, callback);		        		
    		        }
                    catch (UnsupportedOperationException e)
                    {
                        // UnsupportedOperationException from the delegate counts as success, while
                        // any other Throwable counts as failure.
                        result = true;
                    }
    		        catch (Throwable t) 
                    {
    		            getFeedback().error("Unable to redefine class " + className);
    		            getFeedback().trace(new Module("AutoProbeTransformer"), "Unable to redefine class " + className, t);
    		            result = false;
                    }
        		}
            } 
			catch (java.io.FileNotFoundException e) 
			{
		        getFeedback().error("Unable to redefine class " + className);
		        getFeedback().trace(new Module("AutoProbeTransformer"), "Unable to redefine class " + className, e);
		        result = false;
			}
			catch (ClassFileTransformerShouldNotRunException e) 
            {
		        getFeedback().error("Unable to apply Class Redefinition");
		        getFeedback().trace(new Module("AutoProbeTransformer"), "Unable to apply Class Redefinition", e);
		        result = false;
	        }
            // Cleared once the attempt is over, so the helper is set only while this redefinition
            // runs.
            ThreadLocalClassHelper.setInstrumentationHelper(null);
        }
		else
		{
			getFeedback().info("Class Redefinition delegate is null");
		}
            
        if (result) {
            fLog.ICompilerLog_suggestFlush();
        }
			
		return result;
    }
  
	/**
	 * The export runs before the new service is stored, so addDynamicDirectives inside it reads
	 * through the service stored before this call. Failures are printed to standard error and the
	 * service is stored anyway.
	 */
	public void setDynamicDirectivesService(IDynamicDirectivesService service) {

		try {
			if (service instanceof IExportDirectiveCallback) {
				exportDynamicDirectiveFiles((IExportDirectiveCallback) service);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		fDynamicDirectivesService = service;
	}

	public IDynamicInstrumentationService getDynamicInstrumentationService() {
		return fDynamicInstrumentationService;
	}
	
	public void setDynamicInstrumentationService(IDynamicInstrumentationService service) {
		fDynamicInstrumentationService = service;
	}
		
	/**
	 * Redefine all classes asynchronously with the default empty callback
	 * 
	 * @param batchInterval
	 * @param batchAmount
	 * 
	 * @return success or not
	 */	
	public boolean IClassRedefinitionDelegate_redefineAsynchronously(
            int batchInterval, int batchAmount)
    {
        return IClassRedefinitionDelegate_redefineAsynchronously(
                batchInterval, batchAmount, kEmptyCallback);
    }

	/**
	 * Dummy empty callback which does nothing to be used as default
	 * 
	 */
	private static final IClassRedefinitionCallback kEmptyCallback = new IClassRedefinitionCallback() {
		public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream oldBytes)
		{
			//do nothing
		}

		public void executeOnUnsupportedOperation(UnsupportedDIOperationException dioe, Class redefinedClass, ByteArrayInputStream oldBytes)
		{
			//do nothing
		}
	};	

	/**
	 * 
	 * redefine all types of classes asynchronously
	 * 
	 * 
	 * @param batchInterval  
	 * @param batchAmount
	 * @param callback
	 * 
	 * @return success or not
	 */	
	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int batchInterval,
			int batchAmount, IClassRedefinitionCallback callback) {
		boolean result = false;

		if (fClassRedefinitionDelegate != null) {
			try {

				result = loadDirectives(fLoader);

				if (result) {
					try {
						// Batching is used only when both numbers are positive; for example
						// interval 0 with amount 100 uses the unbatched form. The callback
						// parameter is not passed on here.
						if (batchInterval > 0 && batchAmount > 0) {
							result = fClassRedefinitionDelegate
									.IClassRedefinitionDelegate_redefineAllAsynchronously(
										batchInterval, batchAmount);
						} else {
							result = fClassRedefinitionDelegate
							.IClassRedefinitionDelegate_redefineAllAsynchronously(null);
						}

					} catch (Throwable t) {
						getFeedback()
								.error(
										"Unable to apply Dynamic Instrumentation for all class ");
						t.printStackTrace();
						result = false;
					}
				}
			} catch (java.io.FileNotFoundException e) {
				getFeedback().error("Unable to apply Dynamic Instrumentation");
				fFeedback.error(e);
				result = false;
			} catch (ClassFileTransformerShouldNotRunException e) {
				getFeedback().error("Unable to apply Dynamic Instrumentation");
				fFeedback.error(e);
				result = false;
			}
		} else {
			getFeedback().info(
					"Dynamic Instrumentation delegate is null");
		}

		if (result) {
			fLog.ICompilerLog_suggestFlush();
		}

		return result;
	}

	public boolean redefineAll() {
		return redefineAll(kEmptyCallback);
	}

	/**
	 * Redefine all already transformed classes
	 */
	public boolean redefineAll(IClassRedefinitionCallback callback) {
		boolean result = false;

		if (fClassRedefinitionDelegate != null) {
			ThreadLocalClassHelper.setInstrumentationHelper(fClassRedefinitionDelegate);
            
			try {

				result = loadDirectives(fLoader);

				if (result) {
					try {
						// redefine all
						result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAll(callback);
					} catch (Throwable t) {
						getFeedback().error(
										"Unable to apply Dynamic Instrumentation for all class ");
						t.printStackTrace();
						result = false;
					}
				}
			} catch (java.io.FileNotFoundException e) {
				getFeedback().error("Unable to apply Dynamic Instrumentation");
				fFeedback.error(e);
				result = false;
			} catch (ClassFileTransformerShouldNotRunException e) {
				getFeedback().error("Unable to apply Dynamic Instrumentation");
				fFeedback.error(e);
				result = false;
			}
			ThreadLocalClassHelper.setInstrumentationHelper(null);
		} else {
			getFeedback().info(
					"Dynamic Instrumentation delegate is null");
		}

		if (result) {
			fLog.ICompilerLog_suggestFlush();
		}

		return result;
	}
	
	/**
	 * Redefine classes based on tracer group
	 * @param completionCallback call back which export results
	 * @param group tracer group name
	 * @param callback call back to execute after each redefinition
	 * @return success or not
	 */
	public boolean redefineGroup(IRedefinitionCallback completionCallback, final String group, IClassRedefinitionCallback callback) {
		boolean result = false;

		if (fClassRedefinitionDelegate != null) {
			ThreadLocalClassHelper.setInstrumentationHelper(fClassRedefinitionDelegate);
			try {

				result = loadDirectives(fLoader);

				if (result) {
					try {
						final TracerGroup tracerGroup = getCompilerSettings().getTracerGroup(group);
						if (tracerGroup != null)
						{
							IClassRedefinitionDelegate.IRedefinedClassRepository rep = new IClassRedefinitionDelegate.IRedefinedClassRepository() {
								
								Class[] filteredClasses;
								
								public Class[] getAllClassInVM() {
									if (filteredClasses == null)
									{
										Set target = new HashSet();
										Class[] classes = fClassRedefinitionDelegate.getRedefinableClassRepository().getAllClassInVM();
										for (int i = 0; i < classes.length; i++)
										{
											Class c = classes[i];
											try {
												// Compares each match against every loaded class, so
												// n loaded classes cost up to n squared checks;
												// names that fail to parse are passed over.
												if(tracerGroup.getClassMatcher().IClassMatcher_matches(ClassName.getClassName(c.getName())))
												{
													target.add(c);
													//add all sub classes as well
													for (int j = 0; j < classes.length; j++)
													{
														if (c.isAssignableFrom(classes[j]))
														{
															target.add(classes[j]);
														}
													}
												}
											} catch (InvalidClassNameException e) {
												//do nothing
											}
										}
										filteredClasses = (Class[]) target.toArray(new Class[] {});										
									}
										
									return filteredClasses;
								}
							};
							result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAllAsynchronously(
								completionCallback, rep, callback);
						}
						else{
							// A group name the current settings do not know fails the call after
							// logging.
							getFeedback().error("Cannot find tracer group " + group);							
							result = false;
						}
					} catch (Throwable t) {
						getFeedback().error("Unable to apply Dynamic Instrumentation for all class ");
						t.printStackTrace();
						result = false;
					}
				}
			} catch (java.io.FileNotFoundException e) {
				getFeedback().error("Unable to apply Dynamic Instrumentation");
				fFeedback.error(e);
				result = false;
			} catch (ClassFileTransformerShouldNotRunException e) {
				getFeedback().error("Unable to apply Dynamic Instrumentation");
				fFeedback.error(e);
				result = false;
			}
			ThreadLocalClassHelper.setInstrumentationHelper(null);
		} else {
			getFeedback().info(
					"Dynamic Instrumentation delegate is null");
		}

		if (result) {
			fLog.ICompilerLog_suggestFlush();
		}

		return result;
	}
    
    public IDynamicInstrumentationFilter getDynamicInstrumentationFilter()
    {
        return fFilter;
    }
    
	private boolean filterRedefine(String className, boolean classLoaderIsAvailable, ClassLoader loader, boolean log)
	{

		//only filter out the bootstrapped classes at redefinition time.
		//Otherwise, since a class can be transformed after it is placed in
		//the redefinition list, we have to let the transformer process.
		if(filterBootstrap(classLoaderIsAvailable, loader, className) || filterBasedOnClassName(className))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Null names follow the unnamed-class rule; array names, which begin with "[" as in
	 * "[Ljava.lang.String;", are always filtered; all others go through the settings filter.
	 */
	private boolean filterBasedOnClassName(String className)
	{
		if(className == null)
		{
			if(filterUnnamedClasses(className))
			{
				return true;
			}
		}
		else if (className != null)
		{
			if (filterArrayClasses(className))
			{
				return true;
			}
			else if (filterCompilerSettingFilter(className))
			{
				return true;
			}
		}
		
		return false;
	}


	private boolean filterArrayClasses(String className) {		
		return className.startsWith("[");
	}

	/**
	 * The class loader is checked first; a verified class is then refused only when the settings
	 * do not mark it for instrumentation and filterRedefine rejects it. Example: a bootstrap class
	 * that shouldInstrument accepts stays redefinable.
	 */
	public boolean canRedefine(Class cls)
	{			
        String reflectionFriendlyClassName = cls.getName();
        ClassLoader loader = cls.getClassLoader();
        boolean classLoaderIsAvailable = true;
        
        //make sure the classloader is registered first, before determining redefinability
        boolean verified = fClassLoaderVerifier.verify(loader);
        if(verified)
        {
			//filterRedefine will return true if it should be filtered (not instrumented).
			if (!getCompilerSettings().getFilter().shouldInstrument(reflectionFriendlyClassName) && filterRedefine(reflectionFriendlyClassName, classLoaderIsAvailable, loader, false))
			{
				return false;
			}
			
			return true;
        }
        else
        {
        	return false;
        }
	}
	
	public boolean isSkippedByNormalInstrumentation(String className) 
	{
		return filterBasedOnClassName(className);
	}

	/**
	 * Answers from the current settings' filter alone.
	 */
	public boolean isSkippedByIntellionigentInstrumentation(String className) 
	{
		return fCompilerSettings.getFilter().shouldSkipIntelligentInstrumentation(className);
	}

	/**
	 * Returns the subset of the given methods that the class settings mark as instrumented by
	 * normal tracers.
	 */
	public ArrayList filterInstrumentedMethods(IModeledClass modeledClass, ArrayList modeledMethods) 
	{
		ArrayList methodsToInstrument = new ArrayList();
		ClassSettingsApplier csa = new ClassSettingsApplier(fCompilerSettings, fLog, modeledClass, null);
		methodsToInstrument = csa.filterMethodsInstrumentedByNormalTracer(modeledMethods);			
		return methodsToInstrument;
	}
	
	public Class[] getInstrumentedClasses() {
		return new Class[] {};
	}

    /**
     * Deactivates the delegate and then reloads directives and redefines all classes; this needs a
     * delegate to be set.
     */
    public void deactivate()
    {
        fClassRedefinitionDelegate.IClassRedefinitionDelegate_deactivate();
		redefineAll();
    }

	public void addDynamicInstrumentationFilter(
            IDynamicInstrumentationFilter newFilter)
    {
        fFilter = newFilter;
    }

	public IClassRedefinitionDelegate getClassRedefinitionDelegate() {
		return fClassRedefinitionDelegate;
	}

	public boolean isLikelyToChangeIfRedefined(Class cls)
	{
		try {
			return getCompilerSettings().isLikelyToChange(getCompilerLog(), cls);
		} catch (InvalidClassNameException e) {
			return true; //beware, in general it is pretty bad design to return true on failure.
		}
	}

	public boolean isLikelyToChangeIfRetransformed(Class cls) {
		try {
			return getCompilerSettings().isLikelyToChangeIfRetransformed(getCompilerLog(), cls);
		} catch (InvalidClassNameException e) {
			return true; //beware, in general it is pretty bad design to return true on failure.
		}
	}

	/**
	 * A loaded class is worth retransforming when the directives are likely to change it or one of
	 * the transformations would.
	 */
	public boolean shouldRetransform(Class<?> cls) {
		if (isLikelyToChangeIfRetransformed(cls)) {
			return true;
		}
		try {
			return hasTransformationMutations(new DGRuntimeClass(cls));
		} catch (InvalidClassNameException e) {
			return false;
		}
	}

	/**
	 * The names of the bootstrap classes the directives instrument, the postmain ones first.
	 */
	public List getAllBootstrapInstrumentationClasses() {
		return getCompilerSettings().getFilter().getAllInstrumentableBootstrapClasses();
	}

	/**
	 * True when the class is an instrumentable bootstrap class or the settings give it tracers;
	 * the null method asks about the class as a whole.
	 */
	public boolean isLikelyToChangeIfRetransformed(IModeledClass cls) {
		DGCompilerSettings settings = getCompilerSettings();
		try {
			return settings.getFilter().isInstrumentableBootstrapClass(cls) || settings.hasTracers(getCompilerLog(), cls, null);
		} catch (InvalidClassNameException e) {
			return true; // as for a Class: an unreadable name counts as likely to change
		}
	}

	/**
	 * True when the directives do not skip the class.
	 */
	public boolean shouldNotSkip(String className) {
		return !getCompilerSettings().getFilter().shouldSkip(className);
	}

	public boolean hasTracers(Class cls) {
		try {
			return getCompilerSettings().hasTracers(getCompilerLog(), cls);
		} catch (InvalidClassNameException e) {
			return false;
		}
	}

	/**
	 * The intelligent instrumentation service is asked only when the settings report no tracer, so
	 * it can add traced methods but never remove one.
	 */
	public boolean hasTracers(IModeledClass cls, IModeledMethod m)
	{
		try {
			boolean result = getCompilerSettings().hasTracers(getCompilerLog(), cls, m);
			if (fIntelligentInstrumentationService != null && !result)
			{
				result = 
					fIntelligentInstrumentationService.isMethodTraced(cls,  m);
			}
			return result;
		} catch (InvalidClassNameException e) {
			return false;
		}
	}

	public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses() {
		return fClassRedefinitionDelegate.getRedefinableClassRepository();
	}

    public IAgent getAgent()
    {
        return fAgent;
    }

	public long getMostRecentLoadTimeStamp() {
		return currentLoadTimeStamp;
	}
	
    /**
     * Static accessor for the list recorded by the most recently constructed transformer; null
     * when that transformer had no list.
     */
    public static String[] getDirectivesFileList(){
		return allDirectivesFileList;
    }
    private static String[] allDirectivesFileList;

	/**
	 * Redefines only the classes the delegate records as already traced, without reloading
	 * directives first.
	 */
	public boolean initializeDynamicInstrumentation() {
		
		//redefine all already traced classes
		IClassRedefinitionDelegate.IRedefinedClassRepository classesWithTracers = fClassRedefinitionDelegate.getRedefinableTracedClassRepository();
		return fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAll(classesWithTracers);
	}

	/**
	 * Without a loader or dynamic directives service the listener still gets a result, carrying an
	 * exception instead of directives.
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener,
			String label, boolean permanentOnly) {
		
		if(fLoader != null && fDynamicDirectivesService != null) // to avoid crash at runtime
		{
			fDynamicDirectivesService.getDynamicInstrumentationPBD(listener, label, permanentOnly, 
					getDynamicInstrumentationService(),
			        fPersonality.getClassSchemaPolicy(),
			        fFeedback);
		}
		else
		{
			DynamicDirectivesResult result = new DynamicDirectivesResult(106);
			result.setException(new Exception("Cannot load directives; unable to check dynamic instrumentation"));
			listener.deliverResult(result);
		}
	}
	
	/**
	 * A dry run: builds the full directive set with the one dynamic directive and validates it
	 * without installing the result. Only the first error is stored on target, and true means no
	 * error. The run still rebuilds the file timestamp map.
	 */
	public boolean checkDynamicInstrumentationDirective(int directiveId, final DynamicInstrumentationResult target)
	{
		List result = new ArrayList();
				
		if(fLoader != null && fDynamicDirectivesService != null) // to avoid crash at runtime
		{
			try
			{
				// The order differs from loadDirectives: the dynamic directive comes first, then
				// the loader's files, the required file and extension directives.
				final DirectivesFileList directives = new DirectivesFileList(getFeedback(), fLog, getLocalizer(), fPersonality);
				DynamicDirectivesResult dynResult = fDynamicDirectivesService.addDynamicInstrumentationDirective(directiveId, 
		        getDynamicInstrumentationService(),
		        fPersonality.getClassSchemaPolicy(),
            	new IDynamicDirectivesServiceCallback()
            	{
            		public void addToCollection(String directiveLocationOrFile) throws ALocalizableException, IOException
            		{
            			directives.add(directiveLocationOrFile);										
            		}

            		public Collection getCollection()
            		{
            			return directives;
            		}
            	}, fFeedback);
				
				if(!dynResult.isError())	
				{
					DirectivesFile requiredDirectives = getRequiredDirectivesFile();		
					fLoader.loadDirectives(directives);
					directives.add(requiredDirectives);
					loadExtensionDirectives(directives);
                    
                    CompilerSettingsBuilder builder = new CompilerSettingsBuilder(getFeedback(), fLog, getLocalizer(), fPersonality);					
                    builder.setAutoProbeConfig(this);
    				builder.setAgent(fAgent);
					directives.applyToSettings(builder, fLog);			
					
					generateFileToLastModTimeMap(directives);
					builder.validate(); //just validate, throws a validation exception
				}
				else
				{
					result.add(dynResult.getException());
				}
			}
			catch (DGParserException e)
			{
				result.add(e);
			}
			catch (IOException e)
			{
				result.add(e);
			}
			catch (ClassFileTransformerShouldNotRunException e)
			{

				result.add(e);
			}
			catch(InvalidResourceException e)
			{
				
				result.add(e);
			}
			catch(DirectivesException e)
			{
				
				result.add(e);
			}
			catch (ValidationException e) {

				result.add(new Exception(e.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer())));
			}
		}
		else
		{
			result.add(new Exception("Cannot load directives; unable to check dynamic instrumentation"));
		}
		
		if (result.size() > 0)
		{
			target.setException((Throwable)result.get(0));
		}
		
		if (result.size() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public IDynamicDirectivesService getDynamicDirectivesService() {
		return fDynamicDirectivesService;
	}

	public ITracerProviderService getTracerProviderService() {
		return this;
	}

	/**
	 * Name filtering comes first, then the settings' class-and-method skip rule with its third
	 * argument false; a method passing both may be redefined.
	 */
	public boolean canRedefine(IModeledClass cls, IModeledMethod m) {
		if(filterBasedOnClassName(cls.getClassName().getReflectionFriendlyQualifiedNameString()))
		{
			return false;
		}

		if (getCompilerSettings().getFilter().shouldSkip(cls, m, false))
		{
			return false;
		}
		else
		{
			return true;			
		}
	}

	private void setCodeIntrospectionService(ICodeIntrospectionService codeIntrospectionService) {
		fCodeIntrospectionService = codeIntrospectionService;		
	}
	
	public ICodeIntrospectionService getCodeIntrospectionService() {
		return fCodeIntrospectionService;
	}

	/**
	 * -1 when no service is present or the service reports -1 while disabled. When it reports -1
	 * while enabled, the code starts from 1 and adds 6 for the first tracer carrying both markers,
	 * giving 7; with no such tracer it stays 1.
	 */
	public int getDynamicInstrumentationStatusCode(boolean forceRecomputation) {
		
		boolean isTraceEnabled = getFeedback().isTraceEnabled(sModule);

		int statusFromService = -1;
		if(fDynamicInstrumentationService != null)
		{
			statusFromService = fDynamicInstrumentationService.getDynamicInstrumentationStatusCode(forceRecomputation);	
			
			if (isTraceEnabled)
				getFeedback().trace("Dynamic Instrumentation status from delegate is " + statusFromService);
			
			/*
			 * Check whether tracers added with dynamic directives exist.
			 */
			if(statusFromService == -1 && fDynamicInstrumentationService.isEnabled()){
				statusFromService = 1;
				for(Iterator i=getCompilerSettings().getTracersIterator(); i.hasNext();){
					MethodTracer tracer = (MethodTracer)i.next();
					// if any of the method tracer has &temporary=x and has &label=y in the tracerParameters represent a dynamic tracer.
					String tracerParameters = tracer.getTracerParameters();
					if(tracerParameters.indexOf(kMethodTracerParameterLabelValue)>=0 && tracerParameters.indexOf(kMethodTracerParameterTemporaryValue)>=0){
						statusFromService += 2 + 4;  //indicate that both permanent and temporary code tracers exists.						
						if (isTraceEnabled)
							getFeedback().trace("Dynamic Instrumentation status from autoprobe is " + statusFromService);
						break;
					}
				}
			}
		}
		return statusFromService;
	}
	/**
	 * Loads without dynamic directives and with a silent log, returning the groups map of the
	 * result. Failures give an empty map, and listeners are still notified of the settings built.
	 */
	public Map getStaticGroups() {
		Map result = new HashMap();
		try
		{
			result = loadDirectives(fLoader, true, NullCompilerLog.getInstance(), true).getGroupInstrumentableMap();
		}
		catch (ClassFileTransformerShouldNotRunException e)
		{
			// return empty map
		}
		catch (FileNotFoundException e)
		{
			// return empty map
		}
		return result;
	}
	
	/**
	 * Applies the method's settings to a recording mutator so no class bytes change, and returns
	 * what it recorded; a modification or IO failure gives null.
	 */
	private TracerEncoding getTracerEncoding(IModeledMethod modeledMethod, ICompilerLog compilerLog)
	{
		RecordingMethodMutator mutator = new RecordingMethodMutator();
		try {
			compilerLog.ICompilerLog_setCurrentMethod(modeledMethod.getModeledClass().getClassName(),
	                modeledMethod.getMethodName());
			
			new MethodSettingsApplier(getCompilerSettings(), compilerLog, fMethodCompilerSettingsCache.getMethodSpanningCache(), modeledMethod, mutator).apply();
			
			return mutator.getTracerEncoding();
		} catch (DGClassModificationException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	public TracerEncoding getTracerEncoding(IModeledMethod modeledMethod) {
		return getTracerEncoding(modeledMethod, getCompilerLog());
	}

	/**
	 * Uses the NullCompilerLog so this query writes nothing to the compiler log.
	 */
	public boolean isTraced(IModeledMethod modeledMethod) {
		TracerEncoding te = getTracerEncoding(modeledMethod, NullCompilerLog.getInstance());
		if (te != null && te.getEncoding() != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Loads each premain bootstrap class named by the settings with Class.forName and returns the
	 * names that loaded; each failure is logged at debug level and the loop goes on.
	 */
	private List initializeBootstrapClasses()
	{
		Socket socket = new Socket();
		List result = new ArrayList();
		List classesToRedefine = getCompilerSettings().getFilter().
			getInstrumentableBootstrapClassesPremain();
		if(classesToRedefine != null)
		{
			for (Iterator i = classesToRedefine.iterator(); i.hasNext(); ) 
			{
				String fullyQualifiedName = (String)i.next();					
				
				try {
					IClassName className = 
						ClassName.getClassName(fullyQualifiedName);
					Class.forName(className.getReflectionFriendlyQualifiedNameString());
					if(fFeedback.isDebugEnabled())
					{
						fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassLoaded, fullyQualifiedName));
					}
					result.add(className);
				} catch (ClassNotFoundException e) {
					fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNameNotValid, fullyQualifiedName));
				} catch (InvalidClassNameException e) {
					fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNameNotValid, fullyQualifiedName));
				} catch (NoClassDefFoundError e) {
					fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassNotFound, fullyQualifiedName));
				} catch (Throwable e) {
					fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapGenericError, fullyQualifiedName), e);
				}				
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Needs a bootstrap transformer plugin from setInstrumentation; otherwise it only warns.
	 */
	public void executeBootstrapTransform() {
		if(fBootstrapTransformer != null)
		{
			fBootstrapTransformer.executePremainTransform(getAgent(), this);
		}
		else
		{
			getFeedback().warn(sModule, "Unable to execute Bootstrap Transformation. " +
					"A suitable plugin has not been loaded");
		}
	}
	
	public void registerBootstrapTransformer() {
		if(fBootstrapTransformer != null)
		{
			fBootstrapTransformer.registerBootstrapTransformer(getAgent());
		}
		else
		{
			getFeedback().warn(sModule, "Unable to execute Bootstrap Transformation. " +
					"A suitable plugin has not been loaded");
		}
		
	}

	/**
	 * A null verifier is ignored, so some verifier is always present.
	 */
	public void addClassloaderVerifier(IClassLoaderVerifier c) {
		if(c != null)
		{
			fClassLoaderVerifier = c;
		}
	}

	public void registerDirectiveLoadListener(
			IDirectiveLoadListener directiveLoadListener) {
		fDirectiveLoadListeners.add(directiveLoadListener);
	}

	/**
	 * Accepts every loader; canRedefine uses this until another verifier is registered.
	 */
	public boolean verify(ClassLoader loader) {
		return true;
	}

	public String getName() {
		return "AutoProbe Transformer";
	}
	
	/**
	 * Only ADirectiveLoader instances are used, and each is used only for its class: a new
	 * instance is built through the kParameterTypeList constructor. Failures are printed and
	 * skipped, so the result may be empty but never null.
	 */
	private IDirectiveLoader[] getOSGiLoaderExtensions(final IAgent agent, final String[] directivesFiles) 
	{
		final List result = new ArrayList();		
		PluginLoader.loadPlugins("com.dorratra.introscope.probebuilder.directiveloader", new IPluginLoaderCallback() {

			public void onExtensionFound(Object configurationElement, Object elementInstance) 
			{
				if(elementInstance instanceof ADirectiveLoader)
				{
					try {
						Constructor c = elementInstance.getClass().getConstructor(kParameterTypeList);
						Object[] args = new Object[] { agent, agent.IAgent_getStringLocalizer(), 
								fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality };
						Object directiveLoader = c.newInstance(args);
						result.add(directiveLoader);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}				
			}			
		});
		
		return (IDirectiveLoader[]) result.toArray(new IDirectiveLoader[0]);
	}

	public IIntelligentInstrumentationService getIntelligentInstrumentationService() {
		return fIntelligentInstrumentationService;
	}

	public void setIntelligentInstrumentationService(
			IIntelligentInstrumentationService svc) {
		fIntelligentInstrumentationService = svc;
		
	}
	
	/**
	 * Notifies each non-null listener in registration order.
	 */
	public void redefinitionComplete() {
		Iterator itr = fDirectiveLoadListeners.iterator();
		while (itr.hasNext())
		{
			IDirectiveLoadListener listener = (IDirectiveLoadListener) itr.next();
			if (listener != null)
			{
				listener.notifyRedefinitionComplete();
			}
		}
	}


	private void notifyDirectiveLoadComplete (DGCompilerSettings settings)
	{
		Iterator itr = fDirectiveLoadListeners.iterator();
		while (itr.hasNext())
		{
			IDirectiveLoadListener listener = (IDirectiveLoadListener) itr.next();
			if (listener != null)
			{
				listener.notifyDirectivesLoaded(settings);
			}
		}
		
	}
	
	/**
	 * Looks the name up in the timestamp map; File equality is by path, so the name must match the
	 * resolved path stored at load time. Example: stored 1000 and current 1500 gives true; stored
	 * -1 gives false; a missing file (lastModified 0) gives true.
	 */
	public boolean isDirectiveFileModified(String fileName)
	{
		File f = new File(fileName);
        long curTS = f.lastModified();
		long compTS = 0L;

        try
        {
            compTS = fFileToLastModTimeMap.get(f).longValue();
        }
        catch(NullPointerException e)
        {
            fFeedback.debug(sModule, "Skipped SetDirectivesTimestamps for " + f);
        }
		
        if (compTS == -1L)
		{
        	// file didn't exist when the directives were loaded
        	return false;
		}
        
        if ((curTS == 0L) || (compTS < curTS))
        {
        	// if it's a new file
        	// or a modified file
        	return true;
        }
        
        return false;
	}
	
	/*
	 * Reloads directives plus the extension PBDs provided
	 * if the set provided is null, the extension PBDs are handled as in a regular reload
	 */
	public boolean reloadDirectives(HashSet<String> extPBDs)
	{
		boolean ret = false;
	       
        try {
        	if (extPBDs != null)
        	{
        		fExtensionPBDs = extPBDs;
        	}
			loadDirectives(fLoader);
			ret = true;
			} catch (java.io.FileNotFoundException e) {
				fFeedback.debug(sModule, "Failed to reload directives " + e);
			} catch (ClassFileTransformerShouldNotRunException e) {
				fFeedback.debug(sModule, "Failed to reload directives " + e);
			}
		return ret;
	}
}
