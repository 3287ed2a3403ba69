package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.bizdef.KBizDefConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the parameters of a servlet request into the map the caller passes in, through the
 * reflective request and servlet wrappers: the standard request values ("URL", "HTTP Method",
 * "User ID" ...), the headers, parameters and attributes configured in the caller's LoaderContext,
 * and on request the extra values (all headers, X-WTG data, cookies) and the POST parameters.
 */
public class ServletParameterLoader extends ServletInvocationDataHelper.ServletParameterErrorCounterDelegate {

	private static final String kHeaderParametersKey = "introscope.agent.HttpServletTracer.headerParameters";
	private static final String kXWTGKey = "XWTG";
	private static final String kCookieParametersKey = "introscope.agent.HttpServletTracer.cookieParameters";
	private static final String kPostParametersKey = "introscope.agent.HttpServletTracer.postParameters";

	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;
	private final String fContextId;
	private final Map fParameters;
	private boolean fLoadExtraParams;
	private boolean fLoadPostParams;

	/**
	 * @param agent the agent.
	 * @param feedback the channel for errors.
	 * @param contextId the LoaderContext whose configured values are loaded, e.g. "HttpServletTracer".
	 * @param parameters the map the values are put in.
	 */
	public ServletParameterLoader(IAgent agent, IModuleFeedbackChannel feedback, String contextId, Map parameters) {
		fFeedback = feedback;
		fModule = new Module(contextId);
		fContextId = contextId;
		fParameters = parameters;
	}

	/**
	 * With true, all headers, the X-WTG data and the cookies are loaded too.
	 */
	public void setLoadExtraParams(boolean loadExtraParams) {
		fLoadExtraParams = loadExtraParams;
	}

	/**
	 * With true, the POST parameters are loaded too.
	 */
	public void setLoadPostParams(boolean loadPostParams) {
		fLoadPostParams = loadPostParams;
	}

	@Override
	protected boolean doWithWrappers(InvocationData data, RequestWrapper request, ServletWrapper servlet) throws Throwable {
		LoaderContext context = LoaderContext.getContext(fContextId);
		if (context.fCharEncoding != null) {
			request.setCharacterEncoding(context.fCharEncoding);
		}

		putIfNotNull("Context Path", request.getContextPath());
		putIfNotNull("Scheme", request.getScheme());
		putIfNotNull("Server Name", request.getServerName());
		putIfNotNull("Server Port", Integer.toString(request.getServerPort()));
		putIfNotNull("URL", request.getRequestURI());
		putIfNotNull("URL Query", request.getQueryString());
		putIfNotNull("Refering URL", request.getHeader("Referer"));
		String correlation = request.getAttribute("CorGUID");
		if (correlation != null && !correlation.equals("0")) {
			fParameters.put("CorGUID", correlation);
		}
		putIfNotNull("Session ID", getSessionId(request));
		if (servlet != null) {
			putIfNotNull("Application Name", ServletApplicationNameLoader.getAppNameFromServletContext(fFeedback, servlet, request));
		}
		putIfNotNull("HTTP Method", request.getMethod());

		LoaderContext.IUserIDAccessor userIdAccessor = context.fUserIdAccessor;
		if (userIdAccessor != null) {
			putIfNotNull("User ID", userIdAccessor.IUserIDAccessor_accessUserID(request));
		}

		// A copy, so a configuration change while this runs does not disturb the iteration.
		Object[] keys;
		synchronized (context) {
			keys = context.getAccessoryKeys().toArray();
		}
		for (int i = 0; i < keys.length; i++) {
			Object accessor = context.getAccessor(keys[i]);
			if (accessor instanceof LoaderContext.IParameterAccessor) {
				LoaderContext.IParameterAccessor parameterAccessor = (LoaderContext.IParameterAccessor) accessor;
				String name = parameterAccessor.IParameterAccessor_getParameterName();
				Object last = fParameters.get(name);
				putIfNotNull(name, parameterAccessor.IParameterAccessor_accessParameter(request, last == null ? null : last.toString()));
			}
		}

		if (fLoadExtraParams) {
			putIfNotNull(kHeaderParametersKey, getHeaderMap(request));
			putIfNotNull(kXWTGKey, getXWTGMap(request));
			putIfNotNull(kCookieParametersKey, getCookieMap(request));
		}
		if (fLoadPostParams) {
			Map post = request.getPostParameterMap();
			if (post != null && post.size() > 0) {
				fParameters.put(kPostParametersKey, post);
			}
		}
		resetErrorCount();
		return true;
	}

	@Override
	protected void onMaxErrorLimitReached() {
	}

	@Override
	protected void onError(Throwable t) {
		fFeedback.debug(fModule, "An error occurred while loading servlet parameters: " + t);
		fFeedback.verbose(t);
	}

	private void putIfNotNull(String key, Object value) {
		if (value != null) {
			fParameters.put(key, value);
		}
	}

