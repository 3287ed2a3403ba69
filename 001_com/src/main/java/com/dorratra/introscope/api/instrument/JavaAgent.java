/*
 * Starts a bytecode-instrumentation agent in the running JVM, either at launch through premain or
 * after startup through agentmain, and can also run a trial start that checks an agent update.
 * Both start paths register an OnInstrumentationAcceptedCallback with AInstrumentationHelper; when
 * it fires, the callback prepares module access, picks a class redefinition delegate and adds the
 * shared sTransformer. On the agentmain path, some already-loaded classes are first retransformed
 * by dedicated transformers, with retries, through the static bootstrapRetransformClassMap, latch
 * and re-attempt counter. The system property com.dorratra.introscope.agent.starter records which
 * entry point ran first, and agentmain reads it to decide whether to repeat the environment
 * checks.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TransformerNotAvailableException;
import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.upgrade.merge.MergeAdministrator;
import com.dorratra.introscope.agent.upgrade.merge.StatusErrorLogger;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.util.JavaVersion;
import com.dorratra.introscope.api.instrument.attach.transformers.ClassLoaderTransformer;
import com.dorratra.introscope.api.instrument.attach.transformers.JBossModuleSystemPackagePropertyFix;
import com.dorratra.introscope.api.instrument.attach.transformers.JBossTransformer;
import com.dorratra.introscope.api.instrument.attach.transformers.WlpOsgiTransformer;
import com.dorratra.introscope.properties.IntroscopePropertyUtilities;
import com.dorratra.util.feedback.DefaultValidationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.hot.ConfigurationManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
* This is main class for the Introscope Agent Java Instrumentation Java Agent
*/
public class JavaAgent
{
    
    /**
     * Single transformer instance shared by both start paths; premain adds it through
     * addTransformer(), agentmain adds it directly with retransformation enabled.
     */
    static final ClassFileTransformer sTransformer = new ClassFileTransformerImpl();
    /**
     * Set only by agentmain, inside a lock on AgentShim.class, so a second agentmain call does not
     * add sTransformer again.
     */
    static boolean sTransformerAdded = false;

    /*
     * Classes to retransform at agentmain start, with their transformer.
     */
    private static class bootstrapRetransformClassInfo
    {
        /**
         * Filled by bootstrapRetransform with every loaded class whose name matches the map key,
         * which can be more than one when several loaders define the same name; cleared after each
         * scan or retransform.
         */
        public List<Class> loadedClasses;
        public ClassFileTransformer transformer;
        public String description;
    }

    /**
     * Insertion order is kept, so entries are retransformed in the order agentmain registers them;
     * null means nothing is pending, and bootstrapRetransform resets it to null when it finishes
     * or gives up.
     */
    private static LinkedHashMap<String, bootstrapRetransformClassInfo> bootstrapRetransformClassMap = null;
    /**
     * Replaced with a fresh latch for each map entry during bootstrapRetransform, sized to that
     * entry's loaded class count; public and volatile so code outside this class can count it down
     * while the agent thread waits.
     */
    public static volatile CountDownLatch bootstrapRetransformLatch = null;
    /**
     * Counts failed scans from 0; reaching 11 makes bootstrapRetransform give up and set it to -1,
     * which agentmain and initializeAgentMain treat as the signal to stop startup.
     */
    public static int bootstrapRetranformReAttempts = 0;
    
    /**
     * True on Java 9 and later, where the module system needs the extra opening and export steps
     * below.
     */
    static boolean isJPMSJava = JavaVersion.CURRENT.satisfies(">=9");

	/**
	 * Validates an agent update before the launcher switches to it: merges the configuration of
	 * the update into the configuration folder and starts the agent in validation mode. The
	 * messages go to the update's status log.
	 * @return true if the merge and the trial start succeeded
	 */
	public static boolean validate(final String agentArgs, final Instrumentation instrumentation, final String updateDir, final String configDir, final String mergeRules, final String upgradeStatusLog){

		// If the status log cannot be created, validation fails at once and nothing is written,
		// since there is nowhere to report.
		StatusErrorLogger statusLogger = null;
		try {
			statusLogger = new StatusErrorLogger(upgradeStatusLog);
		} catch (final IOException e) {
			return false;
		}

		// Version details are logged before the merge, so the status log identifies the artifact
		// even when the merge fails.
		retrieveInfoFromManifest(statusLogger);

		try {
			MergeAdministrator.doMerge(updateDir, configDir, mergeRules, false);
		} catch (final MergeException e) {
			// A merge failure is saved to the status log and ends validation before any trial
			// start of the agent.
			statusLogger.error(e.getMessage());
			statusLogger.save();
			return false;
		}

		// The boolean returned here is ignored; success is judged only by the validation channel
		// that initializeAgent installs when validate is true.
		initializeAgent(agentArgs, instrumentation, true);

		final IValidationFeedbackChannel channel = AInstrumentationHelper.getValidationFeedbackChannel();
		for (final String info : channel.getInfos()) {
			statusLogger.info(info);
		}
		// The channel's error state decides the result. Infos are written before errors.
		final boolean result = !channel.hasError();
		for (final String error : channel.getErrors()) {
			statusLogger.error(error);
		}

		statusLogger.save();

		return result;
	}

