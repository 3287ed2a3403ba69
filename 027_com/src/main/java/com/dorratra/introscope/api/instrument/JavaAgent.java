/*
 * Starts a bytecode instrumentation agent in three ways: at JVM launch (premain), when attached to
 * a running JVM (agentmain), or in a validation run that merges configuration and records results
 * in a status log. Each path registers an acceptance callback with AInstrumentationHelper, runs
 * post-construction initialization, publishes the agent into the shim and initializes the probe
 * builder entry point. The callback enables module access on Java 9 and later, then picks a
 * redefinition or retransformation delegate. Attach mode can first retransform selected
 * already-loaded classes one group at a time. Both paths share the single class file transformer
 * held in sTransformer.
 */
package com.dorratra.introscope.api.instrument;

import agent.main.AgentShim;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.upgrade.merge.MergeAdministrator;
import com.dorratra.introscope.agent.upgrade.merge.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.StatusErrorLogger;
import com.dorratra.introscope.api.instrument.attach.transformers.ClassLoaderTransformer;
import com.dorratra.introscope.api.instrument.attach.transformers.JBossTransformer;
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
import java.lang.instrument.UnmodifiableClassException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Raw Class lists and Object-array reflection calls below would otherwise produce unchecked and
 * rawtypes warnings.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })

public class JavaAgent {

	// Holds one deferred retransformation job: the loaded classes whose name matched, the
	// transformer to apply to them, and a label used in console messages.
	private static class bootstrapRetransformClassInfo{
		public List<Class> loadedClasses;
		public ClassFileTransformer transformer;
		public String description;
	}

	// Created lazily by addBootstrapRetransformClass and reset to null by bootstrapRetransform.
	// Insertion order is kept, so the jobs run in the order they were registered, and registering
	// the same name twice replaces the earlier job.
	private static LinkedHashMap<String, bootstrapRetransformClassInfo> bootstrapRetransformClassMap = null;

	// Public and volatile so that code outside this method can count it down and the waiting
	// thread sees each new latch. bootstrapRetransform replaces it for every job that has matching
	// loaded classes.
	public static volatile CountDownLatch bootstrapRetransformLatch = null;

	// One shared transformer instance, registered by the premain path through addTransformer and
	// by the attach path in agentmain.
	static final ClassFileTransformer sTransformer = new ClassFileTransformerImpl();
    // Read and set only inside agentmain's block synchronized on the shim class, so repeated
    // attaches register sTransformer once.
    static boolean sTransformerAdded = false;
    // Computed once when the class initializes. A version that cannot be parsed yields -1, which
    // leaves this false.
    static boolean isJPMSJava = getJavaVersion() >= 9;

	// Returns false without writing anything if the status log cannot be opened. A failed
	// configuration merge is recorded and saved before returning false. Otherwise the agent is
	// initialized in validation mode, and its infos and errors are copied into the log before it
	// is saved.
	public static boolean validate(final String agentArgs, final Instrumentation instrumentation, final String updateDir, final String configDir, final String mergeRules, final String upgradeStatusLog){

		StatusErrorLogger statusLogger = null;
		try {
			statusLogger = new StatusErrorLogger(upgradeStatusLog);
		} catch (final IOException e) {
			return false;
		}

		// Manifest details are logged before the merge so that they appear even when the merge
		// fails.
		retrieveInfoFromManifest(statusLogger);

		try {
			MergeAdministrator.doMerge(updateDir, configDir, mergeRules, false);
		} catch (final MergeException e) {
			statusLogger.error(e.getMessage());
			statusLogger.save();
			return false;
		}

		final boolean result = initializeAgent(agentArgs, instrumentation, true, statusLogger);

		statusLogger.save();

		return result;
	}