	/**
	 * The session's id, or without a session the id the client asked for.
	 */
	private static String getSessionId(RequestWrapper request) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		SessionWrapper session = request.getSession(false);
		if (session != null) {
			return session.getId();
		}
		return request.getRequestedSessionId();
	}

	/**
	 * All headers but cookie, x-wtg-info and host, which are reported elsewhere; null when none.
	 */
	private static Map getHeaderMap(RequestWrapper request) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map headers = null;
		Enumeration names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name == null) {
				continue;
			}
			String lower = name.trim().toLowerCase();
			if (lower.equals("cookie") || lower.equals("x-wtg-info") || lower.equals("host")) {
				continue;
			}
			if (headers == null) {
				headers = new HashMap();
			}
			headers.put(name, request.getHeader(name));
		}
		return headers;
	}

	/**
	 * The parameters of the x-wtg-info header after its "clear " prefix; null without them.
	 */
	private static Map getXWTGMap(RequestWrapper request) throws Exception {
		String value = null;
		Enumeration names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name != null && name.trim().toLowerCase().equals("x-wtg-info")) {
				value = request.getHeader(name);
			}
		}
		String prefix = KBizDefConstants.kBizXWTGINFOHeaderStartValue;
		if (value == null || !value.toLowerCase().startsWith(prefix) || value.length() <= prefix.length()) {
			return null;
		}
		Map result = new HashMap();
		TomcatUtil.parseParameters(result, value.substring(prefix.length()), "UTF-8");
		return result.size() > 0 ? result : null;
	}

	/**
	 * Cookie name to value, through the cookies' own getName and getValue; null when none.
	 */
	private static Map getCookieMap(RequestWrapper request) throws Exception {
		Object[] cookies = request.getCookies();
		Map result = new HashMap();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (cookies[i] == null) {
				continue;
			}
			Method getName = cookies[i].getClass().getMethod("getName", ObjectWrapper.kEmptyClassArray);
			Method getValue = cookies[i].getClass().getMethod("getValue", ObjectWrapper.kEmptyClassArray);
			Object name = getName.invoke(cookies[i], ObjectWrapper.kEmptyObjectArray);
			Object value = getValue.invoke(cookies[i], ObjectWrapper.kEmptyObjectArray);
			if (name != null && value != null) {
				result.put(name, value);
			}
		}
		return result.size() > 0 ? result : null;
	}

	/**
	 * Reports the request's remote user as the user ID.
	 */
	static final class GetRemoteUserUserIDAccessor implements LoaderContext.IUserIDAccessor {

		public String IUserIDAccessor_accessUserID(RequestWrapper request)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			return request.getRemoteUser();
		}
	}

	/**
	 * Reports a request header as the user ID. As with its direct counterpart, the value is
	 * reported as the request gives it, whatever encoding is configured.
	 */
	static final class GetHeaderUserIDAccessor extends GetHeaderAccessor implements LoaderContext.IUserIDAccessor {

		GetHeaderUserIDAccessor(String key, String encoding) {
			super(key);
		}

		public String IUserIDAccessor_accessUserID(RequestWrapper request)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			return IParameterAccessor_accessParameter(request, null);
		}
	}

	/**
	 * Reports a session attribute as the user ID.
	 */
	static final class SessionGetAttributeUserIdAccessor extends SessionGetAttributeAccessor implements LoaderContext.IUserIDAccessor {

		SessionGetAttributeUserIdAccessor(String key) {
			super(key);
		}

		public String IUserIDAccessor_accessUserID(RequestWrapper request)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			return IParameterAccessor_accessParameter(request, null);
		}
	}

	/**
	 * A session attribute, reported as "httpsession.attribute." plus its name; null without a
	 * session.
	 */
	static class SessionGetAttributeAccessor extends LoaderContext.AParameterAccessor {

		private final String fName;

		SessionGetAttributeAccessor(String key) {
			super("httpsession.attribute." + key);
			fName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String lastAccessedValue)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			SessionWrapper session = request.getSession(false);
			return session == null ? null : session.getAttribute(fName);
		}
	}

	/**
	 * A request attribute, reported as "httprequest.attribute." plus its name.
	 */
	static final class RequestGetAttributeAccessor extends LoaderContext.AParameterAccessor {

		private final String fName;

		RequestGetAttributeAccessor(String key) {
			super("httprequest.attribute." + key);
			fName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String lastAccessedValue)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			return request.getAttribute(fName);
		}
	}

	/**
	 * A query parameter, reported as "httprequest.parameter." plus its name.
	 */
	static final class RequestGetParameterAccessor extends LoaderContext.AParameterAccessor {

		private final String fName;

		RequestGetParameterAccessor(String key) {
			super("httprequest.parameter." + key);
			fName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String lastAccessedValue)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			return request.getParameter(fName);
		}
	}

	/**
	 * A request header, reported as "httprequest.header." plus its name.
	 */
	static class GetHeaderAccessor extends LoaderContext.AParameterAccessor {

		private final String fHeaderName;

		GetHeaderAccessor(String key) {
			super("httprequest.header." + key);
			fHeaderName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String lastAccessedValue)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			return request.getHeader(fHeaderName);
		}
	}
}
