package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.Glob;
import com.dorratra.util.StringUtils;

/**
 * These parameters are used for Bizrecording.  They represent a logical
 * multiplexing point for multiple (non-linear) business transactions using the same
 * communication channel.
 */
class BizRecordingSession
{
	private final IAgent fAgent;
	private final String fSessionId;
	private final String fIpFilter;
	private final String fLanguageFilter;
	private final boolean fUSeTimCompatibleMatching;
	private final Glob[] fLanguageGlobs;
	private final Glob fLanguageGlob;
	private final long fCreationTime;
	private final long fTimeout;
	private final EMBizRecordingCallbackWrapper fCallback;
	private CallbackConnector fConnector = null;


	public BizRecordingSession(IAgent agent, String sessionId, String ipFilter, String languageFilter, long timeout, EMBizRecordingCallbackWrapper callback)
	{
		fAgent = agent;
		fSessionId = sessionId;
		fIpFilter = ipFilter;
		fLanguageFilter = languageFilter;
		fUSeTimCompatibleMatching = agent.IAgent_getIndexedProperties().getBooleanProperty(kTimCompatibilityKey, true);
		
		String[] globStrings = StringUtils.parseAndTrimList(languageFilter, ",", true);
		Glob[] globs = new Glob[globStrings.length];
		for(int i=0;i<globStrings.length;++i)
		{
			globs[i] = new Glob(globStrings[i]);
		}
		
		fLanguageGlobs = globs;
		fLanguageGlob = new Glob(languageFilter);
		fCreationTime = System.currentTimeMillis();
		fTimeout = timeout;
		fCallback = callback;
	}
	
	public String getSessionId()
	{
		return fSessionId;
	}
	
	public String getClientIpFilter()
	{
		return fIpFilter;
	}
	
	public String getLanguageFilter()
	{
		return fLanguageFilter;
	}
	
	public long getTimeout()
	{
		return fTimeout;
	}
	
	public long getCreationTime()
	{
		return fCreationTime;
	}
	
	public Callback getCallback()
	{
		return fCallback;
	}
	
	
	/**
	 * Lazily create the connection to the single callback. At this point we know
	 * that we need to communicate to the EnterpriseManager so we can actually
	 * do it successfully.
	 * 
	 * @return the connector, or null if it could not be created
	 */
	public CallbackConnector getConnector()
	{
		if(fConnector == null)
		{
			try
			{
				IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();
				if(connectionManager != null)
				{
					ConnectedServer server = connectionManager.getConnectedServer();
					if(server != null)
					{
						PostOffice postOffice = server.getPostOffice();
						EMBizRecordingCallbackWrapper target = fCallback;
						Class callbackClassRef = callbackClass;
						if(callbackClassRef == null)
						{
							try
							{
								callbackClassRef = Class.forName("com.dorratra.introscope.spec.server.beans.bizrecording.IEMBizRecordingServiceCallback");
							}
							catch(ClassNotFoundException e)
							{
								throw new NoClassDefFoundError(e.getMessage());
							}

							callbackClass = callbackClassRef;
						}
						fConnector = new CallbackConnector(postOffice, target, callbackClassRef);
					}
				}
			}
			catch(EndpointNotFoundException e)
			{
				// Connection manager, connected server, or the callback has gone away. Just ignore
				// it, no connector will be created.
			}
		}
		return fConnector;
	}
	
	
	/**
	 * Requires an exact IP match and a language that matches one of the language globs.
	 */
	private boolean matches_90Beta(String ip, String language)
	{
		if(ip == null || !fIpFilter.equals(ip))
		{
			return false;
		}
		
		if(language == null)
		{
			return false;
		}
		
		for(int i=0;i<fLanguageGlobs.length;++i)
		{
			if(fLanguageGlobs[i].matches(language))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	private boolean matches_internal(String ip, String language)
	{
		if((ip != null) && (fIpFilter != null) && fIpFilter.equals(ip))
		{
			return true;
		}
		else if((language != null) && (language.length() > 0) && (fLanguageGlob != null) && fLanguageGlob.matches(language))
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Compare the filter with the specified IP address and language combination
	 * 
	 * @param ip - IP address
	 * @param language - language name
	 * @return in TIM compatible mode, true if the IP address exactly matches the filter
	 * or the language matches the language filter; otherwise true only if the IP address
	 * matches and the language matches one of the language globs
	 */
	public boolean matches(String ip, String language)
	{
		if(fUSeTimCompatibleMatching)
		{
			return matches_internal(ip, language);
		}
		else
		{
			return matches_90Beta(ip, language);
		}
	}
	
	
	static Class callbackClass;
	private static final String kTimCompatibilityKey = "introscope.agent.bizRecording.timCompatible";
}