	// Writes a single info line built from the main manifest attributes of the jar holding this
	// class. Any failure while opening or reading the manifest is swallowed, so in that case no
	// line is written.
	private static void retrieveInfoFromManifest(final StatusErrorLogger statusLogger){
		final String fileName = getManifestUrl();
		if(fileName == null){
			statusLogger.info("Failed to retrieve Agent version information");
		}else{
			try {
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

	// Locates this class's own .class resource. The manifest URL is derived only when that
	// resource lives inside a jar. Example: jar:file:/x/a.jar!/pkg/JavaAgent.class becomes
	// jar:file:/x/a.jar!/META-INF/MANIFEST.MF. A plain file: URL returns null.
	private static String getManifestUrl(){
		String manifestUrlString = null;

		final Class<?> clazz = JavaAgent.class;
		final String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
		final URL url = clazz.getResource(classFileName);

		final String urlString = url.toString();
		if(urlString.startsWith("jar:")){
			// The first '!' separates the jar URL from the entry path, and it is kept so the
			// manifest path is appended inside the jar.
			final int marker = urlString.indexOf("!");
			if(marker != -1){
				manifestUrlString = urlString.substring(0, marker+1) + "/META-INF/MANIFEST.MF";
			}
		}

		return manifestUrlString;
	}

	/**
	 * Introscope Java Agent hook through the JVMTI
	 * @param agentArgs arguments available in the -javaagent tag
	 * @param instrumentation Instrumentation bean
	 */

	public static void premain(final String agentArgs, final Instrumentation instrumentation){

		// Runs before the monitoring check, so the socket transformer may be registered even when
		// the agent then exits.
		prepareForSocketTracing(instrumentation);

		// Record how the agent was started
		System.setProperty("com.dorratra.introscope.agent.starter", "premain");
		final String monitor = System.getenv("CA_APM_MONITORING_ENABLED");
		// Boolean.parseBoolean accepts only "true", ignoring case. An unset variable lets startup
		// continue, but "TRUE" continues while "yes" or "1" stops the agent.
		if (monitor != null && !Boolean.parseBoolean(monitor)) {
            System.out.println("Monitoring disabled by environment variable " + "CA_APM_MONITORING_ENABLED" + ", CA APM AGENT Exiting");
			return;
		}

	   	// No status logger is passed because it is dereferenced only when validate is true.
	   	initializeAgent(agentArgs, instrumentation, false, null);
	}

	// Scans the JVM launch arguments for two substrings. A single argument containing both
	// "patch-module" and "AgentSocket" marks the socket patch as present, and any argument
	// containing the disable flag turns tracing off. The socket transformer is added only on Java
	// 9 or later when neither condition holds. All exceptions end the method silently.
	private static void prepareForSocketTracing(final Instrumentation instrumentation) {
		try {
			boolean disableDynamicSocketTracing = false;
            boolean isSocketPatchModuleSet = false;

			final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
			final List arguments = runtimeMxBean.getInputArguments();

			for (final Iterator itr = arguments.iterator(); itr.hasNext();) {
				final String argument = (String) itr.next();
                if ((argument.indexOf("patch-module") != -1) && (argument.indexOf("AgentSocket") != -1)) {
                    isSocketPatchModuleSet = true;
                }
                if (argument.indexOf("disable-dynamic-socket-tracing") != -1) {
					disableDynamicSocketTracing = true;
				}
			}
            if (!disableDynamicSocketTracing && (isJPMSJava && !isSocketPatchModuleSet)) {
                try {
                    instrumentation.addTransformer(new SocketCFT(instrumentation));
                } catch (final Exception e1) {}
            } else {
                return;
			}
		} catch (final Exception e) {
			return;
		}
	}

	// Returns true unless post-construction initialization throws. In validation mode the result
	// instead comes solely from the feedback channel's error flag, which replaces the earlier
	// value.
	private static boolean initializeAgent(final String agentArgs, final Instrumentation instrumentation, final boolean validate, final StatusErrorLogger statusLogger){
		boolean success = true;

        //Must set validation mode before the callback is triggered!!
        AInstrumentationHelper.setValidate(validate);
        if (validate) {
            AInstrumentationHelper.setValidationFeedbackChannel(new DefaultValidationFeedbackChannel());
        }

		// The callback runs when an instrumentation acceptor is accepted. For a dynamic
		// transformer it sets the delegate first, then registers sTransformer, and only then
		// executes the bootstrap transform, so sTransformer is already present when that transform
		// runs.
		AInstrumentationHelper.initialize(instrumentation, new OnInstrumentationAcceptedCallback() {
			@Override
		    public void onInstrumentationAccepted(final IInstrumentationAcceptor accepter) {

				final IAgent agent = accepter.getAgent();
				setModulePrivileges(instrumentation,agent);
				if (accepter instanceof IDynamicInstrumentationTransformer) {

			    	// Built from the agent arguments and the JVM's capabilities. Its flags decide
			    	// both which delegate getDelegate creates and whether addTransformer asks for
			    	// retransform support.
			    	final JavaRedefineRetransformBean statusOfTransformation = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, instrumentation);
			        final IDynamicInstrumentationTransformer iService = (IDynamicInstrumentationTransformer) accepter;

					if (iService != null) {
						AClassRedefinitionDelegate classRedefinitionDelegate = getDelegate(instrumentation, statusOfTransformation, agent);
						if (classRedefinitionDelegate != null) {
							iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
						} else {
							agent.IAgent_getModuleFeedback().warn("The redefinition delegate is not set");
						}
					} else {
						   agent.IAgent_getModuleFeedback().warn("The default Dynamic InstrumentationTransformer has not been found");
					}

					agent.IAgent_getModuleFeedback().trace("Adding java level transformer");
		            addTransformer(instrumentation, statusOfTransformation, agent.IAgent_getModuleFeedback());

					if (iService != null) {
						agent.IAgent_getModuleFeedback().trace("Executing Premain transformation");
						iService.executeBootstrapTransform();
		       		}
					else{
						agent.IAgent_getModuleFeedback().trace("The default Dynamic InstrumentationTransformer has not been found");
					}
				agent.IAgent_getModuleFeedback().trace("Done with premain.");
				}
			}
		});

		try {
			// The true argument is the only difference from the attach path, which passes false.
			com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper.initialize(new Java15AgentInitializationCallBack(true));
		} catch (final Exception e) {
			success = false;
		}

		try {
			// The shim field stays unchanged if no agent is available; the error is only reported
			// through handleError.
			AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
		} catch (final AgentNotAvailableException e) {
			com.dorratra.introscope.agent.AgentShim.handleError("Agent Unavailable", e);
		}

		//run after agent initialization
		if (agentArgs != null && agentArgs.startsWith("collector:"))
		{
			// Everything after the first colon is kept, for example "collector:abc:1" gives
			// "abc:1".
			final int beginIndex = agentArgs.indexOf(':') + 1;
			com.dorratra.introscope.agent.AgentShim.sRemoteAgentArgs = agentArgs.substring(beginIndex);
		}
		// Runs whether or not the agent lookup above succeeded.
		com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_initializeAgentShim (null);

		if(validate){
			final IValidationFeedbackChannel channel = AInstrumentationHelper.getValidationFeedbackChannel();
			// Infos are copied before errors, so the status log keeps that grouping.
			for (final String info : channel.getInfos()) {
				statusLogger.info(info);
			}
			success = !channel.hasError();
			for (final String error : channel.getErrors()) {
				statusLogger.error(error);
			}
		}
		return success;

	}

    // Attach entry point. It stops immediately if the JVM cannot retransform classes. It then
    // resolves the options, applies the monitoring gates and registers any deferred
    // retransformation jobs before initializeAgentMain, because that method consumes and clears
    // the job map. After that it adds sTransformer once and starts a background retransformer.
    public static void agentmain(final String agentArgs, final Instrumentation instrumentation) {
        if(!instrumentation.isRetransformClassesSupported()){
			System.out.println("CA APM: Retransformation is disabled in this JVM. Please enable retransformation if you wish to use CA APM");
			return;
		}

        final String agentOptionsPath = "/tmp/ca-apm-java-agent.options";
        String tmpAgentArgs = agentArgs;
        // When the argument equals the fixed options file path, only the file's first line becomes
        // the arguments. An empty file leaves them null, and a read error aborts loading.
        if(agentOptionsPath.equals(agentArgs)){
            tmpAgentArgs = null;
            try {
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(agentOptionsPath));
                final String line = bufferedReader.readLine();
                bufferedReader.close();
                if(line != null){
                    tmpAgentArgs = line;
                }
            } catch (final IOException ioe) {
                System.out.println("CA APM: Exception reading provided agentOptions. Agent Loading Terminated. Please correct agent options and redeploy UMA");
                ioe.printStackTrace();
                return;
            }
        }

        System.out.println("CA APM: Initiated Java Agent");
        // System properties are loaded from the options before the checks below read them, and
        // they are cleaned up again on each early exit.
        com.dorratra.introscope.properties.IntroscopePropertyUtilities.loadSystemProperties(tmpAgentArgs);

        // Record how the agent was started
        System.setProperty("com.dorratra.introscope.agent.starter", "agentmain");
        final String monitor = System.getenv("CA_APM_MONITORING_ENABLED");
        if (monitor == null) {
            // Unlike premain, an unset variable also stops attach when the attach mode property is
            // "whitelist" and the annotations property is not "true".
            if("whitelist".equals(System.getProperty("com.dorratra.autoattach.mode")) && !Boolean.parseBoolean(System.getProperty("com.dorratra.autoattach.annotations", "false"))){
                System.out.println("Environment variable " + "CA_APM_MONITORING_ENABLED" + " not found while running in whitelist mode, CA APM AGENT Exiting");
                com.dorratra.introscope.properties.IntroscopePropertyUtilities.cleanSystemProperties();
                return;
            }
        } else if (!Boolean.parseBoolean(monitor)) {
            System.out.println("Monitoring disabled by environment variable " + "CA_APM_MONITORING_ENABLED" + ", CA APM AGENT Exiting");
            com.dorratra.introscope.properties.IntroscopePropertyUtilities.cleanSystemProperties();
            return;
		}

        try {
            // The pause happens before any transformer is registered. An interrupt only shortens
            // it.
            Thread.sleep(5000);
        } catch (final InterruptedException iex) {
        }

        // Only the string "true" (any case) enables deferral, since the default is "false".
        if (Boolean.parseBoolean(System.getProperty("com.dorratra.introscope.defer.instrumentation", "false"))){

            System.out.println("CA APM: Deferring Load Time Transformation");

            addBootstrapRetransformClass("java.lang.ClassLoader", new ClassLoaderTransformer(), "ClassLoader");

			ClassFileTransformerImpl.agentMain = true;

        }

        // The presence of this module-system property alone adds the module-class retransformation
        // job.
        if(System.getProperty("jboss.modules.system.pkgs") != null){
			addBootstrapRetransformClass("org.jboss.modules.Module", new JBossTransformer(), "JBoss");

        }

        // Initialize and add necessary transformers, etc
		initializeAgentMain(tmpAgentArgs, instrumentation);

		// If no agent is available, no background retransformer is created or started.
		ContinuousRetransformer retransformer = null;
		try {
			retransformer = new ContinuousRetransformer(instrumentation, com.dorratra.introscope.agent.AgentShim.getAgent(), 2, 200);
		} catch (final AgentNotAvailableException e) {
			retransformer = null;
		}

		synchronized (com.dorratra.introscope.agent.AgentShim.class) {
			// sTransformer is added with retransformation enabled, which this path already
			// required at entry.
			if (!sTransformerAdded) {
                System.out.println("CA APM: Adding Transformer");
                instrumentation.addTransformer(sTransformer, true);
            	sTransformerAdded = true;
			}
		}

		if (retransformer != null) {	// starting here offers parallelism. This keeps most of the work out of the main agentMain thread
			retransformer.setName("AgentContinuousRetransformer");
			// As a daemon thread it does not keep the JVM running.
			retransformer.setDaemon(true);
			retransformer.start();
		}
    }

    // Runs the deferred bootstrap retransformations first, then registers a callback. That
    // callback sets the delegate and registers the bootstrap transformer but, unlike the premain
    // path, adds no transformer itself. The return value is false only when post-construction
    // initialization throws.
    private static boolean initializeAgentMain(final String agentArgs, final Instrumentation instrumentation){

    	bootstrapRetransform(instrumentation);

    	boolean success = true;

		AInstrumentationHelper.initialize(instrumentation, new OnInstrumentationAcceptedCallback() {
			@Override
		    public void onInstrumentationAccepted(final IInstrumentationAcceptor accepter) {

				final IAgent agent = accepter.getAgent();
				setModulePrivileges(instrumentation,agent);
				if (accepter instanceof IDynamicInstrumentationTransformer) {

			    	final JavaRedefineRetransformBean statusOfTransformation = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, instrumentation);
			        final IDynamicInstrumentationTransformer iService = (IDynamicInstrumentationTransformer) accepter;

					if (iService != null) {
						AClassRedefinitionDelegate classRedefinitionDelegate = getDelegate(instrumentation, statusOfTransformation, agent);
						if (classRedefinitionDelegate != null) {
							iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
						} else {
							agent.IAgent_getModuleFeedback().warn("The redefinition delegate is not set");
						}
						agent.IAgent_getModuleFeedback().trace("Registering Bootstrap Transformer");
						iService.registerBootstrapTransformer();
					} else {
						   agent.IAgent_getModuleFeedback().warn("The default Dynamic InstrumentationTransformer has not been found");
					}
				agent.IAgent_getModuleFeedback().trace("Done with agentmain.");
				}
			}
		});

		try {
			com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper.initialize(new Java15AgentInitializationCallBack(false));
		} catch (final Exception e) {
			success = false;
		}

		try {
			AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
		} catch (final AgentNotAvailableException e) {
			com.dorratra.introscope.agent.AgentShim.handleError("Agent Unavailable", e);
		}

		com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_initializeAgentShim (null);

    	return success;
    }

