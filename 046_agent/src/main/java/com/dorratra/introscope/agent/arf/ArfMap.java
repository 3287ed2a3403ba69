/*
 * Ordered key-value map for ARF message parameters, parsed from and written to text by a parser
 * and a writer shared across every ArfMap. Insertion order is kept, so written text lists keys in
 * the order they were put or parsed.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.arf.internal.ArfParser;
import com.dorratra.introscope.agent.arf.internal.ArfWriter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArfMap {
	private static final long serialVersionUID = 2177971717756813484L;
	private Map fMap = new LinkedHashMap();

	static ArfParser sParser = new ArfParser();
	static ArfWriter sWriter = new ArfWriter();

	public static ArfMap parseObject(String msg) throws ArfException {
		ArfMap m = new ArfMap();
		sParser.parseMap(m.fMap, msg);
		return m;
	}
	public String writeObject() {
		return sWriter.writeMap(fMap);
	}

	public String toString() {
		return writeObject();
	}

	/**
	 * Any stored value is converted with toString, so an Integer 42 gives "42", and a missing key
	 * gives null.
	 */
	public String getString(String key) {
		Object result = fMap.get(key);
		return (result != null) ? result.toString() : null;
	}
	public Boolean getBoolean(String key) {
		return (Boolean) fMap.get(key);
	}
	/**
	 * Accepts any Number and narrows it with intValue, so a stored Long 5 gives 5.
	 */
	public Integer getInteger(String key) {
		return ((Number) fMap.get(key)).intValue();
	}
	/**
	 * The value must have been stored as a Long; putInteger stores an Integer, which this cast
	 * rejects with a ClassCastException.
	 */
	public Long getLong(String key) {
		return (Long) fMap.get(key);
	}
	public ArfMap getObject(String key) {
		return (ArfMap) fMap.get(key);
	}
	public Object get(String key) {
		return fMap.get(key);
	}

	public void putString(String key, String value) {
		fMap.put(key, value);
	}
	public void putBoolean(String key, Boolean value) {
		fMap.put(key, value);
	}
	public void putInteger(String key, int value) {
		fMap.put(key, value);
	}
	public void putLong(String key, long value) {
		fMap.put(key, value);
	}
	public void putObject(String key, ArfMap value) {
		fMap.put(key, value);
	}

	public Iterator iterator_keys(){
		return fMap.keySet().iterator();
	}
	public Iterator iterator_values(){
		return fMap.values().iterator();
	}
	public int getSize(){
		return fMap.size();
	}
}
