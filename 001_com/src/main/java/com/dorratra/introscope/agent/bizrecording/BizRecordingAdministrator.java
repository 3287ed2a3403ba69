package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the glue class that connects incoming business transactions to the callback (in the EM). The
 * connection is lazy - it will only be created when there has been an incoming business transaction that
 * matches.
 */
public class BizRecordingAdministrator
{
	private static final long kDefaultTimeoutInMillis = 1 * 60 * 1000;
	private final IAgent fAgent;
	private final HashMap fSessions;
	
	
	private static volatile boolean initialized = false;
	private static BizRecordingAdministrator instance = null;

	
	public static synchronized BizRecordingAdministrator getBizRecordingAdministrator(IAgent agent)
	{
		if(initialized == false)
		{
			initialized = true;
			BooleanConfigurationProperty bizRecordingEnabledProp = 
				new BooleanConfigurationProperty(
					"introscope.agent.bizRecording.enabled",
					Boolean.TRUE,
					"Agent_BizRecording_Enabled",
					false,
					false,
					agent.IAgent_getModuleFeedback(),
					new Module("BizRecordingAdministrator"),
					agent.IAgent_getStringLocalizer()) {};
			
			agent.IAgent_getConfigurationManager().add(bizRecordingEnabledProp);
			
			boolean bizRecordingEnabled = ((Boolean)bizRecordingEnabledProp.getValue()).booleanValue();
			if(bizRecordingEnabled)
			{
				instance = new BizRecordingAdministrator(agent);
			}
		}
		return instance;
	}

	
	private BizRecordingAdministrator(IAgent agent)
	{
		fAgent = agent;
		fSessions = new HashMap();
		
		// create the task that will register us
		BizRecordingRegistrationRunnable target = new BizRecordingRegistrationRunnable();
		IRegisteredBehavior behavior =
			fAgent.IAgent_getCommonHeartbeat().addBehavior(
				target,
				"Register BizRecording Bean",
				true,
				1000,
				System.currentTimeMillis() + 2000);
		
		// initialize the registration task
		target.setBehavior(behavior);
	}
	
	
	public IAgent getAgent()
	{
		return fAgent;
	}
	
	
	public Map getBizRecordingSessions()
	{
		long currentTime = System.currentTimeMillis();
		
		// remove expired entries from the sessions map
		synchronized(fSessions)
		{
			for(Iterator itr=fSessions.entrySet().iterator();itr.hasNext();)
			{
				Map.Entry entry = (Map.Entry)itr.next();
				BizRecordingSession params = (BizRecordingSession)entry.getValue();
				if(currentTime > (params.getCreationTime() + params.getTimeout()))
				{
					itr.remove();
				}
			}
			// all the remaining ones are valid
			return (Map)fSessions.clone();
		}
	}


	public void addBizRecordingSession(String sessionId, String ipFilter, String languageFilter, String timeout, EMBizRecordingCallbackWrapper callback)
	{
		long timeoutInMillis = kDefaultTimeoutInMillis;
		try
		{
			timeoutInMillis = Integer.parseInt(timeout);
		}
		catch(NumberFormatException nfe)
		{
			// ignore
		}
		
		BizRecordingSession param = new BizRecordingSession(fAgent, sessionId, ipFilter, languageFilter, timeoutInMillis, callback);
		synchronized(fSessions)
		{
			if(!fSessions.containsKey(sessionId))
			{
				fSessions.put(sessionId, param);
			}
		}
		fAgent.IAgent_getModuleFeedback().debug("BizRecording session " + sessionId + "(" + ipFilter + ", " + languageFilter + ") added");
	}
	
	public void removeBizRecordingSession(String sessionId)
	{
		synchronized(fSessions)
		{
			fSessions.remove(sessionId);
		}

		fAgent.IAgent_getModuleFeedback().debug("BizRecording session " + sessionId + " removed");
	}

	private void debug_addBizRecordingSessions()
	{
		addBizRecordingSession("001", "127.0.0.1", "*", "100000", null);
		addBizRecordingSession("002", "127.0.0.1", "en-us", "100000", null);
		addBizRecordingSession("003", "127.0.0.1", "en-wilycem", "100000", null);
	}

	
	class BizRecordingRegistrationRunnable implements ITimestampedRunnable, IServerConnectionNotification
	{
		private IRegisteredBehavior fBehavior = null;
		private boolean fInitialized = false;
		
		
		/**
		 * The first time this code runs it is used to add ourselves as a connection observer. After that,
		 * the only thing that it does is remove itself from the behaviors that are executed.
		 */
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			if(!fInitialized)
			{
				// cannot connect BizRecording until we know what the isengard connected server is
				IsengardServerConnectionManager connection = 
					fAgent.IAgent_getIsengardServerConnection();
				
				if(connection == null)
				{
					return;
				}
				
				connection.addConnectionObserver(this);
				fInitialized = true;
			}
			
			synchronized(this)
			{
				if(fBehavior != null)
				{
					fBehavior.close();
				}
			}
		}
		
		
		public void connectionUp()
		{
			try
			{
				// find the isengard connected server
				IsengardServerConnectionManager connection = 
					fAgent.IAgent_getIsengardServerConnection();
					
				if(connection == null)
				{
					return;
				}
				
				ConnectedServer server = connection.getConnectedServer();			
				if(server == null)
				{
					return;
				}
				
				// add the bean to the connected server itself
				Class beanClass = serviceBeanClass;
				if(beanClass == null)
				{
					try
					{
						beanClass = Class.forName("com.dorratra.introscope.agent.bizrecording.BizRecordingServiceBean");
					}
					catch(ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}

					serviceBeanClass = beanClass;
				}					
				server.addBean(beanClass, fAgent);
			}
			catch(BeanActivationException e)
			{
				// do nothing
			}
		}

		
		public void connectionDown()
		{
			// terminate any outstanding recordings
			synchronized(fSessions)
			{
				fSessions.clear();
			}
		}
	
		
		public synchronized void setBehavior(IRegisteredBehavior behavior)
		{
			fBehavior = behavior;
		}
	}
	
	//This reference is placed here to avoid unnecessary reference lookups
	static Class serviceBeanClass;

	
}
