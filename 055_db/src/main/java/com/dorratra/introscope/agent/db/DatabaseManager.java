/*
 * Wires database-backed dynamic instrumentation into an agent. The constructor registers a
 * listener that passes agent name changes to the dynamic instrumentation service as its repository
 * name. It then sets up the deep-inheritance property and, when that is on, starts the class cache
 * and hands the helper to the service, and finally queues registerDatabaseDelegate on the shared
 * async queue. That method installs a one-second heartbeat that waits for a connected server and a
 * class-redefinition delegate. Once both exist, it initializes ConnectionManager, adds a
 * DGCompilerMemoryLog to the logger, plugs the query delegate and directives service into the
 * transformer, and closes its own heartbeat.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.db.directives.DatabaseDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutableItem;

import java.lang.instrument.Instrumentation;

public class DatabaseManager {

	/**
	 * Lets the heartbeat task reach its own registration handle, which is known only after
	 * addBehavior returns, so the task can close itself.
	 */
	abstract static class WaitForConnectionRunnable implements ITimestampedRunnable
	{
		IRegisteredBehavior behaviorHandle;
	}

	/**
	 * Static, so the setup runs once per loaded class rather than once per instance; a later
	 * DatabaseManager's heartbeat finds it set and only closes itself.
	 */
	protected static boolean fHasInitialized = false;
	
	private static final Module fModule = new Module("Database Manager");
	
	private final static String kDeepInheritanceEnablingProperty = "introscope.autoprobe.deepinheritance.enabled";
	private final DeepInheritanceEnabledConfigurationProperty fDeepInheritanceEnabledProperty;
	
	public DatabaseManager(final IAgent agent, final IDynamicInstrumentationTransformer transformer, final ICompilerLogger logger, IAutoProbeConfig configRepository, Instrumentation instrumentation)
	{
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

		if (feedback.isDebugEnabled())
			feedback.debug(fModule, "Adding listener to EM");
		
		// The listener captures feedback and transformer, so every rename the agent reports is
		// pushed to the same service's repository name, with debug lines before and after.
		INameChangeListener listener = new INameChangeListener()
		{

			public void INameChangeListener_nameChanged(String newName)
			{
				if (feedback.isDebugEnabled())
					feedback.debug(fModule, "Dynamic Instrumentation is noticing that the negotiated name of the agent changed to " + newName);

				transformer.getDynamicInstrumentationService().setRepositoryName(newName);
				
				if (feedback.isDebugEnabled())
					feedback.debug(fModule, "Dynamic Instrumentation has reset the repository name");
			}
		};
				
		// Get notified if EM name changes
		agent.IAgent_addNameChangeListener(listener);
		
		if (feedback.isDebugEnabled())
			feedback.debug(fModule, "Listener to EM added");

		if (feedback.isDebugEnabled())
			feedback.debug(fModule, "Adding Deep Inheritance helper to Service");

		fDeepInheritanceEnabledProperty = new DeepInheritanceEnabledConfigurationProperty(agent);
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		// isEnabled is read after this registration, and value stays false until something calls
		// set, so the class cache starts only if a true value has been set by then.
		cm.add(fDeepInheritanceEnabledProperty, true);

		// Checked only here, so a later change to the property does not start or stop the class
		// cache from this class.
		if (fDeepInheritanceEnabledProperty.isEnabled())
		{
			feedback.info(fModule, "Enabled support for deep inheritance");
			DeepInheritanceHelper.getInstance().startClassCache(agent.IAgent_getConfigHeartbeat(), feedback, 600000L, 30000L);
			transformer.getDynamicInstrumentationService().setDeepInheritanceHelper(DeepInheritanceHelper.getInstance());
		}
		
		if (feedback.isDebugEnabled())
			feedback.debug(fModule, "Helper added to Service");

		// Registration runs later on the shared async queue rather than in the constructor;
		// shouldStillExecute answers true every time, so the item never asks to be dropped.
		agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem()
		{

			public void IExecutableItem_execute()
			{
				registerDatabaseDelegate(agent, transformer, logger);
			}

			public void IExecutableItem_executionAborted()
			{
				agent.IAgent_getModuleFeedback().warn(fModule, "Registration of Database Manager aborted");
			}

			public boolean IExecutableItem_shouldStillExecute()
			{
				return true; // Always.
			}

		});
	}


	private void registerDatabaseDelegate(final IAgent agent, final IDynamicInstrumentationTransformer transformer, final ICompilerLogger logger)
	{
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();


		WaitForConnectionRunnable target = new WaitForConnectionRunnable()
		{

			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				// See if we have a connection to the server, if not exit now.
				IsengardServerConnectionManager manager = agent.IAgent_getIsengardServerConnection();
				// Any missing piece (no connection manager, no connected server, a disconnected
				// server, or no class-redefinition delegate) makes this tick do nothing and leaves
				// the heartbeat running for the next second.
				if (manager == null || manager.getConnectedServer() == null || !manager.getConnectedServer().isConnected() || (transformer.getClassRedefinitionDelegate() == null))
				{
					// do nothing.
				}
				else
				{
					if (!fHasInitialized)
					{
						feedback.info(fModule, "Initializing Database Delegate");
						
						ICompilerLog log = logger.getCompilerLog();
						// The path comes from the logger's current compiler log and is set before
						// initialize is called.
						ConnectionManager.setPath(log.ICompilerLog_getPath());
						try {
							ConnectionManager.initialize();
						} catch (AgentNotAvailableException e) {
							return; // the next tick tries again
						}
						// The memory log is attached only after initialize returned normally, so a
						// failed attempt adds neither it nor the delegates below.
						logger.addCompilerLog(new DGCompilerMemoryLog(agent));
						
						if (feedback.isDebugEnabled())
							feedback.debug(fModule, "Adding database query delegate to agent");
						
						IDynamicInstrumentationDelegate databaseDelegate = new DatabaseQueryDelegate();
						transformer.getDynamicInstrumentationService().addServiceDelegate(databaseDelegate);
						transformer.setDynamicDirectivesService(new DatabaseDynamicDirectivesService());

						if (feedback.isDebugEnabled())
							feedback.debug(fModule, "Added database query delegate to agent");

						feedback.info(fModule, "Database Delegate initialized successfully");

						// Set last, so an exception from any step above leaves it false and the
						// next tick repeats the setup.
						fHasInitialized = true;

					}
					
					// dispose self.
					if (fHasInitialized && behaviorHandle != null)
					{
						// If a tick ran before target.behaviorHandle was assigned, the handle is
						// null here and the close happens on a following tick.
						behaviorHandle.close();
					}

				}

			}

		};

		// Runs every 1000 ms, the first time one second from now; the handle is stored right after
		// so the task can close its own registration.
		IRegisteredBehavior behavior = agent.IAgent_getCommonHeartbeat().addBehavior(target, "Waiting for Database Dynamic", true, 1000L, System.currentTimeMillis() + 1000L);
		target.behaviorHandle = behavior;

	}

	/**
	 * Boolean hot property bound to the deep-inheritance key, with a default of true passed to the
	 * base class.
	 */
	private static final class DeepInheritanceEnabledConfigurationProperty extends BooleanConfigurationProperty
	{
		/**
		 * Holds the last value given to set; it is false before any call.
		 */
		boolean value;
		
		private DeepInheritanceEnabledConfigurationProperty(IAgent agent)
		{
			super(kDeepInheritanceEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), fModule, agent.IAgent_getStringLocalizer());
		}

		public final boolean isEnabled()
		{
			return value;
		}
		
		public void set(Object newValue)
		{
			// newValue must be a non-null Boolean; anything else throws here.
			value = ((Boolean)newValue).booleanValue();
		}
	}
}