	private static void retrieveInfoFromManifest(final StatusErrorLogger statusLogger){
		// A null result means the class was not loaded from a jar, and only a failure notice is
		// logged.
		final String fileName = getManifestUrl();
		if(fileName == null){
			statusLogger.info("Failed to retrieve Agent version information");
		}else{
			try {
				// Any failure while opening or parsing the manifest is swallowed, so no artifact
				// line is logged; attributes that are present but missing print as "null" in the
				// message.
				final Manifest manifest = new Manifest(new URL(fileName).openStream());
				final Attributes attribs = manifest.getMainAttributes();
				final String jar = attribs.getValue("Boot-Class-Path");
				final String name = attribs.getValue("com-wily-Name");
				final String release = attribs.getValue("com-wily-Release");
				final String build = attribs.getValue("com-wily-Build");

				statusLogger.info("Artifact: " + jar + " name: " + name + " release: " + release + " build: " + build);

			} catch (final Exception e) {
			}
		}
	}

	private static String getManifestUrl(){
		String manifestUrlString = null;

		final Class<?> clazz = JavaAgent.class;
		// Builds an absolute resource name, e.g. com.dorratra.introscope.api.instrument.JavaAgent
		// becomes /com/dorratra/introscope/api/instrument/JavaAgent.class.
		final String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
		final URL url = clazz.getResource(classFileName);

		final String urlString = url.toString();
		// For a class inside a jar the URL looks like
		// jar:file:/dir/agent.jar!/com/.../JavaAgent.class; keeping everything through "!" and
		// appending gives jar:file:/dir/agent.jar!/META-INF/MANIFEST.MF, while a directory-based
		// URL yields null.
		if(urlString.startsWith("jar:")){
			final int marker = urlString.indexOf("!");
			if(marker != -1){
				manifestUrlString = urlString.substring(0, marker+1) + "/META-INF/MANIFEST.MF";
			}
		}

		return manifestUrlString;
	}

