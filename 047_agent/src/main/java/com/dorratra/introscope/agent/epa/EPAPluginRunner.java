/*
 * Starts the EPAgent side of the agent: it reads EPAgent settings from the agent's indexed
 * properties, optionally creates and starts a network server and an HTTP server, and runs each
 * configured plugin. Stateless plugins are driven by a cron schedule or a heartbeat interval and
 * run on a shared fixed pool, while other plugins each get their own thread. It is also the class
 * lookup helper handed to the config, and resolves plugin classes through the agent's extension
 * administrator.
 */
package com.dorratra.introscope.agent.epa;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.epagent.EPAConfig;
import com.dorratra.introscope.epagent.EPAPlugin;
import com.dorratra.introscope.epagent.EPAgent;
import com.dorratra.introscope.epagent.IPluginClassLookupHelper;
import com.dorratra.introscope.epagent.IllegalConfigurationException;
import com.dorratra.introscope.epagent.NetworkServer;
import com.dorratra.introscope.epagent.cron.CronEntryScheduleException;
import com.dorratra.introscope.epagent.cron.CronService;
import com.dorratra.introscope.epagent.cron.ICronJob;
import com.dorratra.introscope.epagent.http.HttpServer;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class EPAPluginRunner implements IPluginClassLookupHelper {

	protected final Module fModule = new Module("EPAgent");

	protected IModuleFeedbackChannel fFeedback = null;

	protected IStringLocalizer fLocalizer = null;

	private EPAConfig fConfig;

	private NetworkServer fNetworkServer;

	private HttpServer fHttpServer;

	private IntervalHeartbeat fHeartbeat;

	private CronService fCronService;

	private ExecutorService fThreadPool = null;

	private IAgent fAgent;

	/**
	 * Builds the pool threads as daemon threads, so idle pool workers never keep the JVM alive.
	 * Each is named with a counter that starts at 1, so the first is "EPAgent Plugin Service 1".
	 */
	static class EPAPluginThreadFactory implements ThreadFactory {

		final ThreadGroup group;

		final AtomicInteger threadNumber = new AtomicInteger(1);

		EPAPluginThreadFactory() {
			// Takes the thread group from the security manager when one is installed, otherwise
			// from the thread that builds the factory.
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		}

		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 lets the JVM use its default stack size.
			Thread t = new Thread(group, r, "EPAgent Plugin Service " + threadNumber.getAndIncrement(), 0);
			t.setDaemon(true);
			// A new thread inherits priority from the creating thread within its group's limit, so
			// it is reset to normal here.
			if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	}

	/**
	 * The feedback, localizer and agent fields are assigned first because everything below reads
	 * them. findClass also reads fAgent, and this object is passed to the EPAConfig as its class
	 * lookup helper.
	 */
	public void start(IAgent agent) {
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
		fAgent = agent;

		// Set up the localizers
		IStringLocalizer epaLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, EPAgent.class.getClassLoader(), new String[] {
		        "com.dorratra.introscope.epagent.properties.EPAgentReleaseStrings", "com.dorratra.introscope.epagent.properties.EPAgentStrings",
		        "com.dorratra.introscope.epagent.cron.CronStrings", "com.dorratra.introscope.properties.IntroscopeCommonStrings",
		        "com.dorratra.introscope.properties.IntroscopeErrorMessages", "com.dorratra.introscope.properties.IntroscopeVersionStrings",
		        "com.dorratra.properties.CoreCommonStrings" });

		// Create a config object and initialize it.
		fConfig = new EPAConfig(fFeedback, epaLocalizer, this);
		try {
			// A configuration error is only printed, and start carries on with the same config
			// object.
			fConfig.parseConfig(agent.IAgent_getIndexedProperties());
		} catch (IllegalConfigurationException e1) {
			e1.printStackTrace();
		}

		int threadPoolSize = 0;
		boolean didSomething = false;

		// Create network server if desired
		if (fConfig.createNetworkServer()) {
			try {
				fNetworkServer = new NetworkServer(fConfig.getPluginProcessor(), fConfig.getNetworkPort());
			} catch (IllegalConfigurationException e) {
				fFeedback.error(fModule, "Invalid EPAgent Network Server configuration");
				fFeedback.debug(fModule, "NetworkServer(): ", e);
			} catch (IOException e) {
				fFeedback.error(fModule, "Failed to Create Network Server");
				fFeedback.debug(fModule, "NetworkServer(): ", e);
			}
			// Set whenever the server is requested, whether or not construction succeeded.
			didSomething = true;
		}

		// Create HTTP server if desired
		if (fConfig.createHttpServer()) {
			try {
				fHttpServer = new HttpServer(fConfig.getPluginProcessor(), fConfig.getHttpPort(), fConfig.getHttpServerMinThreadCount(), fConfig
				        .getHttpServerMaxThreadCount(), fConfig.getHttpServerMaxQueuedCount(), fConfig.getHttpServerMaxIdleTimeMS(), fConfig
				        .getHttpServerMaxIdleTime(), fConfig.getHttpServerAcceptQueueSize());
			} catch (IllegalConfigurationException e) {
				fFeedback.error(fModule, "Invalid EPAgent Http Server configuration");
				fFeedback.debug(fModule, "HttpServer(): ", e);
			}
			didSomething = true;
		}

		// The heartbeat must be started, and the cron service built on it, before any plugin is
		// scheduled in the loop below.
		fHeartbeat = new IntervalHeartbeat("EPA Heartbeat", fFeedback, epaLocalizer, 1000);
		fHeartbeat.start();
		fCronService = new CronService(fFeedback, epaLocalizer, fHeartbeat);
		threadPoolSize = fConfig.getPlugins().size();

		// One pool thread per configured plugin
		if (threadPoolSize > 0) {
			// With no plugins the pool stays null, and executeInPool then only logs at debug
			// level. Example: three configured plugins give a fixed pool of three threads.
			fThreadPool = Executors.newFixedThreadPool(threadPoolSize, new EPAPluginThreadFactory());
		}

		// fNetworkServer stays null when its construction threw above, so only a successfully
		// built server is started.
		if (fConfig.createNetworkServer() && fNetworkServer != null) {
			fNetworkServer.start();
			didSomething = true;
		}

		if (fConfig.createHttpServer() && fHttpServer != null) {
			fHttpServer.start();
			didSomething = true;
		}

		// Schedule stateless plugins with CronService
		// Create threads for long-running plugins
		Iterator<EPAPlugin> iter = fConfig.getPlugins().iterator();
		while (iter.hasNext()) {
			didSomething = true;
			final EPAPlugin plugin = iter.next();
			// Three paths: a stateless plugin with a schedule becomes a cron job, and a stateless
			// plugin without one becomes a repeating heartbeat behavior at its interval. Any other
			// plugin runs on its own new thread outside the pool.
			if (plugin.isStateless()) {
				if (plugin.getSchedule() != null) {
					// This job, like the heartbeat behavior below, only submits the plugin to the
					// pool, so the scheduling thread is not held while the plugin runs.
					ICronJob job = new ICronJob() {
						public String ICronJob_getName() {
							return plugin.getName();
						}

						public void ICronJob_run() {
							executeInPool(plugin);
						}
					};
					try {
						fCronService.addJob(job, plugin.getSchedule());
					} catch (CronEntryScheduleException e) {
						// A bad schedule skips only this plugin, and the loop goes on to the next.
						fFeedback.error(fModule, "Invalid EPAgent Plugin configuration");
						fFeedback.debug(fModule, "CronService.addJob()", e);
					}
				} else {
					ITimestampedRunnable behavior = new ITimestampedRunnable() {
						public void ITimestampedRunnable_execute(long millis) {
							executeInPool(plugin);
						}
					};
					fHeartbeat.addBehavior(behavior, plugin.getName(), true, plugin.getInterval(), true);
				}
			} else {
				// The plugin is passed straight to Thread as a Runnable. This thread does not come
				// from the pool's factory, so it is a daemon only if the creating thread is.
				Thread th = new Thread(plugin);
				th.start();
			}
		}

		// Warns only when no server was requested and no plugin was configured.
		if (!didSomething) fFeedback.warn(fModule, "No Usable EPAgent Servers or Plugins configured.");
		else fFeedback.info(fModule, "EPAgent Plugins successfully loaded.");
	}

	/**
	 * Called by the cron jobs and heartbeat behaviors registered in start. Exceptions, such as the
	 * pool rejecting a task, are logged at trace level and not passed back to the caller.
	 */
	void executeInPool(Runnable runnable) {
		try {
			// Check if thread pool hasn't been initialized yet
			if (fThreadPool == null) {
				fFeedback.debug(fModule, "Cannot execute plugin as thread pool has not yet been created: " + runnable.toString());
			} else {
				fThreadPool.execute(runnable);
			}
		} catch (Exception e) {
			fFeedback.trace(fModule, "Error executing plugin: " + runnable.toString(), e);
		}
	}

	/**
	 * Searches the agent's plugins of type "epaplugin" for one whose entry point class name equals
	 * className, and loads that class. The first match wins, and null is returned when none match.
	 */
	public Class findClass(String className) {
		ExtensionAdministrator admin = fAgent.IAgent_getExtensionAdministrator();
		IPlugin[] plugins = admin.getAgentPluginsByType("epaplugin");
		for (IPlugin plugin : plugins) {
			if (plugin.IPlugin_getEntryPointClassName().equals(className)) {
				return ExtensionUtilities.loadEntryPointClass(fFeedback, fLocalizer, plugin, -1, null, AInstrumentationHelper
				        .getValidationFeedbackChannel());
			}
		}
		return null;
	}

}
