/*
 * Adapts a request that a remote probe reported to the servlet request interface. The constructor
 * splits the reported URL once into scheme, path and query, and copies the headers under
 * lower-cased names. Every getter then reads those final fields. Query parameters are parsed again
 * from the stored query on each call. The session passed in supplies the session id and the
 * servlet context. Request attributes sit in the request's own attribute store, and members with
 * no remote counterpart return null, false or 0.
 */
package com.dorratra.introscope.agent.collector.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A remote probe's HTTP request as the agent's servlet tracers read it: method, URL (a full URL or a
 * path with an optional query), host and port the probe reported, and its headers (names compared
 * without case). The session and its servlet context carry the application.
 */
public class WrapperHttpServletRequest implements HttpServletRequest {

	/**
	 * May be null; getSession then returns null, and the session id and servlet context lookups
	 * return null as well.
	 */
	private final HttpSession fSession;
	private final String fMethod;
	private final String fHostName;
	/**
	 * Serves as both the server port and the local port, and is always written into getRequestURL,
	 * even when it is the scheme's default port.
	 */
	private final int fHostPort;
	private final String fScheme;
	private final String fPath;
	private final String fQuery;
	/**
	 * Keys are lower-cased in the constructor, and the map holds one value per name in the order
	 * the probe gave them.
	 */
	private final Map<String, String> fHeaders = new LinkedHashMap<String, String>();
	private final WrapperAttributes fAttributes = new WrapperAttributes();

