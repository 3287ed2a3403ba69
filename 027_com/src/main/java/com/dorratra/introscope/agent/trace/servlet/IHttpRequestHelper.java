/*
 * Declares accessors that read HTTP request data from a request passed as a plain Object, plus
 * key-set getters and a feedback channel setter.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public interface IHttpRequestHelper
{

	String getRequestedSessionId(Object target);

	String getRequestURI(Object target);

	String getQueryString(Object target);

	String getAttribute(Object target, String string);

	String getSessionAttribute(Object target, String value);

	String getContextPath(Object target);

	String getRemoteUser(Object target);

	String getMethod(Object target);

	String getHeader(Object target, String headerName);

	Enumeration getHeaderNames(Object target);

	Object[] getCookies(Object target);

	String getScheme(Object target);

	int getRemotePort(Object target);

	String getRemoteAddr(Object target);

	String getServletPath(Object target);

	String getServerName(Object target);

	String getLocalAddr(Object target);

	int getServerPort(Object target);

	String getProtocol(Object target);

	BufferedReader getReader(Object target);

	Map getParameterMap(Object target, String value);

	Map getParameterMap(Object target);
	
	String getCharacterEncoding(Object target);

	/**
	 * Returns the port as Object, unlike getServerPort, which returns int.
	 */
	Object getServerPortAsInteger(Object target);

	String getSessionValue(Object target, String sessionValue);

	/**
	 * The key-set getters take no target, so their sets belong to the helper rather than to any
	 * one request.
	 */
	Set getKeySet();
	
	Set getPostKeySet();

	Set getExtraKeySet();

	void setFeedback(IModuleFeedbackChannel feedback);

}