    /**
    * method invoked from VM when agent is loaded
    *
    * @param agentArgs
    * @param instrumentation the instrumentation object
    */
    public static void premain(final String agentArgs, final Instrumentation instrumentation)
    {
        // Socket tracing and module opening run before the monitoring check, so they take effect
        // even when the agent then exits.
        prepareForSocketTracing(instrumentation);
        openUpReflectionForAgent(instrumentation);

        // Since both premain() and agentmain() are in the same jar, premain overrides this value
        System.setProperty("com.dorratra.introscope.agent.starter", "premain");
        
        // We disable monitoring if environment flag is set to false
        String monitor = System.getenv("CA_APM_MONITORING_ENABLED");
        // Only an explicitly set value other than "true" (case-insensitive) stops the agent, so
        // "false" or "no" disables it while an absent variable lets startup continue.
        if(monitor != null && (!Boolean.parseBoolean(monitor))){
        	System.out.println("CA APM: Monitoring disabled by environment variable CA_APM_MONITORING_ENABLED, agent exiting");
        	return;
        }
        
        // Module setup for the agent runs before either startup mode is chosen.
        startAgentModulesSetup(instrumentation);

        String startupMode = getStartupMode();
        // Default mode is "legacy"; only "neo" in any letter case takes the delayed path.
        if (startupMode.equalsIgnoreCase("neo"))
        {
            if (instrumentation.isRetransformClassesSupported())
              {
                // In neo mode the real start runs on a background thread that sleeps and then
                // calls agentmain; because the starter property is already "premain", agentmain
                // skips its own support, options and monitoring checks.
                final Thread agent = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // NEO mode: Startup Delay Enabled by default.
                        long delay = getStartupDelay();
                        try
                        {
                            // The delay is in seconds, so the default "300" becomes 300000 ms, a
                            // five-minute wait; an interrupt just ends the wait early.
                            Thread.sleep(delay * 1000L);
                        }
                        catch (java.lang.InterruptedException e)
                        {
                        }
                        JavaAgent.agentmain(agentArgs, instrumentation);
                    }
                });
                // Daemon thread, so the pending delayed start never keeps the JVM alive on its
                // own.
                agent.setDaemon(true);
                agent.start();
                return;
              }
            else
            {
                // Without retransformation support the delayed start could not instrument classes
                // loaded during the delay, so startup falls through to the synchronous legacy
                // path.
                System.out.println("CA APM: Switching from 'neo' to 'legacy' startup mode, since retransformation is not supported by AgentNoRedefNoRetrans.jar");
            }
        }

        // Legacy mode initializes the agent synchronously inside premain, before the application
        // main method runs.
        initializeAgent(agentArgs, instrumentation, false);
    	if (JBossTransformer.isJBoss())
    	{
            try {
				IAgent agent = AgentShim.getAgent();
				IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
				final JBossModuleSystemPackagePropertyFix jbossFix = new JBossModuleSystemPackagePropertyFix(agent, feedback);
				// The listener for the "org/jboss" prefix is registered only when the agent is a
				// Java2EnterpriseAgent; other agent types get no fix.
				if (agent instanceof Java2EnterpriseAgent)
				{
					Java2EnterpriseAgent j2agent = (Java2EnterpriseAgent) agent;
					j2agent.addClassLoaderListener("org/jboss", jbossFix);
				}
			} catch (AgentNotAvailableException e) {
				System.out.println("Agent not available, when attempting to initialize JBoss fix.");
			}
    	}
    }

    private static void prepareForSocketTracing(final Instrumentation instrumentation) {
        try {
            boolean disableDynamicSocketTracing = false;
            boolean isSocketPatchModuleSet = false;

            // Any failure reading the JVM arguments is caught by the outer handler and skips
            // socket tracing entirely.
            final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            for (final String argument : arguments) {
                // An argument counts as the socket patch only if it contains both "patch-module"
                // and "AgentSocket".
                if ((argument.indexOf("patch-module") != -1) && (argument.indexOf("AgentSocket") != -1)) {
                    isSocketPatchModuleSet = true;
                }
                if (argument.indexOf("disable-dynamic-socket-tracing") != -1) {
                    disableDynamicSocketTracing = true;
                }
            }
            // The dynamic socket transformer is added only on Java 9 and later, when no socket
            // patch-module argument is present and no disabling argument was given; any failure
            // adding it is ignored.
            if (!disableDynamicSocketTracing && (isJPMSJava && !isSocketPatchModuleSet)) {
                try {
                    instrumentation.addTransformer(new SocketCFT(instrumentation));
                } catch (final Exception e1) {}
            }
        } catch (final Exception e) {
            return;
        }
    }

    private static long getStartupDelay()
    {
        // The environment variable takes precedence over the system property; the property default
        // is "300" seconds.
        String startupDelay = System.getenv("apmenv_com_dorratra_introscope_agent_startup_delay");
        if (startupDelay == null)
        {
            startupDelay = System.getProperty("com.dorratra.introscope.agent.startup.delay", "300");
        }
        long delay;
        try 
        {
        	// A non-numeric value falls back to the constant default instead of failing the
        	// delayed start.
        	delay = Long.parseLong(startupDelay);
        }
        catch (NumberFormatException nfe) 
        {
        	System.out.println("CA APM: Invalid delay value supplied to com.dorratra.introscope.agent.startup.delay. Please proved a valid value in seconds.");
        	delay = KAgentConstants.kAgentStartupDelayDefaultLong;
        }
        return delay;
    }

    private static String getStartupMode()
    {
        // As with the delay, the environment variable wins over the system property, which
        // defaults to "legacy".
        String startupMode = System.getenv("apmenv_com_dorratra_introscope_agent_startup_mode");
        if (startupMode == null)
        {
            startupMode =
                System.getProperty("com.dorratra.introscope.agent.startup.mode", "legacy");
        }
        return startupMode;
    }
    
    private static void startAgentModulesSetup(final Instrumentation inst) {
    	
    	if(isJPMSJava) {
    		try 
        	{  	
        		// The enabler is loaded by name and called reflectively, so it is resolved only
        		// when this Java 9+ branch runs; any failure is printed and startup continues.
        		Class agentModuleLoader =  Class.forName("com.dorratra.introscope.api.instrument.AgentJPMSEnabler");
        		Method modulesSetUp = agentModuleLoader.getDeclaredMethod("getInstance", Instrumentation.class);
				modulesSetUp.invoke(null, inst);
        	} 
        	catch(Exception e) {
        		System.out.println("Error loading AgentJPMSEnabler: "+ e);
        	}
    	}
    }

    
    private static void openUpReflectionForAgent(final Instrumentation instrumentation)
    {
        if (isJPMSJava) {
            try {
                // Same reflective pattern as startAgentModulesSetup; a Throwable is caught so even
                // linkage errors do not stop the agent.
                Class bootstrapOpenPackages =  Class.forName("com.dorratra.introscope.api.instrument.attach.transformers.BootstrapOpenPackages");
                Method doBootstrapOpening = bootstrapOpenPackages.getDeclaredMethod("doBootstrapOpening", Instrumentation.class);
                doBootstrapOpening.invoke(null, instrumentation);
            } catch (Throwable t) {
                System.out.println("CA APM: Failed to redefine required modules");
                t.printStackTrace();
            }
        }
        
    }
    
    /**
    * Initializes the agent for a premain start.
    *
    * @param agentArgs
    * @param inst
    */
    private static boolean initializeAgent(final String     agentArgs,
                                           final Instrumentation inst,
                                           boolean          validate)
    {
        boolean rv = true;
        //add input arguments from url if present
        if (agentArgs != null && agentArgs.startsWith("collector:"))
        {
          // With agentArgs "collector:xyz", the first ':' is at index 9, so beginIndex is 10 and
          // "xyz" becomes the remote agent arguments.
          int beginIndex = agentArgs.indexOf(':') + 1;
          AgentShim.sRemoteAgentArgs = agentArgs.substring(beginIndex);
        }

        // The validate flag and its feedback channel are set before initialize so the helper
        // already sees validation mode when the callback fires.
        AInstrumentationHelper.setValidate(validate);
        if(validate)
        {
            AInstrumentationHelper.setValidationFeedbackChannel(new DefaultValidationFeedbackChannel());
        }
        // The callback runs once instrumentation is accepted; inside it module setup comes first,
        // then delegate selection, then transformer registration, and last the bootstrap
        // transform.
        AInstrumentationHelper.initialize(inst, new OnInstrumentationAcceptedCallback()
        {
            public void onInstrumentationAccepted(IInstrumentationAcceptor accepter)
            {
            	IAgent agent = accepter.getAgent();
            	finishAgentModulesSetup(inst, agent);
                // Add the transformers
                if(accepter instanceof IDynamicInstrumentationTransformer)
                {
                    // The redefine/retransform status is derived from agentArgs and the JVM's
                    // capabilities, and drives both the delegate choice and the transformer
                    // registration.
                    JavaRedefineRetransformBean statusOfTransformation = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, inst);
                    IDynamicInstrumentationTransformer iService = (IDynamicInstrumentationTransformer) accepter;
                    if(iService != null)
                    {
                      AClassRedefinitionDelegate classRedefinitionDelegate = getDelegate(inst, statusOfTransformation, agent);
                      if (classRedefinitionDelegate != null)
                        {
                            iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
                        }
                        else
                        {
                            agent.IAgent_getModuleFeedback().warn("The redefinition delegate is not set");
                        }
                    }
                    else
                    {
                        agent.IAgent_getModuleFeedback().warn("The default Dynamic InstrumentationTransformer has not been found");
                    }

                    agent.IAgent_getModuleFeedback().trace("Adding java level transformer");
                    // Adds sTransformer with retransformation when supported and suggested,
                    // otherwise with the one-argument form.
                    addTransformer(inst, statusOfTransformation, agent.IAgent_getModuleFeedback());

                    // The second deep-inheritance implementation starts only when this JVM was
                    // started through premain and the version property is "2"; the default "1"
                    // skips it.
                    if (System.getProperty("com.dorratra.introscope.agent.starter").equals("premain") && 
                    		System.getProperty("com.dorratra.introscope.deepInheritance.implementationVersion","1").equals("2")) 
                    {
                    	DeepInheritanceHelper.initialize(agent);
                    }
                    
                    if(iService != null)
                    {
                        agent.IAgent_getModuleFeedback().trace("Executing Premain transformation");
                        // The bootstrap transform runs after sTransformer is registered.
                        iService.executeBootstrapTransform();
                    }
                    else
                    {
                        agent.IAgent_getModuleFeedback().trace("The default Dynamic InstrumentationTransformer has not been found");
                    }
                    agent.IAgent_getModuleFeedback().trace("Done with premain.");
                }
            }
        });

        // initialize the agent's shim
        try
        {
            // The premain path passes true here while initializeAgentMain passes false; a failure
            // only turns the return value false and does not stop the remaining steps.
            Java2PostConstructionInitializationHelper.initialize(new Java15AgentInitializationCallBack(true));
        }
        catch(Exception e)
        {
            rv = false;
        }

        try
        {
            // Copies the agent into a static field of the separately named agent.main.AgentShim
            // class; if the agent is missing, the error is handed to AgentShim.handleError and the
            // shim is still initialized below.
            agent.main.AgentShim.kAgent = AgentShim.getAgent();
        }
        catch (AgentNotAvailableException e)
        {
            AgentShim.handleError("Agent Unavailable", e);
        }
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
        // False only when the post-construction initialization threw.
        return rv;
    }

    /**
	 * This main method is called when the agent is loaded in the middle of the JVM enabling
	 * post start attach to work with the CA APM Java Agent.
	 * 
	 * @param agentArgs
	 *            arguments to the agent initialization
	 * @param inst
	 *            Instrumentation api for this running instance of the Introscope agent
	 */
	public static void agentmain(String agentArgs, final Instrumentation inst) {
		// Local constant compared against the starter property, which premain sets before anything
		// else.
		final String kPremainStarter = "premain";
   	 	String starter = System.getProperty("com.dorratra.introscope.agent.starter", null);
   	 	
	   	// Since both premain() and agentmain() are in the same jar, premain overrides agent starter
        // If there were a premain starter call no need to call agentmain
	   	if (starter == null || !(starter.equals(kPremainStarter))) {
	        
	   		// Agentmain needs retransformation because the target classes are already loaded when
	   		// it runs.
	   		if (! inst.isRetransformClassesSupported() )
	   		{
	            System.out.println("CA APM: Retransformation is disabled in this JVM. Please enable retransformation if you wish to use CA APM");
	            return;
	        }
	   		
	   		// When the argument names the options file, it is read as a path and only its first
	   		// line becomes the agent arguments; an empty file leaves agentArgs null.
	   		if (agentArgs != null && agentArgs.contains("ca-apm-java-agent.options")) {
	        	String agentOptionsPath = agentArgs; 
	        	agentArgs = null;
				try 
				{
					BufferedReader bufferedReader = new BufferedReader(new FileReader(agentOptionsPath));
					String line = bufferedReader.readLine();
					bufferedReader.close();
					if(line != null )
						agentArgs = line;
					
				} catch (IOException ioe) {
					// An unreadable options file aborts before any system property has been
					// loaded, so no cleanup is needed.
					System.out.println("CA APM: Exception reading provided agentOptions. Agent Loading Terminated. Please correct agent options and redeploy UMA");
					ioe.printStackTrace();
					return;
				}
	        }
	        // Loads the agent arguments into system properties; the exits that follow call
	        // cleanSystemProperties to undo this.
	        IntroscopePropertyUtilities.loadSystemProperties(agentArgs);
	        // Here we disable agent if CA_APM_MONITORING_ENABLED is false or does not exist and we are
            // using whitelist.
		    String monitor = System.getenv("CA_APM_MONITORING_ENABLED");
	        if (monitor == null)
	        {
	        	// In whitelist auto-attach mode a missing monitoring variable stops the agent
	        	// unless com.dorratra.autoattach.overridden is "true".
	        	if("whitelist".equals(System.getProperty("com.dorratra.autoattach.mode")) && (! Boolean.parseBoolean(System.getProperty("com.dorratra.autoattach.overridden", "false"))))
				{
					System.out.println("CA APM: Environment variable CA_APM_MONITORING_ENABLED not found while running in whitelist mode, agent exiting");
					IntroscopePropertyUtilities.cleanSystemProperties();
					return;
				}
	        }
    		// We diable monitoring if environment flag is set to false
	        else if(!Boolean.parseBoolean(monitor))
	        {
				System.out.println("CA APM: Monitoring disabled by environment variable CA_APM_MONITORING_ENABLED, agent exiting");
				IntroscopePropertyUtilities.cleanSystemProperties();
				return;
			}
		}
	   	
	   	// Set only after the checks pass, so later calls see "agentmain" and repeat the checks
	   	// instead of skipping them.
	   	System.setProperty("com.dorratra.introscope.agent.starter", "agentmain");
	   	System.out.println("CA APM: Initiated Java Agent");
	   	openUpReflectionForAgent(inst);
        startAgentModulesSetup(inst);
        
        if(isJPMSJava) {
	   		try 
	    	{  	
	    		Class bootstrapOpenPackages =  Class.forName("com.dorratra.introscope.api.instrument.attach.transformers.BootstrapOpenPackages");
	    		Method doBootstrapOpening = bootstrapOpenPackages.getDeclaredMethod("doBootstrapOpening", Instrumentation.class);
				doBootstrapOpening.invoke(null, inst);
	    	} catch (Throwable t) {
		    	System.out.println("CA APM: Failed to redefine required modules");
		    	t.printStackTrace();

	    	}
	   	}

        // With deferred instrumentation the ClassLoader class is queued for a bootstrap
        // retransform, and ClassFileTransformerImpl is switched into its agentmain behavior.
        if (Boolean.parseBoolean(System.getProperty("com.dorratra.introscope.defer.instrumentation", "false")))
        {
            System.out.println("CA APM: Deferring Load Time Transformation");
            addBootstrapRetransformClass("java.lang.ClassLoader", new ClassLoaderTransformer(), "ClassLoader");
            ClassFileTransformerImpl.agentMain = true;
        }

        if (JBossTransformer.isJBoss())
        {
            try { Thread.sleep(5000); } catch (InterruptedException ie) { }
            // Queued after a five-second pause, behind the ClassLoader entry if that was added, so
            // it is retransformed after it.
            addBootstrapRetransformClass("org.jboss.modules.Module", new JBossTransformer(), "JBoss");
        }

        if (WlpOsgiTransformer.isEquinoxOsgi())
        {
            addBootstrapRetransformClass("org.eclipse.osgi.internal.framework.EquinoxContainer", new WlpOsgiTransformer(), "WLP");
        }

        // May block for a long time: bootstrapRetransform can retry for up to about 110 seconds
        // and then wait up to 15 seconds per entry.
        initializeAgentMain(agentArgs, inst);

        // -1 means the bootstrap retransform gave up, so the loaded system properties are removed
        // and no transformer or retransformer is started.
        if (bootstrapRetranformReAttempts == -1)
        {
            IntroscopePropertyUtilities.cleanSystemProperties();
            return;
        }

        ContinuousRetransformer retransformer = null;
        try
        {
          // A missing agent leaves retransformer null but still adds sTransformer; a missing
          // transformer ends agentmain before sTransformer is added and without cleaning the
          // system properties.
          retransformer = new ContinuousRetransformer(inst, AgentShim.getAgent());
        }
        catch (AgentNotAvailableException anae)
        {
        }
        catch (TransformerNotAvailableException tnae)
        {
        	// When auto-probe or dynamic instrumentation are disabled, just log a notice to the console
        	System.err.println("CA APM: Agent cannot proceed without AutoProbe. If you have AutoProbe or Dynamic Instrumentation disabled, please enable them. It may also be that your agent profile path is incorrect or the agent profile property was not set. Please restart your process once corrected. Much Love. Team APM");
            return;
        }

        synchronized (AgentShim.class)
        {
          // The lock and flag keep sTransformer from being added twice when agentmain runs more
          // than once.
          if (!sTransformerAdded)
          {
            System.out.println("CA APM: Adding Transformer");
            inst.addTransformer(sTransformer, true);
            sTransformerAdded = true;
            try
            {
              DeepInheritanceHelper.initialize(AgentShim.getAgent());
            }
            catch (AgentNotAvailableException anae) 
            {
            }
          }
        }
        // The retransformer thread starts only after sTransformer is registered, and as a daemon
        // it does not hold the JVM open.
        if (retransformer != null) 
        {
            retransformer.setName("Agent: Continuous Retransformer");
            retransformer.setDaemon(true);
            retransformer.start();
        }
        // Reached only on a full start; the early-exit paths clean system properties instead.
        IntroscopePropertyUtilities.clearStateOnSuccess();
	}

    private static boolean initializeAgentMain(final String     agentArgs,
                                               final Instrumentation inst)
    {
        // Unlike initializeAgent, this callback only registers the bootstrap transformer and does
        // not add sTransformer, which agentmain adds itself later.
        AInstrumentationHelper.initialize(inst, new OnInstrumentationAcceptedCallback()
        {
            public void onInstrumentationAccepted(IInstrumentationAcceptor accepter)
            {
            	IAgent agent = accepter.getAgent();
            	finishAgentModulesSetup(inst, agent);
            	// Add the transformers
                if(accepter instanceof IDynamicInstrumentationTransformer)
                {
                    JavaRedefineRetransformBean statusOfTransformation = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, inst);
                    IDynamicInstrumentationTransformer iService = (IDynamicInstrumentationTransformer) accepter;
                    if(iService != null)
                    {
                        AClassRedefinitionDelegate classRedefinitionDelegate = getDelegate(inst, statusOfTransformation, agent);
                        if (classRedefinitionDelegate != null)
                        {
                            iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
                        }
                        else
                        {
                            agent.IAgent_getModuleFeedback().warn("The redefinition delegate is not set");
                        }

                        agent.IAgent_getModuleFeedback().trace("Registering Bootstrap Transformer");
                        iService.registerBootstrapTransformer();
                    }
                    else
                    {
                        agent.IAgent_getModuleFeedback().warn("The default Dynamic InstrumentationTransformer has not been found");
                    }

                    agent.IAgent_getModuleFeedback().trace("Done with agentmain.");
                }
            }
        });

        // Runs the queued retransforms after the callback is registered and before the shim is
        // initialized; giving up skips the shim initialization entirely.
        bootstrapRetransform(inst);
        if (bootstrapRetranformReAttempts == -1)
            return false;

        boolean rc = true;
        // initialize the agent's shim
        try
        {
            // Same shim steps as initializeAgent but with false passed to the callback; rc turns
            // false only if this throws.
            Java2PostConstructionInitializationHelper.initialize(new Java15AgentInitializationCallBack(false));
        }
        catch(Exception e)
        {
            rc = false;
        }

        try
        {
            agent.main.AgentShim.kAgent = AgentShim.getAgent();
        }
        catch (AgentNotAvailableException e)
        {
            AgentShim.handleError("Agent Unavailable", e);
        }
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
        return rc;
    }

    private static void addBootstrapRetransformClass(
                                                     String classname,
                                                     final ClassFileTransformer transformer,
                                                     String description)
    {
        // The map is created lazily; registering the same class name again replaces the earlier
        // transformer and description.
        if (bootstrapRetransformClassMap == null)
            bootstrapRetransformClassMap = new LinkedHashMap<String, bootstrapRetransformClassInfo>();

        bootstrapRetransformClassInfo info = new bootstrapRetransformClassInfo();
        info.loadedClasses = new ArrayList<Class>();
        info.transformer = transformer;
        info.description = description;

        bootstrapRetransformClassMap.put(classname, info);
    }

    private static void bootstrapRetransform(final Instrumentation inst)
    {
        // Nothing was queued, so there is nothing to retransform or wait for.
        if (bootstrapRetransformClassMap == null)
            return;
        
        // After scans with counter values 0 through 10 have failed, the eleventh recursion gives
        // up: 11 waits of 10 seconds, about 110 seconds in total, before the counter is set to -1.
        if (bootstrapRetranformReAttempts == 11){
            bootstrapRetranformReAttempts = -1;
            bootstrapRetransformClassMap.clear();
            bootstrapRetransformClassMap = null;
            return;
        }
        // Summarize classes that are ready to be retransformed
        Class<?>[] allClasses = inst.getAllLoadedClasses();
        for (Class<?> clazz : allClasses)
        {
            bootstrapRetransformClassInfo info = bootstrapRetransformClassMap.get(clazz.getName());
            if (info != null)
                info.loadedClasses.add(clazz);
        }

        boolean reAttempt = false;
        // Retransformation waits until every queued class has been loaded; the first entry with no
        // loaded class triggers a retry, and the loop stops there.
        for (Map.Entry<String, bootstrapRetransformClassInfo> info : bootstrapRetransformClassMap.entrySet())
        {
            if (info.getValue().loadedClasses.size() == 0)
            {
                reAttempt = true;
                if (bootstrapRetranformReAttempts == 10)
                    System.out.println("CA APM: Bootstrap retransform for " + info.getKey() + " unsuccessful. CA APM exiting");
                break;
            }
        }

        if (reAttempt)
        {
            // Collected classes are discarded so the next scan starts empty and does not add
            // duplicates.
            for (bootstrapRetransformClassInfo info : bootstrapRetransformClassMap.values())
                info.loadedClasses.clear();
            bootstrapRetranformReAttempts++;
            try { Thread.sleep(10000); } catch (InterruptedException ie) {}
            // Retries by recursion after a 10-second sleep; the return stops this frame from also
            // running the retransform below.
            bootstrapRetransform(inst);
            return;
        }

        for (Map.Entry<String, bootstrapRetransformClassInfo> info : bootstrapRetransformClassMap.entrySet())
        {
            bootstrapRetransformClassInfo value = info.getValue();
            if (value.loadedClasses.size() > 0)
            {
                // Each entry gets its own latch so that waiting for one entry's classes does not
                // depend on another's.
                bootstrapRetransformLatch = new CountDownLatch(value.loadedClasses.size());
                // Added with retransformation enabled before retransformClasses so this
                // transformer sees the classes, and removed afterwards so it affects only this
                // bootstrap step.
                inst.addTransformer(value.transformer, true);
                for (Class<?> clazz : value.loadedClasses)
                {
                    try
                    {
                        inst.retransformClasses(clazz);
                    }
                    catch (Throwable t)
                    {
                        System.out.println("CA APM: Can't retransform " + value.description);
                        // A failed class counts the latch down itself, so the wait below does not
                        // stall on a class that was never retransformed.
                        bootstrapRetransformLatch.countDown();
                    }
                }

                try
                {
                    // The wait is capped at 15 seconds; on timeout or interrupt the transformer is
                    // still removed and processing moves to the next entry.
                    bootstrapRetransformLatch.await(15, TimeUnit.SECONDS);
                }
                catch (InterruptedException ie)
                {
                    System.out.println("CA APM: Wait for " + value.description + " configuration interrupted");
                }
                inst.removeTransformer(value.transformer);
                value.loadedClasses.clear();
            }
        }

        // Dropping the map makes any later call return immediately.
        bootstrapRetransformClassMap.clear();
        bootstrapRetransformClassMap = null;
    }

    private static boolean addTransformer(Instrumentation i, JavaRedefineRetransformBean status, IModuleFeedbackChannel feedback)
    {
        try
        {
            // The retransforming form is tried only when the JVM supports it and the status bean
            // both allows and suggests it; otherwise the one-argument form below is used.
            if (i.isRetransformClassesSupported() && status.fCanRetransform && status.fSuggestRetransform)
            {
                feedback.info("Try and add transformer that can retransform classes");
                // The two-argument addTransformer is found and called through reflection on the
                // runtime instrumentation class, so any lookup or call failure is logged at debug
                // level and falls through.
                Method addTransformerMethod = i.getClass().getMethod("addTransformer", new Class[] {ClassFileTransformer.class, boolean.class});
                addTransformerMethod.invoke(i,new Object[]{sTransformer, Boolean.TRUE});
                return true;
            }
        }
        catch (SecurityException e)
        {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            feedback.debug("Class retransformation not supported by JVM");
        }
        catch (IllegalArgumentException e)
        {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        }
        catch (ClassCastException e)
        {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        }

        feedback.info("Try and add transformer using java5 API");
        // Fallback path: the transformer is registered without retransformation capability, and
        // the method returns false to report it.
        i.addTransformer(sTransformer);
        return false;
    }

    private static AClassRedefinitionDelegate getDelegate(Instrumentation inst, JavaRedefineRetransformBean status, IAgent agent)
    {
      // Precedence: forced retransformation, then forced redefinition, then retransformation when
      // both allowed and suggested, otherwise redefinition as the default.
      String  delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
      
      if (status.fPropertyForceRetransformation)
      {
          delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
      }
      else if (status.fPropertyForceRedefinition)
      {
          delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
      }
      else if (status.fCanRetransform && status.fSuggestRetransform)
      {
          delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
      }
      else 
      {
          delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
      }

      agent.IAgent_getModuleFeedback().info("Using delegate class =" + delegateClassName);
      try
      {
        Class delegateClass = Class.forName(delegateClassName);
        try
        {
          // The chosen class must have a public constructor taking (Instrumentation, IAgent) and
          // must be a subtype of AClassRedefinitionDelegate for the cast below.
          final Constructor constructor = delegateClass.getConstructor(new Class[] { java.lang.instrument.Instrumentation.class, IAgent.class});
          try
          {
            final Object result = constructor.newInstance(new Object[] {inst, agent});
            return (AClassRedefinitionDelegate) result;
          }
          catch (IllegalArgumentException iae)
          {
            // Each failure is reported as an error and returns null, which the callers report as a
            // warning that no delegate is set.
            agent.IAgent_getModuleFeedback().error("Unexpected argument exception when instatiating delegate class " + delegateClassName);
            return null;
          }
          catch (InstantiationException ie)
          {
            agent.IAgent_getModuleFeedback().error("Unable to instatiate delegate class " + delegateClassName);
            return null;
          }
          catch (IllegalAccessException iae)
          {
            agent.IAgent_getModuleFeedback().error("Unable to access instatiation for delegate class " + delegateClassName);
            return null;
          }
          catch (InvocationTargetException ite)
          {
            agent.IAgent_getModuleFeedback().error("Exception when instatiating delegate class " + delegateClassName);
            return null;
          }
        }
        catch (SecurityException se)
        {
          agent.IAgent_getModuleFeedback().error("Unable to access delegate class " + delegateClassName);
          return null;
        }
        catch (NoSuchMethodException nsme)
        {
          agent.IAgent_getModuleFeedback().error("Unable to find constructor for delegate class " + delegateClassName);
          return null;
        }
      }
      catch (ClassNotFoundException cnfe)
      {
        agent.IAgent_getModuleFeedback().error("Unable to find delegate class " + delegateClassName);
        return null;
      }
    }
        
	private static void finishAgentModulesSetup(final Instrumentation inst, final IAgent agent) {
    	try {
    	// Any exception in the whole setup, including reflective lookup failures, is caught by the
    	// outer handler; only Java 9 and later do anything here.
    	if(isJPMSJava) {
	    	boolean disableDynamicExports = false;
	    	ConfigurationManager confManager = AgentShim.getAgent().IAgent_getConfigurationManager();
	    	try {
	    		// If the property cannot be read, dynamic exports stay enabled.
	    		disableDynamicExports = Boolean.parseBoolean(confManager.getProperty("introscope.agent.dynamicmoduleexports.disable"));
	    	} catch(Exception e) {
	    		// Do Nothing!
	    	}
	    	if(! disableDynamicExports) {
	    		final List extensions =  agent.IAgent_getExtensionAdministrator().getExtensionsList();
	    		String extraExports = null;
	    		try {    	
	    			// An unreadable property leaves extraExports null, which is passed on as is.
	    			extraExports = confManager.getProperty("introscope.agent.extraexports");
	    		} catch(Exception e) {
		    		// Do Nothing!
		    	}
	    		// Calls AgentJPMSEnabler.finishSetup reflectively with the agent's extension list
	    		// and any extra exports, after startAgentModulesSetup has run earlier in startup.
	    		Class agentModuleLoader =  Class.forName("com.dorratra.introscope.api.instrument.AgentJPMSEnabler");
	    		Method finishSetupMethod = agentModuleLoader.getDeclaredMethod("finishSetup", Instrumentation.class, List.class, String.class);
	    		finishSetupMethod.invoke(null, inst, extensions, extraExports);
	    	} else {
	    		System.out.println("CA APM: Dynamic export is disabled via the Introscope property 'introscope.agent.dynamicmoduleexports.disable' ");
	    		AgentShim.getAgent().IAgent_getModuleFeedback().info("Dynamic export is disabled via the Introscope property 'introscope.agent.disableDynamicExports'");
	    	}
        }
        } catch (Exception e){
        	// The report is wrapped in its own try so a failure to reach the agent's feedback
        	// channel is not thrown back into the instrumentation callback.
        	try {
	        	System.out.println("CA APM: Error in finishAgentModulesSetup  "+ e);
	        	AgentShim.getAgent().IAgent_getModuleFeedback().info("Error setModulePrivileges "+ e );
        	} catch(Exception e1) {
        		// Do Nothing!
        	}
        }
    }
}
