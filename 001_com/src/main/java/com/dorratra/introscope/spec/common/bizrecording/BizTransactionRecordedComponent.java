/*
 * Records one transaction component's HTTP request and response data as named entries in a single
 * map, read and written through typed accessors. getAllParameters returns that same map, not a
 * copy. Serialization writes only a version number followed by the map, and readExternal replaces
 * the whole map with what the stream holds.
 */
package com.dorratra.introscope.spec.common.bizrecording;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * A BizTransactionRecordedComponent represents HTTP activity for a transaction component.
 */
public class BizTransactionRecordedComponent implements Externalizable
{
	/**
	 * Written first by writeExternal; readExternal overwrites it with the stream's value without
	 * checking it.
	 */
	private int fVersion = 1;

	/**
	 * The different parameters are stored in a Map.
	 */
	private HashMap fields = new HashMap();

	/* Param keys used in the map. */
	private static final String kRecordingDate			= "recordingDate";												// long	recording date

	/**
	 * Only the recording date and sequence number use key constants; the other accessors repeat
	 * string literals, which must match between each getter and setter.
	 */
	private static final String kSequenceNumber		    = "sequenceNumber";												// long

	public long getRecordingDate(){
		// Unboxing throws NullPointerException if no recording date was set, unlike
		// getSequenceNumber, which falls back to zero.
		return (Long) fields.get(kRecordingDate);
	}
	
	public void setRecordingDate(long recordingData){
		fields.put(kRecordingDate, recordingData);
	}

	public String getName(){
		return (String) fields.get("name");
	}

	public void setName(String name){
		fields.put("name", name);
	}

	public String getRequestHeader(){
		return (String) fields.get("requestHeader");
	}

	public void setRequestHeader(String requestHeader){
		fields.put("requestHeader", requestHeader);
	}
	
	public String getRequestBody(){
		return (String) fields.get("requestBody");
	}

	public void setRequestBody(String requestBody){
		fields.put("requestBody", requestBody);
	}

	public String getResponseHeader(){
		return (String) fields.get("responseHeader");
	}

	public void setResponseHeader(String responseHeader){
		fields.put("responseHeader", responseHeader);
	}
	
	public String getResponseBody(){
		return (String) fields.get("responseBody");
	}

	public void setResponseBody(String responseBody){
		fields.put("responseBody", responseBody);
	}

	public String getServerIPAddress(){
		return (String) fields.get("serverIPAddress");
	}

	public void setServerIPAddress(String IPAddress){
		fields.put("serverIPAddress", IPAddress);
	}
	
	public int getServerPort(){
		// This also unboxes, so calling it before setServerPort throws NullPointerException.
		return (Integer) fields.get("serverPort");
	}
	
	public void setServerPort(int port){
		fields.put("serverPort", port);
	}
	
	public String getPluginParams(){
		return (String) fields.get("pluginParams");
	}
	
	public void setPluginParams(String pluginParams){
		fields.put("pluginParams", pluginParams);
	}
	
	public String getPathParams(){
		return (String) fields.get("pathParams");
	}
	
	public void setPathParams(String pathParams){
		fields.put("pathParams", pathParams);
	}

	public void setSequenceNumber(long seqNumber)
	{
		fields.put(kSequenceNumber, seqNumber);
	}

	public long getSequenceNumber()
	{
		Long seq = (Long)fields.get(kSequenceNumber);
		// A missing sequence number reads as 0, so a stored 0 cannot be told apart from an unset
		// value.
		if (seq != null)
		{
			return seq.longValue();
		}
		return 0;
	}

	public Map getAllParameters()
	{
		return fields;
	}
 
	/**
	 * Write the object internals to the output stream.
	 */
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeInt(fVersion);
		// The map is written as one serialized object, so every value stored in it must itself be
		// serializable.
		oo.writeObject(fields);
	}

	/**
	 * Read into this object from the specified input stream.
	 */
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		fVersion = oi.readInt();
		fields = (HashMap) oi.readObject();
	}
}
