/*
 * Sets up instrumentation of JVM bootstrap classes by two routes, both gated by the enabled
 * property. The premain route registers a class file transformer and at once redefines the
 * configured premain classes. The postmain route is a heartbeat behavior that waits for a
 * connected server and a redefinition delegate, then redefines the postmain classes and closes
 * itself. The constructor leaves fTransformer null when the feature is disabled or the supplied
 * transformer is not a ClassCompilerTransformerWrapper, and later calls test for that. The
 * transformer hands each class the filter accepts to the wrapper, with a compiler that runs
 * DGStreamSingleBootstrapClassCompiler over in-memory byte streams.
 */
package com.dorratra.introscope.autoprobe.bootstrap;

import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.personality.java.compiler.DGStreamSingleBootstrapClassCompiler;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;
import com.dorratra.introscope.agent.transformer.dynamic.IBootstrapTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.ClassCompilerTransformerWrapper;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The BootstrapInstrumentationManager is responsible for:
 * <ol>
 * <li>Adding {@link ClassFileTransformer} after transformations from bootstrap
 * class instrumentation</li>
 *  </ol>
 */
public class BootstrapInstrumentationManager
    implements IBootstrapAutoProbeStringKeys, IBootstrapTransformer
{
	/**
	 * The same name and order pair is passed to both registerTransformer and
	 * unregisterTransformer.
	 */
	private static final int kBootstrapTransformerOrder = 101;
	private static final String kBootstrapTransformer = "Bootstrap transformer";
	
	/**
	 * Has the retransformation action been performed.
	 */
	private static boolean fHasInitialized = false;

    /**
     * The module associated to this logging class.
     */
    private static Module fModule = new Module("BootstrapInstrumentationManager");

    /**
     * The log channel used to log interesting feedback.
     */
    private IModuleFeedbackChannel fLog;

    /**
     * Class to resolve the hot keys to their resource bundle entries.
     */
    private IStringLocalizer fLocalizer;
    
    /** 
     * The transformer to be used when a bootstrap class should be instrumented.
     */
    private final ClassFileTransformer fTransformer;
    
    /**
     * Delay in seconds before the heartbeat's first run. It defaults to 5 and is read as a
     * positive int.
     */
    private static final String kWaitStStartupKey = "introscope.bootstrapClassesManager.waitAtStartup";
	/**
	 * Read both in the constructor and in executePremainTransform; it defaults to false, so
	 * bootstrap instrumentation stays off unless the property is set.
	 */
	private static final String kEnabledKey = "introscope.bootstrapClassesManager.enabled";

	/**
	 * Carries the handle of its own heartbeat registration so the runnable can close itself once
	 * the postmain work is done.
	 */
	abstract class WaitForConnectionRunnable implements ITimestampedRunnable
	{
		IRegisteredBehavior behaviorHandle;
	};
    
	/** 
	 * Will instantiate a BootstrapInstrumentationManager.
	 * 
	 * This will create the {@link ClassFileTransformer} that handles the dynamic 
	 * transformation of bootstrap class bytes, and register a heartbeat behavior
	 * that performs the postmain transformation once connected to the server.
	 * 
	 */
    public BootstrapInstrumentationManager(IAgent agent, 
    		IDynamicInstrumentationTransformer transformer, ICompilerLogger logger, 
    		IAutoProbeConfig configRepository,
    		Instrumentation instrumentation) {
        this.fLog = agent.IAgent_getModuleFeedback();
        this.fLocalizer = agent.IAgent_getStringLocalizer();

        // When disabled, the heartbeat is never registered and fTransformer stays null, so
        // registerBootstrapTransformer does nothing either.
        boolean isEnabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
        		kEnabledKey, false,
				agent.IAgent_getModuleFeedback(),
                agent.IAgent_getStringLocalizer());

        if (!isEnabled) {
            this.fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kBootstrapDisabled));
        	fTransformer = null;
            return;
        }
        
        // The bootstrap transformer forwards to the wrapper's transform method, so any other
        // transformer type turns the feature off for this instance.
        if (!(transformer instanceof ClassCompilerTransformerWrapper)) {
        	this.fLog.warn(fModule, kInvalidTransformerType);
        	fTransformer = null;
        	return;
        } 
        
        ClassCompilerTransformerWrapper transformerBootstrap = (ClassCompilerTransformerWrapper) transformer;
        
        fTransformer = createTransformer(logger, configRepository, transformerBootstrap);
        
        this.fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kInitializingBootstrapDynamicInstrumentation));
        
        // Each run does nothing until the agent has a connected server and the transformer has a
        // redefinition delegate, so the behavior stays registered and keeps firing until both
        // hold.
        WaitForConnectionRunnable target = new WaitForConnectionRunnable() {
			public void ITimestampedRunnable_execute(long nowInMillis) {
				IsengardServerConnectionManager manager = agent.IAgent_getIsengardServerConnection();
				if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected())
				{
					if (transformer.getClassRedefinitionDelegate() != null) { 
						// If we are not connected to server (even if the JVM levels support redefinition)
						// then all of the futher actions will do nothing

						if(!fHasInitialized) {
							executePostmainTransform(agent, transformer, logger, configRepository);
							
							fHasInitialized = true;
						}
						
						// Always true by this point once the block above has run. If the handle
						// was still null on that run, a later run closes it because this check is
						// repeated.
						if (fHasInitialized)
						{
							if (behaviorHandle != null)
								behaviorHandle.close();
						}
					}
				}
			}
		};
    
		// With the default of 5, the start time passed below is the current time plus 5000 ms.
		int waitInSeconds = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(kWaitStStartupKey, 5, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    	this.fLog.info(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationWait, waitInSeconds+""));
        IRegisteredBehavior behavior = agent.IAgent_getCommonHeartbeat().
    		addBehavior(target, "Waiting for Bootstrap", true, 1000, System.currentTimeMillis() + waitInSeconds * 1000);
        // Set only after addBehavior returns, which is why the runnable tests the handle for null
        // before closing it.
        target.behaviorHandle = behavior;
    }

	/**
	 * Registers the bootstrap class file transformer, when bootstrap instrumentation is set up.
	 */
	public void registerBootstrapTransformer( IAgent agent ) {
		// fTransformer is null when the constructor saw the feature disabled or the wrong
		// transformer type, and then nothing is registered.
		if (fTransformer != null) {
			registerClassFileTransformer(agent);
		}
	}

	private void registerClassFileTransformer( IAgent agent ) {
		agent.IAgent_getTransformerAdministrator().registerTransformer(kBootstrapTransformer, kBootstrapTransformerOrder, fTransformer);
    }
	
	private void unregisterClassFileTransformer( IAgent agent ) {
		agent.IAgent_getTransformerAdministrator().unregisterTransformer(kBootstrapTransformer, kBootstrapTransformerOrder, fTransformer);
	}
   
	/**
	 * The returned transformer ignores the loader and its availability flag and passes the name,
	 * bytes and captured logger, config and wrapper to doTransform.
	 */
	private ClassFileTransformer createTransformer(final ICompilerLogger logger, final 
			IAutoProbeConfig configRepository, final ClassCompilerTransformerWrapper transformerBootstrap) {
    	return new ClassFileTransformer() {
    		public byte[] transform(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined,
    				ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    			return doTransform(className, classBeingRedefined,
						protectionDomain, classfileBuffer, logger, configRepository,
						transformerBootstrap);
    		}
    	};
	}
	
	private List<IClassName> loadPostmainClasses(IAutoProbeConfig configRepository) {
		List<String> classesToRedefine = configRepository.getCompilerSettings().getFilter().getInstrumentableBootstrapClassesPostmain();
		return loadClasses(classesToRedefine);
	}
	
	private List<IClassName> loadPremainClasses(IAutoProbeConfig configRepository) {
		List<String> classesToRedefine = configRepository.getCompilerSettings().getFilter().getInstrumentableBootstrapClassesPremain();
		return loadClasses(classesToRedefine);
	}
	
	/**
	 * Keeps, in list order, only names that parse and that Class.forName can load, which also
	 * initializes the class. Each failure is logged at debug and the name is dropped. A null or
	 * wholly bad list yields an empty list, and duplicates are kept.
	 */
	private List<IClassName> loadClasses(List<String> classesToRedefine) {
		List<IClassName> result = new ArrayList<IClassName>();
    	 
    	if (classesToRedefine != null) {
        	Iterator<String> i = classesToRedefine.iterator();
        	while (i.hasNext()) {
        		String fullyQualifiedName = i.next();
        		try {
        			IClassName className = ClassName.getClassName(fullyQualifiedName);
        			Class.forName(className.getReflectionFriendlyQualifiedNameString());
        			result.add(className);
        		} catch ( ClassNotFoundException cnfe ) {
        			fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNameNotValid, fullyQualifiedName));
        		} catch ( InvalidClassNameException icne ) {
        			fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNameNotValid, fullyQualifiedName));
        		}
        		catch ( UnsatisfiedLinkError ule ) {
        			fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassNotFound, fullyQualifiedName));
        		} catch ( NoClassDefFoundError ncdfe ) {
        			fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassNotFound, fullyQualifiedName));
        		}
        		catch ( Throwable t ) {
            		fLog.debug(fModule, "Unspecified Error", t);
        		}
        	}
        }
    	return result;
	}
	
	/**
	 * Returns null when the name is null or the filter rejects it; otherwise it returns whatever
	 * the wrapper's transform returns.
	 */
	private byte[] doTransform(String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer,
			final ICompilerLogger logger, final IAutoProbeConfig configurerer,
			ClassCompilerTransformerWrapper compilerWrapper)
			throws IllegalClassFormatException {
		byte[] result = null;
		if (className != null && configurerer.getCompilerSettings().getFilter().shouldInstrument(className)) {
			logger.getCompilerLog().ICompilerLog_logClassTraced(className);
			// A new DGStreamSingleBootstrapClassCompiler over fresh byte streams is built for each
			// class, so the returned array holds only what that compiler wrote for this class. Its
			// own applier still skips classes that are not listed as instrumentable bootstrap
			// classes.
			IClassCompiler compiler = new IClassCompiler() {
				public byte[] compileOneClass(String className, byte[] classBytes) throws DGClassException, IOException {
					ByteArrayInputStream input = new ByteArrayInputStream(classBytes);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					DGStreamSingleBootstrapClassCompiler compiler = new DGStreamSingleBootstrapClassCompiler(configurerer.getCompilerSettings(), logger.getCompilerLog(), input, output);
					
					compiler.compileOneClass();
					
					return output.toByteArray();
				}
			};
			result = compilerWrapper.transform(className, classfileBuffer, compiler);
		}
		return result;
	}
	
	/**
	 * Redefines each named class through the delegate's tree redefinition. A false result logs the
	 * last mutated class and a warning, and the loop carries on with the rest of the list.
	 */
	private void reinstrumentLoadedClasses(List<IClassName> toBeInstrumented, 
			IDynamicInstrumentationTransformer transformer,
			IAutoProbeConfig configRepository, ICompilerLogger logger)
	{
		// Process the list of bootstrap classes and instrument them.
    	this.fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kExecutingBootstrapClassesDynamicInstrumentation));
    	
    	Iterator<IClassName> i = toBeInstrumented.iterator();
    	while (i.hasNext()) {
    		IClassName className = i.next();

    		if (!transformer.getClassRedefinitionDelegate().IClassRedefinitionDelegate_redefineTree(className)) {
    			logger.getCompilerLog().ICompilerLog_logLastMutatedClass();
    			this.fLog.warn(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNotSuccessfull, className.getReflectionFriendlyQualifiedNameString()));
    		}
    	}
    	
    	this.fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kBootstrapClassesInstrumented));
	}

    protected void executePostmainTransform(IAgent agent, IDynamicInstrumentationTransformer transformer,
    		ICompilerLogger logger, IAutoProbeConfig configRepository) {
    	
    	List<IClassName> toBeInstrumented = loadPostmainClasses(configRepository);
    	
    	// pre-load all of the classes before retransformation
    	for (IClassName name: toBeInstrumented) {
    		String reflectionFriendlyClassName = name.getReflectionFriendlyQualifiedNameString();
    		try
    		{
    			Class.forName(reflectionFriendlyClassName);
    		} catch (ClassNotFoundException e) {
    			this.fLog.warn(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNotSuccessfull, name.getReflectionFriendlyQualifiedNameString()));
    		}
    	}
    	
		reinstrumentLoadedClasses(toBeInstrumented, transformer, configRepository, logger);
		agent.IAgent_getModuleFeedback().info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kInitializedBootstrapDynamicInstrumentation));
	}
    
	/**
	 * Performs the dynamic instrumentation of bootstrap classes for the premain branch.
	 */
	public void executePremainTransform( IAgent agent, IDynamicInstrumentationTransformer transformer ) {
        // Read again here, independently of the value the constructor saw.
        boolean isEnabled = agent.IAgent_getIndexedProperties().
        		safeGetBooleanProperty(kEnabledKey, false, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        
        if (!isEnabled) {
            this.fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kBootstrapDisabled));
            return;
        }
        
        // Null means the constructor built no transformer, either because it saw the feature
        // disabled or because the type check failed.
        if (fTransformer == null)
        {
            this.fLog.warn(fModule, kInvalidTransformerType);
            return;
        }
        
        // Both casts require the same transformer object to also implement IAutoProbeConfig and
        // ICompilerLogger; otherwise a ClassCastException is thrown.
        IAutoProbeConfig configRepository = (IAutoProbeConfig)transformer;
        ICompilerLogger logger = (ICompilerLogger)transformer;
		// The premain list is resolved and loaded before the transformer is registered, and
		// registration comes before the redefinition below.
		List<IClassName> toBeInstrumented = loadPremainClasses(configRepository);
        
        // register the bootstrap class file transformer
        registerClassFileTransformer(agent);
    	
		reinstrumentLoadedClasses(toBeInstrumented, transformer, configRepository, logger);
		agent.IAgent_getModuleFeedback().info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(kInitializedBootstrapDynamicInstrumentationPremain));
	}
}