	// Each call allocates a fresh job with an empty class list. Matching classes are collected
	// later, when bootstrapRetransform scans the loaded classes.
	private static void addBootstrapRetransformClass(final String name, final ClassFileTransformer transformer, final String description){
    	if(bootstrapRetransformClassMap == null){
    		bootstrapRetransformClassMap = new LinkedHashMap<String, bootstrapRetransformClassInfo>();
    	}
    	final bootstrapRetransformClassInfo info = new bootstrapRetransformClassInfo();
    	info.loadedClasses = new ArrayList<Class>();
    	info.transformer = transformer;
    	info.description = description;

    	bootstrapRetransformClassMap.put(name, info);
    }

    // Does nothing when no job was registered. Otherwise it gathers every loaded class whose name
    // matches a job; several class loaders can produce several matches for one name, and each adds
    // one count. Each job's transformer is added, its classes retransformed and the transformer
    // removed again, so it only sees this pass. Finally the map is cleared and set to null, so a
    // second call does nothing.
    private static void bootstrapRetransform(final Instrumentation instrumentation){

    	if(bootstrapRetransformClassMap == null) {
			return;
		}

    	//Retransform classes if needed.
    	for (final Class<?> clazz : instrumentation.getAllLoadedClasses()){
    		final bootstrapRetransformClassInfo info = bootstrapRetransformClassMap.get(clazz.getName());
    		if(info != null){
   				info.loadedClasses.add(clazz);
    		}
    	}

    	for(final Map.Entry<String, bootstrapRetransformClassInfo> info : bootstrapRetransformClassMap.entrySet()){
    		final bootstrapRetransformClassInfo value = info.getValue();
	    	if(value.loadedClasses.size() > 0){
	    		// Example: two matching classes give a count of 2. A class that cannot be
	    		// retransformed counts down here, so only the remaining counts must come from
	    		// elsewhere.
	    		bootstrapRetransformLatch = new CountDownLatch(value.loadedClasses.size());
	    		instrumentation.addTransformer(value.transformer, true);
	    		for(final Class<?> clazz : value.loadedClasses){
	        		try {
						instrumentation.retransformClasses(clazz);
					} catch (final UnmodifiableClassException e) {
						System.out.println("CA APM: Can't retransform " + value.description);
						bootstrapRetransformLatch.countDown();
					}
	    		}

	    		System.out.println("CA APM: Waiting for " + value.description + " to be configured");

	    		try{
	    			// The wait ends when the count reaches zero or after 15 seconds, whichever
	    			// comes first. The return value is ignored, so a timeout continues the same
	    			// way as completion.
	    			bootstrapRetransformLatch.await(15, TimeUnit.SECONDS);
	    		}catch(final InterruptedException e){
	    			System.out.println("CA APM: Wait for " + value.description + " configuration interrupted");
	    		}

	   			// The number printed is the count of matched classes, not the number of counts
	   			// actually released.
	   			System.out.println("CA APM: " + value.description + " configuration applied "
	   					+ value.loadedClasses.size() + " times");

	   			instrumentation.removeTransformer(value.transformer);
	    		value.loadedClasses.clear();
	    	}
    	}

    	bootstrapRetransformClassMap.clear();
		bootstrapRetransformClassMap = null;
    }

