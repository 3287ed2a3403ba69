/*
 * Holds an interface's index, address and a free-form attribute map; create builds one from JSON
 * through NetworkInterfaceSerializer.
 */
package com.dorratra.introscope.agent.snmp.atc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class NetworkInterface  {
	
	private int index;
	private InetAddr addr;
	/**
	 * Values are String or Long after reading; the serializer can also write Integer, Double and
	 * String[] values.
	 */
	private Map<String,Object> attributes;

	public NetworkInterface() {
		this.attributes = new HashMap<String,Object>();
	}
	
	/**
	 * Copies only the attribute map, into a new HashMap, so later puts on either object do not
	 * affect the other; index and addr keep their defaults.
	 */
	public NetworkInterface(NetworkInterface template) {
		this.attributes = new HashMap<String,Object>(template.getAttributes());
	}

	public static NetworkInterface create(String s) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(NetworkInterface.class, new NetworkInterfaceSerializer(null))
				.create();
		return gson.fromJson(s, NetworkInterface.class);
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public InetAddr getAddr() {
		return addr;
	}

	public void setAddr(InetAddr addr) {
		this.addr = addr;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
}