	public WrapperHttpServletRequest(HttpSession session, String method, String url, String hostName, int hostPort,
			Map<String, String> headers) {
		fSession = session;
		fMethod = method;
		fHostName = hostName;
		fHostPort = hostPort;
		// These defaults apply when url has no scheme: a bare path such as /cart?id=7 keeps scheme
		// http, and a null url becomes an empty path.
		String scheme = "http";
		String path = url == null ? "" : url;
		String query = null;
		int schemeEnd = path.indexOf("://");
		// Only a '://' after at least one character counts as a scheme. The host and port between
		// '://' and the next '/' are dropped in favour of the hostName and hostPort arguments, and
		// a url with no '/' after them gets path '/'.
		if (schemeEnd > 0) {
			scheme = path.substring(0, schemeEnd);
			int pathStart = path.indexOf('/', schemeEnd + 3);
			path = pathStart < 0 ? "/" : path.substring(pathStart);
		}
		// Splits at the first '?': /cart?id=7 gives path /cart and query id=7, while a trailing
		// '?' gives an empty query rather than null.
		int queryStart = path.indexOf('?');
		if (queryStart >= 0) {
			query = path.substring(queryStart + 1);
			path = path.substring(0, queryStart);
		}
		fScheme = scheme;
		fPath = path;
		fQuery = query;
		// A null map leaves no headers. Each name must be non-null to be lower-cased, and names
		// differing only in case collapse to one entry, with the later one in iteration order
		// winning.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				fHeaders.put(header.getKey().toLowerCase(), header.getValue());
			}
		}
	}

	public String getMethod() {
		return fMethod;
	}

	public String getScheme() {
		return fScheme;
	}

	public String getServerName() {
		return fHostName;
	}

	public int getServerPort() {
		return fHostPort;
	}

	public String getLocalName() {
		return fHostName;
	}

	public int getLocalPort() {
		return fHostPort;
	}

	public String getProtocol() {
		// The constructor takes no protocol, so HTTP/1.1 is reported for every request.
		return "HTTP/1.1";
	}

	public String getRequestURI() {
		return fPath;
	}

	/**
	 * Rebuilt on every call, so the port always appears, for example ':80' for plain http, and the
	 * query is never included.
	 */
	public StringBuffer getRequestURL() {
		return new StringBuffer(fScheme).append("://").append(fHostName).append(':').append(fHostPort).append(fPath);
	}

	public String getQueryString() {
		return fQuery;
	}

	public String getContextPath() {
		return "";
	}

	/**
	 * The whole path serves as the servlet path, with an empty context path and null path info, so
	 * context path plus servlet path equals getRequestURI.
	 */
	public String getServletPath() {
		return fPath;
	}

	public String getPathInfo() {
		return null;
	}

	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		// Each array from getParameterMap has at least one element, so values[0] exists whenever
		// the name is present, and it is the name's first occurrence in the query.
		return values == null ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	/**
	 * The query string's parameters, e.g. "a=1&b=2&a=3" gives a=[1, 3], b=[2].
	 */
	public Map<String, String[]> getParameterMap() {
		// Values are grouped per name in first-appearance order before becoming arrays, and a new
		// map is built on each call, so changing it does not affect later calls.
		Map<String, ArrayList<String>> lists = new LinkedHashMap<String, ArrayList<String>>();
		if (fQuery != null) {
			for (String pair : fQuery.split("&")) {
				// Skips the empty pieces produced by '&&' or by a leading or trailing '&'.
				if (pair.isEmpty()) {
					continue;
				}
				// Splits at the first '=' only: 'a' gives a=[""], '=5' gives a parameter named "",
				// and 'x=1=2' gives x=["1=2"]. Names and values are kept as written, with no
				// percent or '+' decoding.
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				ArrayList<String> values = lists.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					lists.put(name, values);
				}
				values.add(eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, ArrayList<String>> entry : lists.entrySet()) {
			parameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return parameters;
	}

	public String getHeader(String name) {
		// Lower-cases the requested name to match the stored keys, so Content-Type and
		// content-type find the same header.
		return name == null ? null : fHeaders.get(name.toLowerCase());
	}

	public Enumeration<String> getHeaders(String name) {
		String value = getHeader(name);
		// Yields zero or one value, since only one value is stored per name.
		return Collections.enumeration(value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(fHeaders.keySet());
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		// Returns -1 for an absent header and trims surrounding whitespace; a value that is not a
		// decimal int makes Integer.parseInt throw NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public String getContentType() {
		return getHeader("content-type");
	}

	public HttpSession getSession() {
		return fSession;
	}

	public HttpSession getSession(boolean create) {
		// Ignores create and returns the constructor's session, so a null session stays null even
		// when create is true.
		return fSession;
	}

	public String getRequestedSessionId() {
		return fSession == null ? null : fSession.getId();
	}

	public ServletContext getServletContext() {
		return fSession == null ? null : fSession.getServletContext();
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

	public String toString() {
		// Shows the method, the rebuilt URL, and '?' plus the query when one exists; an empty
		// query still adds a bare '?'.
		return "WrapperHttpServletRequest [" + fMethod + " " + getRequestURL() + (fQuery == null ? "" : "?" + fQuery) + "]";
	}

	// Not available for a remote probe's request
	public String getAuthType() { return null; }
	public javax.servlet.http.Cookie[] getCookies() { return null; }
	public long getDateHeader(String name) { return 0L; }
	public String getPathTranslated() { return null; }
	public String getRemoteUser() { return null; }
	public boolean isUserInRole(String role) { return false; }
	public java.security.Principal getUserPrincipal() { return null; }
	public boolean isRequestedSessionIdValid() { return false; }
	public boolean isRequestedSessionIdFromCookie() { return false; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }
	public boolean authenticate(javax.servlet.http.HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException { return false; }
	public void login(String username, String password) throws javax.servlet.ServletException {}
	public void logout() throws javax.servlet.ServletException {}
	public Collection<javax.servlet.http.Part> getParts() throws java.io.IOException, javax.servlet.ServletException { return null; }
	public javax.servlet.http.Part getPart(String name) throws java.io.IOException, javax.servlet.ServletException { return null; }
	public String getCharacterEncoding() { return null; }
	public void setCharacterEncoding(String charset) throws java.io.UnsupportedEncodingException {}
	public int getContentLength() { return 0; }
	public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException { return null; }
	public java.io.BufferedReader getReader() throws java.io.IOException { return null; }
	public String getRemoteAddr() { return null; }
	public String getRemoteHost() { return null; }
	public java.util.Locale getLocale() { return null; }
	public Enumeration<java.util.Locale> getLocales() { return null; }
	/**
	 * Returns false even when the parsed scheme is https.
	 */
	public boolean isSecure() { return false; }
	public javax.servlet.RequestDispatcher getRequestDispatcher(String path) { return null; }
	public String getRealPath(String path) { return null; }
	public int getRemotePort() { return 0; }
	public String getLocalAddr() { return null; }
	public javax.servlet.AsyncContext startAsync() throws IllegalStateException { return null; }
	public javax.servlet.AsyncContext startAsync(javax.servlet.ServletRequest servletRequest, javax.servlet.ServletResponse servletResponse) throws IllegalStateException { return null; }
	public boolean isAsyncStarted() { return false; }
	public boolean isAsyncSupported() { return false; }
	public javax.servlet.AsyncContext getAsyncContext() { return null; }
	public javax.servlet.DispatcherType getDispatcherType() { return null; }
}