	// When the JVM both can and is advised to retransform, it calls the two-argument
	// addTransformer reflectively with true and returns true. Any listed reflective failure, or
	// missing capability, falls through to the one-argument registration and returns false.
	// Exceptions of other types propagate to the caller.
	private static boolean addTransformer(final Instrumentation i, final JavaRedefineRetransformBean status, final IModuleFeedbackChannel feedback) {
        try {
            if (status.fCanRetransform && status.fSuggestRetransform) {
                feedback.info("Try and add transformer that can retransform classes");
                final Method instrumentationAddTransformer = i.getClass().getMethod("addTransformer", new Class[] { ClassFileTransformer.class, boolean.class });
                instrumentationAddTransformer.invoke(i, new Object[] { sTransformer, Boolean.TRUE });
                return true;
            }
        } catch (final SecurityException e) {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        } catch (final NoSuchMethodException e) {
            // this is fine, retransform is not supported in JVM version
        	feedback.debug("Class retransformation not supported by JVM");
        } catch (final IllegalArgumentException e) {
            feedback.debug("Unable to add class retransformer: " + e.getMessage());
        } catch (final IllegalAccessException e) {
   			feedback.debug("Unable to add class retransformer: " + e.getMessage());
        } catch (final InvocationTargetException e) {
          	feedback.debug("Unable to add class retransformer: " + e.getMessage());
        } catch (final ClassCastException e) {
          	feedback.debug("Unable to add class retransformer: " + e.getMessage());
        }

        feedback.info("Try and add transformer using java5 API");
        i.addTransformer(sTransformer);
        return false;
    }

