/*
 * Sends JSON payloads to the EM through the agent's post office and reacts to changes in the
 * agent/EM connection. Call initialize once to register this object as a connection observer;
 * after that the connection manager calls connectionUp and connectionDown. connectionUp posts the
 * configure.json document to the configure endpoint and then asks the bridge to check for graph
 * data to push. connectionDown clears the bridge's graph-sent flag. postATCData returns the HTTP
 * code, -1 when the EM is known to be disconnected, or 0 when the call threw.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class AtcConnectionManager implements  IServerConnectionNotification
{
	private final SNMPBridge bridge;
	private final IAgent agent;
	private final IsengardServerConnectionManager manager;
	private final IModuleFeedbackChannel logger;
	
	private static final Module kModule = new Module( "SnmpCollector" );
	public static final String store_endpoint = "/apm/appmap/ats/graph/store";
	public static final String configure_endpoint = "/apm/appmap/ats/extension/configure";
	public static final String get_endpoint = "/apm/appmap/graph/vertex";
	private final String access_token;
	/**
	 * Volatile, so a read through isConnectionUp sees the latest value written by the connectionUp
	 * or connectionDown callbacks.
	 */
	private volatile boolean isConnectionUp = false;
	
	public AtcConnectionManager(SNMPBridge bridge)
    {
		this.bridge = bridge;
		agent = bridge.getAgent();
		logger = agent.IAgent_getModuleFeedback();
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		// Read once in the constructor, so a later change to the property has no effect on this
		// instance.
		access_token = props.getProperty("snmpcollector.atc.accesstoken", "").trim();
		manager = agent.IAgent_getIsengardServerConnection();
    }
	
	public boolean initialize()
	{
		// register for agent/EM connection status changes
		manager.addConnectionObserver( this );
		// Always returns true, because registering the observer gives no failure result to report.
		return true;
	}
	
	public int postATCData(String endPoint, String jsonData)
	{
		// Stays 0 when one of the caught exceptions happens, so callers can tell "no response"
		// apart from a real HTTP code.
		int responseCode = 0;
		try
		{
			// nothing can be posted while the connection to the EM is down
			if( manager.getConnectedServer() != null && manager.getConnectedServer().isConnected() == false )
				return -1;
			
    		PostOffice po = manager.getPostOffice();
    		
    		RemoteHttpCallClient c = new RemoteHttpCallClient( po, 5 /*seconds*/ );
    		// Passed empty, so this method adds no headers of its own.
    		Map<String, String> map = new HashMap<String, String>();
    		RemoteHttpResponse res = null;
    		res = c.doPost( endPoint, jsonData, map );
    		responseCode = res.getHttpCode();
    		
    		// 409 means the configuration is already stored; only a warning is logged.
    		if( responseCode == HttpURLConnection.HTTP_CONFLICT )
    		{
    			logger.warn( kModule, "Configuration is already stored in the database. No new configuration changes detected" );
    			return responseCode;
    		}
    		// SNMP processing keeps going even though we got a failure code.
    		if( responseCode != HttpURLConnection.HTTP_OK )
    		{
    			// The log holds the whole JSON payload and the response body decoded as UTF8; if
    			// that decoding throws, the catch below handles it and the code is lost, so 0 is
    			// returned.
    			logger.error( kModule, "Failed to POST " + jsonData + " to " + endPoint + ". Return code " + responseCode );
    			logger.error( kModule, new String( res.getResponseBody(), "UTF8" ));

    		}	
		}
		catch (com.dorratra.isengard.messageprimitives.ConnectionException e)
		{
			logger.error( kModule, "RemoteHttpCallClient.doPost()" + e.getMessage() );
			logger.debug( kModule, "RemoteHttpCallClient.doPost()", e );
		} catch (ServiceException e) {
			logger.error( kModule, "RemoteHttpCallClient.doPost()" + e.getMessage() );
			logger.debug( kModule, "RemoteHttpCallClient.doPost()", e );
		} catch (UnsupportedEncodingException e) {
			logger.error( kModule, "RemoteHttpCallClient.doPost()" + e.getMessage() );
			logger.debug( kModule, "RemoteHttpCallClient.doPost()", e );
		}
		// Non-200 codes other than 409 are returned as well, so callers must check for 200
		// themselves.
		return responseCode;
	}
	
	 /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerConnectionNotification#connectionDown()
     */
    public void connectionDown()
    {
    	isConnectionUp = false;
    	logger.info( kModule, "Agent/EM Connection is down." );
    	// Clears the bridge's record of sent graph data while the EM is unreachable.
    	bridge.resetGraphDataSentFlag();
    }

    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerConnectionNotification#connectionUp()
     */
    public void connectionUp()
    {
    	isConnectionUp = true;
    	logger.info( kModule, "Agent/EM Connection is up. Posting new Configuration" );
    	///let's send configuration first
    	String jsonString = bridge.loadJsonString( "configure.json" );
    	// The return code is ignored; a 409 only means the configuration is unchanged.
    	// Configuration is posted before graph data is checked.
    	this.postATCData(AtcConnectionManager.configure_endpoint, jsonString);
    	
    	////let's check whether we have graph data to push when connection has been restored
    	bridge.checkForGraphData();
    	
    }

	/**
	 * False until the first connectionUp callback; after that it holds the state from the last
	 * callback.
	 */
	public boolean isConnectionUp() {
		return isConnectionUp;
	}
    
    
}
