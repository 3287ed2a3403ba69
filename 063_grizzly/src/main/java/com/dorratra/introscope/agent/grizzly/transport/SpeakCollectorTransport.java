/*
 * Answers a probe's speak message on this node by recording the current time as the probe's last
 * ping and reporting whether that update succeeded. When the update fails and the headers allow a
 * retry, it reconnects the probe through GrizzlyConnectionFactory and answers with the reconnect
 * message instead.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyConnectionFactory;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;

public class SpeakCollectorTransport implements CollectorTransport{
	
	private static final SpeakCollectorTransport INSTANCE = new SpeakCollectorTransport();	
	
	public static SpeakCollectorTransport getInstance() {
		return INSTANCE;
	}
	
	@Override
	public String processMessage(String message, ConnRestApiHeadersData apiHeadersData) {
		long lastPingResponseTime = System.currentTimeMillis();
		boolean update = ConnectionHolder.getInstance().updateProbeAliveData(apiHeadersData.getInstaId(), lastPingResponseTime);
		
		if(!update && apiHeadersData.canRetryConnection()) {
			ConnectionHolder connectionHolder = ConnectionHolder.getInstance();
			String reconnectMessage = GrizzlyConnectionFactory.retryGrizzlyConnection(apiHeadersData, connectionHolder);
			
			// The time is taken again after the retry, so the alive data reflects when the
			// reconnect finished rather than when the message arrived.
			lastPingResponseTime = System.currentTimeMillis();
			update = ConnectionHolder.getInstance().updateProbeAliveData(apiHeadersData.getInstaId(), lastPingResponseTime);
			
			/*
			 * Return the reconnect message whether or not reconnecting 
			 * the probe succeeded.
			 */
			
			return reconnectMessage;
			
		}
		// For example, a successful update yields processed "true" with the ping time in epoch
		// milliseconds.
		return "{\"op\":\"speak\", \"lastPingResponseTime\":\"" + lastPingResponseTime + "\", \"processed\":\"" + update + "\", \"instaId\":\"" + apiHeadersData.getInstaId() + "\"}";
		
	}

}