	// Priority order is forced retransformation, then forced redefinition, then capability
	// combined with suggestion. Example: neither force flag set, can retransform but not suggested
	// gives the redefinition delegate. The class is loaded by name and built through its
	// (Instrumentation, IAgent) constructor. Every reflective failure is logged as an error and
	// yields null, which the callers report as a warning.
	private static AClassRedefinitionDelegate getDelegate(final Instrumentation instrumentation, final JavaRedefineRetransformBean status, final IAgent agent){

        String delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
        if (status.fPropertyForceRetransformation) {
            delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
        } else if (status.fPropertyForceRedefinition) {
            delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
        } else {
            if (status.fCanRetransform && status.fSuggestRetransform) {
                delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
            } else {
                delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
            }
        }
        agent.IAgent_getModuleFeedback().info("Using delegate class =" + delegateClassName);
		try {
			final Class delegateClass = Class.forName(delegateClassName);
			Constructor delegateConstructor;
			try {
				delegateConstructor = delegateClass.getConstructor(new Class[] { Instrumentation.class, IAgent.class });
				try {
					final Object result = delegateConstructor.newInstance(new Object[] {instrumentation, agent});
                    return (AClassRedefinitionDelegate) result;
				}
				catch (final IllegalArgumentException e) {
					agent.IAgent_getModuleFeedback().error("Unexpected argument exception when instatiating delegate class " + delegateClassName);
				}
				catch (final InstantiationException e) {
					agent.IAgent_getModuleFeedback().error("Unable to instatiate delegate class " + delegateClassName);
				}
				catch (final IllegalAccessException e) {
					agent.IAgent_getModuleFeedback().error("Unable to access instatiation for delegate class " + delegateClassName);
				}
				catch (final InvocationTargetException e) {
					agent.IAgent_getModuleFeedback().error("Exception when instatiating delegate class " + delegateClassName);
				}
			} catch (final SecurityException e) {
				agent.IAgent_getModuleFeedback().error("Unable to access delegate class " + delegateClassName);
			} catch (final NoSuchMethodException e) {
				agent.IAgent_getModuleFeedback().error("Unable to find constructor for delegate class " + delegateClassName);
			}
		} catch (final ClassNotFoundException e) {
			agent.IAgent_getModuleFeedback().error("Unable to find delegate class " + delegateClassName);
		}

		return null;
	}

