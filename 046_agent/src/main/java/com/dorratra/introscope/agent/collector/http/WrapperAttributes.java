package com.dorratra.introscope.agent.collector.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named attributes of a wrapped request, session or servlet context, with the servlet API's
 * rule that setting null removes the attribute.
 */
class WrapperAttributes {

	private final Map<String, Object> fAttributes = new ConcurrentHashMap<String, Object>();

	Object get(String name) {
		return fAttributes.get(name);
	}

	Enumeration<String> names() {
		return Collections.enumeration(fAttributes.keySet());
	}

	void set(String name, Object value) {
		if (value == null) {
			fAttributes.remove(name);
		} else {
			fAttributes.put(name, value);
		}
	}

	void remove(String name) {
		fAttributes.remove(name);
	}

	void clear() {
		fAttributes.clear();
	}
}
