/*
 * Maps a string value and an id to the value to emit.
 */
package com.dorratra.introscope.agent.snmp.atc;

public interface IAttributeResolver {

	public Object resolve(String s, int id);
}