    // Only acts on Java 9 or later and when dynamic exports are not disabled by configuration. It
    // then loads the module transformer by name, passes it the extra exports property (null if
    // unreadable) and the extension list, and registers it with retransformation enabled. Any
    // exception is printed and reported at info level, never rethrown.
    private static void setModulePrivileges(final Instrumentation instrumentation, final IAgent agent){
        try {
            if (isJPMSJava) {
            	String extraExports = null;
				boolean disableDynamicExports = false;
				final ConfigurationManager confManager = com.dorratra.introscope.agent.AgentShim.getAgent().IAgent_getConfigurationManager();
				try {
					// parseBoolean of a missing property gives false, so dynamic exports stay
					// enabled by default.
					disableDynamicExports = Boolean.parseBoolean(confManager.getProperty("introscope.agent.dynamicmoduleexports.disable"));
				} catch (final Exception e){
					//just ignore ...
				}
            	if(!disableDynamicExports){
					final List extensions = agent.IAgent_getExtensionAdministrator().getExtensionsList();
					try {
						extraExports = confManager.getProperty("introscope.agent.extraexports");
					} catch (final Exception e) {
						//just ignore ...
					}

					final Class javaJpmsCFT = Class.forName("com.dorratra.introscope.api.instrument.JPMSClassFileTransformerImpl");
					final Constructor javaJpmsCFTConstructor = javaJpmsCFT.getConstructor(Instrumentation.class,String.class);
					javaJpmsCFTConstructor.setAccessible(true);
					final Method addExtensionCL_method = javaJpmsCFT.getDeclaredMethod("addExtensionCL",List.class);
					final ClassFileTransformer jpmsCFL = (ClassFileTransformer) javaJpmsCFTConstructor.newInstance(instrumentation,extraExports);
					addExtensionCL_method.invoke(jpmsCFL, extensions);
					instrumentation.addTransformer(jpmsCFL, true);
				}
				else{
        			System.out.println("Dynamic export is disabled via the Introscope property 'introscope.agent.dynamicmoduleexports.disable' ");
        			com.dorratra.introscope.agent.AgentShim.getAgent().IAgent_getModuleFeedback().info("Dynamic export is disabled via the Introscope property 'introscope.agent.disableDynamicExports'");
				}
            }
        } catch (final Exception e1) {
			try{
				System.out.println("error in setModulePrivileges  " + e1) ;
				com.dorratra.introscope.agent.AgentShim.getAgent().IAgent_getModuleFeedback().info("Error setModulePrivileges " + e1);
			} catch (final Exception exception) {}
		}

    }

    // Uses the first dotted component if it is 9 or higher, else the second. Example: "17.0.2"
    // gives 17, and "1.8.0_292" gives 8. Any parse failure, including a version with no dot below
    // 9, prints a message and returns -1.
    private static int getJavaVersion(){
        try {
            final String javaVersion = System.getProperty("java.version");
            final String[] version = javaVersion.split("\\.");
            if (Integer.parseInt(version[0]) >= 9)
            	return Integer.parseInt(version[0]);
            else
            	return Integer.parseInt(version[1]);
        } catch (final Exception e) {
        	System.out.println("Error getting java version " + e);
            return -1;
        }
    }
}
