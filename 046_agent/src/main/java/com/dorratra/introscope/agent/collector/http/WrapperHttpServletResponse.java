/*
 * Records what a servlet tracer sets on the response to a remote probe's request, so the status
 * and headers can be read back. Each header holds one value, and the content type is kept in its
 * own field. The body, buffer, cookie and redirect members do nothing or return null or 0.
 */
package com.dorratra.introscope.agent.collector.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The response of a remote probe's HTTP request, as the agent's servlet tracers read it: status (200
 * until set) and the headers set on it. Nothing is written anywhere.
 */
public class WrapperHttpServletResponse implements HttpServletResponse {

	/**
	 * Starts at 200 and ends as the last value given to any setStatus or sendError; messages are
	 * dropped.
	 */
	private int fStatus = SC_OK;
	private String fContentType;
	private final Map<String, String> fHeaders = new LinkedHashMap<String, String>();

	public int getStatus() {
		return fStatus;
	}

	public void setStatus(int status) {
		fStatus = status;
	}

	public void setStatus(int status, String message) {
		fStatus = status;
	}

	public void sendError(int status) {
		// Only records the status: nothing is sent, and nothing is thrown even though isCommitted
		// reports true.
		fStatus = status;
	}

	public void sendError(int status, String message) {
		fStatus = status;
	}

	public String getHeader(String name) {
		// Names are matched exactly, unlike the request's case-insensitive headers, so
		// Content-Type and content-type are separate entries.
		return fHeaders.get(name);
	}

	public Collection<String> getHeaders(String name) {
		Collection<String> values = new ArrayList<String>();
		if (fHeaders.containsKey(name)) {
			values.add(fHeaders.get(name));
		}
		return values;
	}

	public Collection<String> getHeaderNames() {
		return new ArrayList<String>(fHeaders.keySet());
	}

	public boolean containsHeader(String name) {
		return fHeaders.containsKey(name);
	}

	public void setHeader(String name, String value) {
		fHeaders.put(name, value);
	}

	public void addHeader(String name, String value) {
		// Replaces any earlier value, just as setHeader does, so getHeaders returns at most one
		// value.
		fHeaders.put(name, value);
	}

	public void setIntHeader(String name, int value) {
		fHeaders.put(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		fHeaders.put(name, String.valueOf(value));
	}

	public String getContentType() {
		return fContentType;
	}

	public void setContentType(String type) {
		// Kept apart from the header map: a Content-Type header does not change getContentType,
		// and this setter adds no header.
		fContentType = type;
	}

	public boolean isCommitted() {
		// Reports the response as committed from the first call on.
		return true;
	}

	// Not available for a remote probe's response
	public void addCookie(javax.servlet.http.Cookie cookie) {}
	public String encodeURL(String url) { return null; }
	public String encodeRedirectURL(String url) { return null; }
	public String encodeUrl(String url) { return null; }
	public String encodeRedirectUrl(String url) { return null; }
	public void sendRedirect(String location) throws java.io.IOException {}
	public void setDateHeader(String name, long date) {}
	public void addDateHeader(String name, long date) {}
	public String getCharacterEncoding() { return null; }
	public javax.servlet.ServletOutputStream getOutputStream() throws java.io.IOException { return null; }
	public java.io.PrintWriter getWriter() throws java.io.IOException { return null; }
	public void setCharacterEncoding(String charset) {}
	public void setContentLength(int len) {}
	public void setBufferSize(int size) {}
	public int getBufferSize() { return 0; }
	public void flushBuffer() throws java.io.IOException {}
	public void resetBuffer() {}
	public void reset() {}
	public void setLocale(java.util.Locale loc) {}
	public java.util.Locale getLocale() { return null; }
}
