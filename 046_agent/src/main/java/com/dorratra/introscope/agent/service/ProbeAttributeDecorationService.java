/*
 * Takes the params of a probe message whose keys contain "attribute.decoration.", strips that
 * prefix, and pushes them as attributes onto the agent's vertices in the Enterprise Manager app
 * map. processProbeAttributes drives the steps in order: it builds a host|process|agent string,
 * reads a bearer token from the agent properties, POSTs a filter to find the matching vertices,
 * extracts their ids, then PATCHes the same attribute map onto every id. Both HTTP calls retry
 * when the code is not 200, 207 or 4xx, making at most four attempts. The single shared instance
 * also shares one Random across calls.
 */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.AArfConnection;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.service.json.JsonGenerator;
import com.dorratra.introscope.agent.service.response.AgentVertices;
import com.dorratra.introscope.agent.service.response.Vertex;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProbeAttributeDecorationService {

	//Process custom attributes prefix
    public static final String K_ATT_DEC_APM_ACCESS_TOKEN = "attribute.decoration.apm.access.token";
	public static final String ATTRIBUTE_DECORATION_PREFIX = "attribute.decoration.";
	/**
	 * Keys looked up in the agent's indexed properties; the defaults are placeholders that
	 * buildAgentString replaces with connection values.
	 */
	private final String kProbeProcessNameKey = "introscope.remoteagent.probe.process.name";  //process
	private final String kProbeProcessDefaultName = "{type}";
	private final String kProbeAgentNameKey   = "introscope.remoteagent.probe.agent.name";
	private final String kProbeAgentDefaultName = "{program}";
	public final String kDefaultAgentNameSystemPropertyKey = "introscope.agent.agentName";
	private final String kAgentCollectorDefaultName = "{collector}";

	//Randomize interval in seconds
	private Random rand = new Random();
	/**
	 * The retry sleep is rand.nextInt(high-low)+low seconds, i.e. 60 to 119; for example nextInt
	 * returning 15 gives 75 s, slept as 75000 ms.
	 */
	private int low = 60;
	private int high = 120;


	/**
	 * Created eagerly; with the constructor private, instance() is the only way to reach it.
	 */
	private static ProbeAttributeDecorationService instance = new ProbeAttributeDecorationService();

	private ProbeAttributeDecorationService(){
	}

	public static ProbeAttributeDecorationService instance() {
		return instance;
	}

	/**
	 * The function iterates the ArfMessage params and checks the message params that contains attributes
	 * beginning with attribute.decoration and fetches authentication information for Enterprise Manager 
	 * Apm Team center connection and updates the Agent Vertices for the managed Agent with User defined Attributes
	 */
	public void processProbeAttributes(IAgent fAgent, AArfConnection conn, ArfMessage m) 
	{
		// Any exception from any step is logged at ERROR and swallowed, so the caller never sees a
		// failure.
		try{
			//Build the Vertex agent string
			String agentString = buildAgentString(fAgent, conn);
			//Retrieve Authorization string to update the Vertices
			String authString  = retrieveAuthString(fAgent);
			//Iterate and add the parsed attributes to process
			Map<String,String> topologyAttributes = parseAndTransformAttributes( m );
			//Return if there are no attributes
			if (topologyAttributes.isEmpty())
			{
				return;
			}
			//Get the Agent vertices for the current agent
			String agentVertices = getAgentVertexes(fAgent, agentString, authString);
			// A null response (failure, 207, 4xx or retries used up) skips reporting entirely.
			if (!StringUtils.isEmpty(agentVertices)){
				//Report the agent vertices with attributes to the Enterprise Manager.
				reportAttributes(fAgent, topologyAttributes, getVertexIds(agentVertices));
			}
		}
		catch (Exception e) {
			log(fAgent, SeverityLevel.ERROR, "Unable to Process Custom Attributes", e);
		}
	}


	/**
	 * Logging is dropped silently when there is no feedback channel or the channel itself throws;
	 * e is null for plain informational messages.
	 */
	private void log(IAgent fAgent, SeverityLevel severityLevel, String msg, Exception e  ) {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		if (feedback == null)
			return;
		try{
			if (feedback.isLogEnabled(severityLevel, fAgent.IAgent_getModule())) 
				feedback.log(severityLevel, msg, e);
		}
		catch (Exception excp) {
			
		}
	}

	/**
	 * With no token configured this returns "", so the header sent is just "Bearer ".
	 */
	private String retrieveAuthString(IAgent fAgent){
		return fAgent.IAgent_getIndexedProperties().getProperty(K_ATT_DEC_APM_ACCESS_TOKEN, "");
	}

	/**
	 * Example: host "h1" with neither name key set gives "h1|{type}|{program}", then {type}
	 * becomes conn.getProbe() and {program} becomes conn.getProgram(). {collector} is replaced
	 * last, so a "{program}" default inserted there stays as literal text.
	 */
	private String buildAgentString(IAgent fAgent, AArfConnection conn ){

		//	host|process|agent
		String agentStringFmt = conn.getHost() + "|" + 
				fAgent.IAgent_getIndexedProperties().getProperty( this.kProbeProcessNameKey, this.kProbeProcessDefaultName) + "|" +
				fAgent.IAgent_getIndexedProperties().getProperty( this.kProbeAgentNameKey, this.kProbeAgentDefaultName);
		if (agentStringFmt != null) {
			if (agentStringFmt.indexOf("{type}", 0) >= 0)
				agentStringFmt = StringUtils.replace(agentStringFmt, "{type}", conn.getProbe());
			if (agentStringFmt.indexOf("{program}", 0) >= 0)
				agentStringFmt = StringUtils.replace(agentStringFmt, "{program}", conn.getProgram());
			if (agentStringFmt.indexOf(this.kAgentCollectorDefaultName, 0) >= 0)
				agentStringFmt = StringUtils.replace(agentStringFmt, this.kAgentCollectorDefaultName, fAgent.IAgent_getIndexedProperties().getProperty( this.kDefaultAgentNameSystemPropertyKey, this.kProbeAgentDefaultName));
		}
		return agentStringFmt;

	}

	/**
	 * POSTs
	 * {"orItems":[{"andItems":[{"itemType":"attributeFilter","attributeName":"agent","attributeOperator":"IN","values":[vertexString]}]}]}
	 * and returns the body only on 200, otherwise null.
	 */
	private String getAgentVertexes(IAgent fAgent, String vertexString, String authorizationString){

		String responseString = null;
		try{
			JsonGenerator jg = new JsonGenerator();

			jg.writeStartObject();
			jg.writeFieldName("orItems");
			jg.writeStartArray();
			jg.writeStartObject();

			jg.writeFieldName("andItems");
			jg.writeStartArray();
			jg.writeStartObject();

			jg.writeStringField("itemType","attributeFilter");
			jg.writeStringField("attributeName", "agent");
			jg.writeStringField("attributeOperator", "IN");

			jg.writeFieldName("values");
			jg.writeStartArray();
			jg.writeString(vertexString);
			jg.writeEndArray();
			jg.writeEndObject();
			jg.writeEndArray();

			jg.writeEndObject();
			jg.writeEndArray();

			jg.writeEndObject();			

			//Perform retry logic
			int retryAttempts = 0;
			Map<String, String> reqHeaders = new HashMap<String, String>();
			reqHeaders.put("Authorization", "Bearer " +authorizationString);

			// Only codes other than 200, 207 and 4xx (e.g. 500 or 503) lead to another attempt.
			// After the fourth such failure the loop ends, still having slept, and null is
			// returned.
			while ( retryAttempts < 4 ) {

				RemoteHttpResponse ret = new RemoteHttpCallClient(fAgent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice()).doPost("/apm/appmap/graph/vertex", jg.toString(), reqHeaders);
				int statusCode = ret.getHttpCode();
				if ( 200 == statusCode ) {
					// Decoded with the platform default charset.
					responseString = new String(ret.getResponseBody());
					log(fAgent, SeverityLevel.INFO, "Sucessfully received Agent vertex from Enterprise Manager", null);
					break;
				} else {
					log(fAgent, SeverityLevel.INFO, "Unexpected Error occured while adding Attributes" + statusCode+", reason = "+ret.getReasonPhrase(), null);
					// 207 and 4xx return null without reading the body, so processProbeAttributes
					// sends no PATCH.
					if(statusCode == 207){
						log(fAgent, SeverityLevel.INFO, "Successfully added attributes, please remove deleted attributes having null values", null);
						return responseString;
					} else if(statusCode/100 == 4) {
						log(fAgent, SeverityLevel.WARN, "Adding attributes failed", null);
						return responseString;
					} else {
						retryAttempts++;
						Thread.sleep( ( rand.nextInt(high-low) + low ) * 1000);
						log(fAgent, SeverityLevel.INFO, "Retrying to add attributes to Agent Vertexes", null);
					}
				}
			}	
		}
		catch(IOException e){
			log(fAgent, SeverityLevel.ERROR, "Error while retrieving vertices from APM Team Center: ", e);
		} catch (ConnectionException e) {
			log(fAgent, SeverityLevel.ERROR, "Error while retrieving vertices from APM Team Center: ", e);
		} catch (ServiceException e) {
			log(fAgent, SeverityLevel.ERROR, "Error while retrieving vertices from APM Team Center: ", e);
		} catch (InterruptedException e) {
			log(fAgent, SeverityLevel.ERROR, "Error while retrieving vertices from APM Team Center: ", e);
		}


		return responseString;

	}

	/**
	 * Parses the POST response into AgentVertices and collects each embedded vertex id in order.
	 * Null or empty input, or any parse error, yields an empty list.
	 */
	public List<String> getVertexIds(String jsonVertexs) {
		List<String> vertexID = new ArrayList<String>();
		AgentVertices agentVertices = null;
		if (jsonVertexs == null ||  jsonVertexs.isEmpty() )
			return vertexID;

		try {
			agentVertices = AgentVertices.fromJSON(jsonVertexs);
			if (agentVertices.get_embedded() != null)
			{
				Vertex[] vertexes = agentVertices.get_embedded().getVertex();
				for (int i =0; i < vertexes.length; i++)
				{
					vertexID.add(vertexes[i].getId());
				}	
			}
		}
		catch(Exception e)
		{

		}
		return vertexID;
	}

	/**
	 * Sends {"items":[{"id":id,"attributes":{key:[value],...}},...]}, with the same attribute map
	 * for every vertex. A null value is written as a plain string field rather than as a
	 * one-element array.
	 */
	private void reportAttributes(IAgent fAgent, Map<String, String> topologyAttributes, List<String> vertexIds)
	{
		RemoteHttpResponse rhpResp = null;
		try {

			String authorizationString = retrieveAuthString(fAgent);
			// An empty id list (e.g. from a parse failure) or an empty map sends nothing.
			if (vertexIds.size() <= 0 || topologyAttributes.size() <= 0)
				return;

			JsonGenerator jg = new JsonGenerator();

			jg.writeStartObject();
			jg.writeFieldName("items");
			jg.writeStartArray();


			for(String id : vertexIds)
			{

				jg.writeStartObject();
				jg.writeStringField( "id", id);
				jg.writeFieldName("attributes");
				jg.writeStartObject();	


				for(String key : topologyAttributes.keySet() )
				{
					String value = topologyAttributes.get(key);
	
					if(value!=null){
						jg.writeFieldName(key);
						jg.writeStartArray();
						jg.writeString(topologyAttributes.get(key));
						jg.writeEndArray();			
					}else{
						jg.writeStringField( key, value);
					}
				}

				jg.writeEndObject();
				jg.writeEndObject();

			}

			jg.writeEndArray();
			jg.writeEndObject();

			Map<String, String> reqHeaders = new HashMap<String, String>();
			reqHeaders.put("Authorization", "Bearer " +authorizationString);
			log(fAgent, SeverityLevel.INFO, "Sending attrbiutes as HTTP patch request to the Enterprsie Manager", null);
			// Enable retry functionality
			int retryAttempts = 0;

			// Same retry rule as the POST: return on 200, 207 or any 4xx, which here is logged
			// only at INFO. Any other code sleeps and tries again, up to four attempts.
			while ( retryAttempts < 4 ) {
				rhpResp = new RemoteHttpCallClient(fAgent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice()).doPatch("/apm/appmap/graph/vertex", jg.toString(), reqHeaders);
				int statusCode = rhpResp.getHttpCode();
				if ( statusCode == 200 ) {
					log(fAgent, SeverityLevel.INFO, "Sucessfully added attributes to Agent Vertexes", null);
					return;
				} else {
					if(statusCode == 207){
						log(fAgent, SeverityLevel.INFO, "Successfully added attributes, please remove deleted attributes having null values", null);
						return;
					} else if(statusCode/100 == 4) {
						log(fAgent, SeverityLevel.INFO, "Adding attributes failed", null);
						return;
					} else {
						retryAttempts++;
						Thread.sleep( ( rand.nextInt(high-low) + low ) * 1000);
						log(fAgent, SeverityLevel.INFO, "Retrying to add attributes to Agent Vertexes", null);
					}	
				}
			}

		} catch (Exception e ) {

			log(fAgent, SeverityLevel.ERROR, "Adding attributes to Agent Vertex failed", e);
		}

	}

	/**
	 * A key matches when it contains the prefix anywhere, and every occurrence is removed;
	 * "attribute.decoration.owner" becomes "owner". The token key also matches if present,
	 * becoming "apm.access.token". When two keys strip to the same name, the later one overwrites
	 * the earlier.
	 */
	private Map<String,String> parseAndTransformAttributes(ArfMessage m){
		Map<String,String> customAttributes = new HashMap<String,String>();
		String attrName;
		ArfMap attributes = m.getParams(); 
		Iterator params = attributes.iterator_keys();
		while(params.hasNext()){
			attrName = (String) params.next();
			if(attrName.contains(ATTRIBUTE_DECORATION_PREFIX)){
				customAttributes.put(attrName.replace(ATTRIBUTE_DECORATION_PREFIX,""), attributes.getString(attrName));
			}
		}

		return customAttributes;
	}



}
