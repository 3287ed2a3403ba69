/*
 * Stands in for the session of a remote probe's request. Each instance gets a random UUID id and
 * its creation time when it is constructed. It belongs to the servlet context it was given and
 * keeps attributes in its own store.
 */
package com.dorratra.introscope.agent.collector.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The session of a remote probe's HTTP request: new, with its own id, in the request's servlet
 * context; attributes are kept.
 */
public class WrapperHttpSession implements HttpSession {

	private final ServletContext fContext;
	private final String fId = UUID.randomUUID().toString();
	private final long fCreationTime = System.currentTimeMillis();
	private final WrapperAttributes fAttributes = new WrapperAttributes();
	/**
	 * Stays 0 until setMaxInactiveInterval is called; the value is only stored, never acted on.
	 */
	private int fMaxInactiveInterval;

	public WrapperHttpSession(ServletContext context) {
		fContext = context;
	}

	public ServletContext getServletContext() {
		return fContext;
	}

	public String getId() {
		return fId;
	}

	public long getCreationTime() {
		return fCreationTime;
	}

	public long getLastAccessedTime() {
		// Equals the creation time, since no access is recorded; isNew likewise answers true every
		// time.
		return fCreationTime;
	}

	public boolean isNew() {
		return true;
	}

	public void setMaxInactiveInterval(int interval) {
		fMaxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return fMaxInactiveInterval;
	}

	public Object getAttribute(String name) {
		return fAttributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return fAttributes.names();
	}

	public void setAttribute(String name, Object value) {
		fAttributes.set(name, value);
	}

	public void removeAttribute(String name) {
		fAttributes.remove(name);
	}

	public void invalidate() {
		// Clears the attributes but leaves the id and context as they were, and the session can
		// still be used.
		fAttributes.clear();
	}

	// Not available for a remote probe's session
	public javax.servlet.http.HttpSessionContext getSessionContext() { return null; }
	/**
	 * The legacy value methods do not reach the attribute store: getValue returns null even for a
	 * name set with setAttribute.
	 */
	public Object getValue(String name) { return null; }
	public String[] getValueNames() { return null; }
	public void putValue(String name, Object value) {}
	public void removeValue(String name) {}
}
