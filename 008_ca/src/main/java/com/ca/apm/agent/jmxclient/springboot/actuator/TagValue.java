package com.ca.apm.agent.jmxclient.springboot.actuator;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag of an actuator metric and the values it can take.
 */
public class TagValue {

	private String tag;
	private List<String> values = new ArrayList<String>();

	public String getTag() {
		return tag;
	}

	public List<String> getValues() {
		return values;
	}
}
