/*
 * Keeps per-servlet-context settings for which headers, request parameters, request attributes,
 * session attributes and user ID a tracer reads, in a static map of at most ten stored contexts.
 * Each setter gets its context through getContext, locks it, and compares a string form of the new
 * settings with the one last kept in fWatchedParamList. If they are equal it returns early;
 * otherwise it drops the accessors under its key prefix from fAccessors and puts in new ones. The
 * setLoad variants build ServletParameterLoader accessors, while the setDirect variants build the
 * nested accessors that read through an IServletRequestHelper. Readers fetch the results through
 * getAccessor, getAccessoryKeys and getUserIdAccessor, and initializeContext must run before any
 * of this.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Instances are created only by getContext; each holds one context's accessors and its last
 * configuration strings, and every setter changes it while holding its monitor.
 */
public final class LoaderContext {

	/**
	 * Holds a fixed parameter name for the setLoad accessors, so subclasses supply only
	 * IParameterAccessor_accessParameter.
	 */
	abstract static class AParameterAccessor implements IParameterAccessor {

		private final String fParameterName;

		/**
		 * @param parameterName
		 */
		public AParameterAccessor(String parameterName) {
			super();
			fParameterName = parameterName;
		}

		public final String IParameterAccessor_getParameterName() {
			return fParameterName;
		}
	}

	/**
	 * Returns the accessor built by setDirectLoadUserId, or null until that method has run for
	 * this context; setLoadUserId fills a different field.
	 */
	public IDirectUserIDAccessor getUserIdAccessor() {
		return fDirectUserIdAccessor;
	}

	/**
	 * Looks up by the prefixed key a setter used, e.g. "httprequest.header.X-Id" after
	 * setDirectLoadHeaderParams with {"X-Id"}; an unknown key gives null. This read does not take
	 * the context lock.
	 */
	public Object getAccessor(Object key) {
		return fAccessors.get(key);
	}

	/**
	 * Returns the HashMap's live key view, so it reflects later setter calls and removals rather
	 * than a snapshot.
	 */
	public Set getAccessoryKeys() {
		return fAccessors.keySet();
	}

	/**
	 * The encoding last passed to setCharEncoding, or null until then.
	 */
	public String getEncoding() {
		return fCharEncoding;
	}
	/**
	 * Must run before any getContext or setter call, because sContextMap starts null. It uses the
	 * agent's concurrent map named ServletContextMapCache when a factory exists, and otherwise a
	 * synchronized HashMap.
	 */
	public static void initializeContext(com.dorratra.introscope.agent.IAgent agent) {
		com.dorratra.util.adt.IConcurrentMapFactory cmFactory = agent.IAgent_getConcurrentMapFactory();
		if (cmFactory != null) {
			sContextMap = cmFactory.getConcurrentMap("ServletContextMapCache");
		} else {
			java.util.Map unsynch = new java.util.HashMap();
			sContextMap = Collections.synchronizedMap(unsynch);
		}
	}

	/**
	 * Fallback used when no usable user ID method is configured; both lookups return null, so a
	 * context never ends up with a null accessor after a user ID setter runs.
	 */
	static final class NoUserIDAccessor implements IUserIDAccessor, IDirectUserIDAccessor {

		public String IUserIDAccessor_accessUserID(RequestWrapper request) {
			return null;
		}

		public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request) {
			return null;
		}

	}

	/**
	 * Returns the stored context for the id, or creates one with all five watched slots set to an
	 * empty string, so the setters can call equals on them without a null check.
	 */
	public static LoaderContext getContext(String contextId) {
		LoaderContext ctx = (LoaderContext) sContextMap.get(contextId);
		if (ctx == null) {
			ctx = new LoaderContext();
			int i = 0;
			for (i = 0; i < kWatchedParamListNum; i++) {
				ctx.fWatchedParamList[i] = "";
			}
			// only allow up to a fixed number of contexts
			if (sContextMap.size() < 10) {
				// put returns any context already stored under the same id; in that case the
				// earlier one is returned to the caller.
				LoaderContext existingContext = (LoaderContext) sContextMap.put(contextId, ctx);
				if (existingContext != null) {
					ctx = existingContext;
				}
			} else {
				// TODO: it would be nice to log the error here
				Assertion.wilyAssert(false);
			}
		}
		return ctx;
	}

	/**
	 * Contract for the setLoad accessors: a parameter name plus a reflective read from a
	 * RequestWrapper, which is also given the last value read.
	 */
	interface IParameterAccessor {
		public String IParameterAccessor_getParameterName();

		public String IParameterAccessor_accessParameter(RequestWrapper request, String lastAccessedValue)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException;
	}

	interface IUserIDAccessor {
		public String IUserIDAccessor_accessUserID(RequestWrapper request)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException;
	}

	/**
	 * Name-holding base for the direct accessors. The name is the prefixed form, such as
	 * "httprequest.header.X-Id", which matches the key the setDirect methods store the accessor
	 * under.
	 */
	private abstract static class ADirectParameterAccessor implements IDirectParameterAccessor {

		private final String fParameterName;

		/**
		 * @param parameterName
		 */
		public ADirectParameterAccessor(String parameterName) {
			super();
			fParameterName = parameterName;
		}

		public final String IParameterAccessor_getParameterName() {
			return fParameterName;
		}
	}

	/**
	 * Takes the user ID from the helper's remote user for the request.
	 */
	private static final class GetDirectRemoteUserUserIDAccessor implements IDirectUserIDAccessor {

		public GetDirectRemoteUserUserIDAccessor() {
			super();
		}

		public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request) {
			return helper.getRemoteUser(request);
		}
	}

	/**
	 * Gets the user ID through the inherited header lookup; fEncoding is the context's encoding at
	 * the moment setDirectLoadUserId built this object.
	 */
	private static final class GetDirectHeaderUserIDAccessor extends GetDirectHeaderAccessor implements IDirectUserIDAccessor {

		private String fEncoding;

		/**
		 * @param key
		 */
		public GetDirectHeaderUserIDAccessor(String key, String encoding) {
			super(key);
			fEncoding = encoding;
		}

		/**
		 * @param request 
		 * @return The user ID from the header with the name configured in {@link #fHeaderName}.
		 */
		public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request) {
			// Passes a null context and map, which the header lookup never reads.
			return IParameterAccessor_accessParameter(helper, request, null, null);
		}
	}

	/**
	 * Reads the header named by the raw key; only the reported parameter name carries the
	 * "httprequest.header." prefix.
	 */
	private static class GetDirectHeaderAccessor extends ADirectParameterAccessor {

		private final String fHeaderName;

		/**
		 * @param key Name of the header attribute.
		 */
		public GetDirectHeaderAccessor(String key) {
			super("httprequest.header." + key);
			fHeaderName = key;
		}

		/**
		 * @param request The servlet request.
		 * @return The value of the header attribute.
		 */
		public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap) {
			return helper.getHeader(request, fHeaderName);
		}
	}

	private static final class SessionDirectGetAttributeUserIdAccessor extends SessionDirectGetAttributeAccessor implements IDirectUserIDAccessor {

		public SessionDirectGetAttributeUserIdAccessor(String key) {
			super(key);
		}

		/**
		 * @param request
		 * @return The value of the session attribute named in {@link #fName}
		 */
		public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request) {
			// A null context and map are acceptable here because the session lookup reads neither.
			return IParameterAccessor_accessParameter(helper, request, null, null);
		}
	}

	private static class RequestDirectGetParameterAccessor extends ADirectParameterAccessor {

		private final String fParameterName;

		public RequestDirectGetParameterAccessor(String key) {
			super("httprequest.parameter." + key);
			fParameterName = key;
		}

		/**
		 * @return The first value of the parameter in the given parameter map, or null.
		 */
		public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap) {
			String value = null;
			// Reads from the map the caller supplies, not from the request, so parameterMap must
			// be non-null and map names to String[]. For values {"42","7"} the result is "42"; a
			// missing name or an empty array gives null.
			String[] values = (String[]) parameterMap.get(fParameterName);
			if ((values != null) && (values.length != 0)) {
				value = values[0];
			}
			return value;
		}
	}

	private static class RequestDirectGetAttributeAccessor extends ADirectParameterAccessor {

		private String fAttributeName;

		/**
		 * @param key
		 */
		public RequestDirectGetAttributeAccessor(String key) {
			super("httprequest.attribute." + key);
			fAttributeName = key;
		}

		/**
		 * @param request
		 * @return The request's attribute named as {@link #fAttributeName}.
		 */
		public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap) {
			// Asks the helper for the request attribute with the raw, unprefixed name.
			return helper.getAttribute(request, fAttributeName);
		}
	}

	private static class SessionDirectGetAttributeAccessor extends ADirectParameterAccessor {

		private final String fName;

		public SessionDirectGetAttributeAccessor(String key) {
			super("httpsession.attribute." + key);
			fName = key;
		}

		/**
		 * @param request
		 * @return The value of the session attribute named in {@link #fName}
		 */
		public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap) {
			// When the helper returns no session, the attribute is not looked up and null is
			// returned.
			Object session = helper.getSession(false, request);
			if (session != null) {
				return helper.getSessionAttribute(session, fName);
			}
			return null;
		}

	}

	/**
	 * Slots of fWatchedParamList. The setLoad and setDirectLoad setters of one category share a
	 * slot, so the same list sent through one variant right after the other counts as unchanged
	 * and builds nothing.
	 */
	private static final int kUserMethodKeyIdx = 4;
	private static final int kSessionAttrIdx = 3;
	private static final int kRequestAttrIdx = 2;
	private static final int kRequestParamIdx = 1;
	private static final int kHeaderParamIdx = 0;
	/**
	 * Length of fWatchedParamList; it must exceed the largest slot index, 4.
	 */
	private static final int kWatchedParamListNum = 5;

	/**
	 * Method names here are matched case-insensitively by the user ID setters; getValue and
	 * getAttribute both select the session attribute accessor.
	 */
	private static final String kHttpSessionGetAttributeValue = "HttpSession.getAttribute";
	private static final String kUserIDMethodGetValueValue = "HttpSession.getValue";
	private static final String kHttpServletRequestGetHeaderValue = "HttpServletRequest.getHeader";

	private static final Module kModule = new Module("LoaderCOntext");

	private static final String kTransactionTraceUserIDNotConfiguredMessage =
		"Transaction Tracer user ID has not been configured.  User ID will not be reported with transactions.";
	private static final String kTransactionTraceUserIDMissingKeyMessage =
		"Transaction Tracer user ID configuration is missing the required key.  User ID will not be reported with transactions.";
	/**
	 * MessageFormat fills {0} with the unrecognized method name.
	 */
	private static final String kTransactionTraceUserIDUnknownMethodMessage =
		"Transaction Tracer user ID configuration has an unknown value \"{0}\".  User ID will not be reported with transactions.";

	private static final String kUserIDMethodGetRemoteUserValue = "HttpServletRequest.getRemoteUser";

	/**
	 * Binds the configured user ID retrieval method to its accessor.
	 * @param context The ServletContext.
	 * @param userIDMethod The user ID retrieval method.
	 * @param key The key used to retrieve the userID.
	 */
	public static void setLoadUserId(IModuleFeedbackChannel feedback, String context, String userIDMethod, String key) {
		// Encodes method and key as "method,key" to spot repeats, e.g.
		// ("HttpServletRequest.getHeader","X-User") gives "HttpServletRequest.getHeader,X-User"
		// and (null,null) gives ",". The slot starts as "" and the string always holds a comma, so
		// the first call always builds an accessor.
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			IUserIDAccessor userIdAccessor = null;
			StringBuilder sb = new StringBuilder();
			if (userIDMethod != null) {
				sb.append(userIDMethod);
			}
			sb.append(",");
			if (key != null) {
				sb.append(key);
			}
			String testStr = sb.toString();
			// Debug output comes before the repeat check, so it is logged even when nothing
			// changes.
			if (debugOut) {
				feedback.debug(kModule, context + ": Using user id: " + testStr);
			}
			// Same method and key as last time: the existing accessor is kept. The encoding is not
			// part of the string, so a later setCharEncoding call alone does not rebuild a header
			// accessor.
			if (ctx.fWatchedParamList[kUserMethodKeyIdx].equals(testStr)) {
				return;
			}
			ctx.fWatchedParamList[kUserMethodKeyIdx] = testStr;
			// A missing method only warns, while a recognized method without its key, or an
			// unknown method, is reported as an error. Each of these cases falls back to
			// NoUserIDAccessor.
			if (userIDMethod == null) {
				userIdAccessor = new NoUserIDAccessor();
				feedback.warn(kTransactionTraceUserIDNotConfiguredMessage);
			} else if (userIDMethod.equalsIgnoreCase(kUserIDMethodGetRemoteUserValue)) {
				userIdAccessor = new ServletParameterLoader.GetRemoteUserUserIDAccessor();
			} else if (userIDMethod.equalsIgnoreCase(kHttpServletRequestGetHeaderValue)) {
				if (key == null) {
					userIdAccessor = new NoUserIDAccessor();
					feedback.error(kTransactionTraceUserIDMissingKeyMessage);
				} else {
					userIdAccessor = new ServletParameterLoader.GetHeaderUserIDAccessor(key, ctx.fCharEncoding);
				}
			} else if (
				(userIDMethod.equalsIgnoreCase(kUserIDMethodGetValueValue)) || (userIDMethod.equalsIgnoreCase(kHttpSessionGetAttributeValue))) {
				if (key == null) {
					userIdAccessor = new NoUserIDAccessor();
					feedback.error(kTransactionTraceUserIDMissingKeyMessage);
				} else {
					userIdAccessor = new ServletParameterLoader.SessionGetAttributeUserIdAccessor(key);
				}
			} else {
				userIdAccessor = new NoUserIDAccessor();
				feedback.error(java.text.MessageFormat.format(kTransactionTraceUserIDUnknownMethodMessage, new Object[] { userIDMethod.toString()}));
			}
			ctx.fUserIdAccessor = userIdAccessor;
		}
	}

	public static void setLoadSessionAttributes(IModuleFeedbackChannel feedback, String context, String[] attrs) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(attrs).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kSessionAttrIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kSessionAttrIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using session attributes: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "session.attrs.");
			if (attrs != null && attrs.length > 0) {
				for (int i = 0; i < attrs.length; ++i) {
					// Each key is the prefix plus the raw name; a name repeated in the array just
					// overwrites its first accessor.
					ctx.fAccessors.put(
						"session.attrs." + attrs[i],
						new ServletParameterLoader.SessionGetAttributeAccessor(attrs[i]));
				}
			}
		}
	}

	/**
	 * A null or empty string is ignored and the current accessors stay. Clearing goes through the
	 * array overload with an empty array, whose "[]" differs from any non-empty list.
	 */
	public static void setLoadSessionAttributes(IModuleFeedbackChannel feedback, String context, String attrList) {
		if (attrList != null && attrList.length() > 0) {
			// Splits the comma-separated names and hands them to the array overload, which does
			// the repeat check.
			String[] attrs = com.dorratra.util.StringUtils.parseList(attrList, ",");
			setLoadSessionAttributes(feedback, context, attrs);
		}
	}

	/**
	 * Same flow as setLoadSessionAttributes, using the "request.attrs." prefix and the request
	 * attribute slot.
	 */
	public static void setLoadRequestAttributes(IModuleFeedbackChannel feedback, String context, String[] attrs) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(attrs).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kRequestAttrIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kRequestAttrIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using request attributes: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "request.attrs.");
			if (attrs != null && attrs.length > 0) {
				for (int i = 0; i < attrs.length; ++i) {
					ctx.fAccessors.put(
						"request.attrs." + attrs[i],
						new ServletParameterLoader.RequestGetAttributeAccessor(attrs[i]));
				}
			}
		}
	}

	public static void setLoadRequestAttributes(IModuleFeedbackChannel feedback, String context, String attrList) {
		if (attrList != null && attrList.length() > 0) {
			String[] attrs = com.dorratra.util.StringUtils.parseList(attrList, ",");
			setLoadRequestAttributes(feedback, context, attrs);
		}
	}

	/**
	 * Same flow under the "request.params." prefix and the request parameter slot.
	 */
	public static void setLoadRequestParams(IModuleFeedbackChannel feedback, String context, String[] params) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(params).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kRequestParamIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kRequestParamIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using request parameters: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "request.params.");
			if (params != null && params.length > 0) {
				for (int i = 0; i < params.length; ++i) {
					ctx.fAccessors.put(
						"request.params." + params[i],
						new ServletParameterLoader.RequestGetParameterAccessor(params[i]));
				}
			}
		}
	}

	public static void setLoadRequestParams(IModuleFeedbackChannel feedback, String context, String paramList) {
		if (paramList != null && paramList.length() > 0) {
			String[] params = com.dorratra.util.StringUtils.parseList(paramList, ",");
			setLoadRequestParams(feedback, context, params);
		}
	}

	/**
	 * The "header." prefix does not match keys starting with "httprequest.header.", so accessors
	 * from this method and from setDirectLoadHeaderParams can coexist in fAccessors.
	 */
	public static void setLoadHeaderParams(IModuleFeedbackChannel feedback, String context, String[] params) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(params).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kHeaderParamIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kHeaderParamIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using headers: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "header.");
			if (params != null && params.length > 0) {
				for (int i = 0; i < params.length; ++i) {
					ctx.fAccessors.put(
						"header." + params[i],
						new ServletParameterLoader.GetHeaderAccessor(params[i]));
				}
			}
		}
	}

	public static void setLoadHeaderParams(IModuleFeedbackChannel feedback, String context, String paramList) {
		if (paramList != null && paramList.length() > 0) {
			String[] params = com.dorratra.util.StringUtils.parseList(paramList, ",");
			setLoadHeaderParams(feedback, context, params);
		}
	}

	/**
	 * Only stores the value. It takes effect in a header user ID accessor built by a later user ID
	 * setter call whose method or key differs from the last one.
	 */
	public static void setCharEncoding(IModuleFeedbackChannel feedback, String context, String charencoding) {
		LoaderContext ctx = getContext(context);
		synchronized (ctx) {
			ctx.fCharEncoding = charencoding;
		}
	}

	/**
	 * Mirrors setLoadUserId but fills fDirectUserIdAccessor with helper-based accessors. It shares
	 * the user ID slot, so after setLoadUserId with the same method and key it returns without
	 * building anything and getUserIdAccessor keeps its previous value.
	 */
	public static void setDirectLoadUserId(IModuleFeedbackChannel feedback, String context, String userIDMethod, String key) {
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			IDirectUserIDAccessor userIdAccessor = null;
			StringBuilder sb = new StringBuilder();
			if (userIDMethod != null) {
				sb.append(userIDMethod);
			}
			sb.append(",");
			if (key != null) {
				sb.append(key);
			}
			String testStr = sb.toString();
			if (debugOut) {
				feedback.debug(kModule, context + ": Using user id: " + testStr);
			}
			if (ctx.fWatchedParamList[kUserMethodKeyIdx].equals(testStr)) {
				return;
			}
			ctx.fWatchedParamList[kUserMethodKeyIdx] = testStr;
			if (userIDMethod == null) {
				userIdAccessor = new NoUserIDAccessor();
				feedback.warn(kTransactionTraceUserIDNotConfiguredMessage);
			} else if (userIDMethod.equalsIgnoreCase(kUserIDMethodGetRemoteUserValue)) {
				userIdAccessor = new GetDirectRemoteUserUserIDAccessor();
			} else if (userIDMethod.equalsIgnoreCase(kHttpServletRequestGetHeaderValue)) {
				if (key == null) {
					userIdAccessor = new NoUserIDAccessor();
					feedback.error(kTransactionTraceUserIDMissingKeyMessage);
				} else {
					// Captures the context's current encoding, so setCharEncoding has to run
					// before this call for the value to be used.
					userIdAccessor = new GetDirectHeaderUserIDAccessor(key, ctx.fCharEncoding);
				}
			} else if (
				(userIDMethod.equalsIgnoreCase(kUserIDMethodGetValueValue)) || (userIDMethod.equalsIgnoreCase(kHttpSessionGetAttributeValue))) {
				if (key == null) {
					userIdAccessor = new NoUserIDAccessor();
					feedback.error(kTransactionTraceUserIDMissingKeyMessage);
				} else {
					userIdAccessor = new SessionDirectGetAttributeUserIdAccessor(key);
				}
			} else {
				userIdAccessor = new NoUserIDAccessor();
				feedback.error(java.text.MessageFormat.format(kTransactionTraceUserIDUnknownMethodMessage, new Object[] { userIDMethod.toString()}));
			}
			ctx.fDirectUserIdAccessor = userIdAccessor;
		}
	}

	/**
	 * Stores each accessor under "httpsession.attribute." plus the name, the same string the
	 * accessor reports as its parameter name.
	 */
	public static void setDirectLoadSessionAttributes(IModuleFeedbackChannel feedback, String context, String[] attrs) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(attrs).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kSessionAttrIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kSessionAttrIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using session attributes: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "httpsession.attribute.");
			if (attrs != null && attrs.length > 0) {
				for (int i = 0; i < attrs.length; ++i) {
					ctx.fAccessors.put(
						"httpsession.attribute." + attrs[i],
						new SessionDirectGetAttributeAccessor(attrs[i]));
				}
			}
		}
	}

	/**
	 * Same flow under "httprequest.attribute.", the prefix RequestDirectGetAttributeAccessor uses
	 * as its parameter name.
	 */
	public static void setDirectLoadRequestAttributes(IModuleFeedbackChannel feedback, String context, String[] attrs) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(attrs).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kRequestAttrIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kRequestAttrIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using request attributes: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "httprequest.attribute.");
			if (attrs != null && attrs.length > 0) {
				for (int i = 0; i < attrs.length; ++i) {
					ctx.fAccessors.put(
						"httprequest.attribute." + attrs[i],
						new RequestDirectGetAttributeAccessor(attrs[i]));
				}
			}
		}
	}

	/**
	 * Same flow under "httprequest.parameter."; these accessors later read from the parameter map
	 * their caller passes in.
	 */
	public static void setDirectLoadRequestParams(IModuleFeedbackChannel feedback, String context, String[] params) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(params).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kRequestParamIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kRequestParamIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using request parameters: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "httprequest.parameter.");
			if (params != null && params.length > 0) {
				for (int i = 0; i < params.length; ++i) {
					ctx.fAccessors.put(
						"httprequest.parameter." + params[i],
						new RequestDirectGetParameterAccessor(params[i]));
				}
			}
		}
	}

	/**
	 * Same flow under "httprequest.header.", with one GetDirectHeaderAccessor per header name.
	 */
	public static void setDirectLoadHeaderParams(IModuleFeedbackChannel feedback, String context, String[] params) {
		// make a simple string to compare against previous list
		String testStr = Arrays.asList(params).toString();
		LoaderContext ctx = getContext(context);
		boolean debugOut = feedback.isDebugEnabled();
		synchronized (ctx) {
			if (ctx.fWatchedParamList[kHeaderParamIdx].equals(testStr)) {
				// param list has not changed since the last configuration update, so don't bother updating
				return;
			}
			ctx.fWatchedParamList[kHeaderParamIdx] = testStr;
			if (debugOut) {
				feedback.debug(kModule, context + ": Using headers: " + testStr);
			}
			// Remove and rebuild accessors for this key.
			removeAccessors(ctx, "httprequest.header.");
			if (params != null && params.length > 0) {
				for (int i = 0; i < params.length; ++i) {
					ctx.fAccessors.put(
						"httprequest.header." + params[i],
						new GetDirectHeaderAccessor(params[i]));
				}
			}
		}
	}

	/**
	 * Removes entries whose key starts with the prefix through the iterator, because removing
	 * through the map while iterating would throw ConcurrentModificationException. Every caller
	 * holds the context lock.
	 */
	private static void removeAccessors(LoaderContext ctx, String prefix) {
		Iterator i = ctx.fAccessors.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			if (key.startsWith(prefix)) {
				i.remove();
			}
		}
	}

	/**
	 * Volatile, so a map assigned by initializeContext in one thread is seen by getContext in
	 * other threads.
	 */
	static volatile Map sContextMap;
	/**
	 * Maps prefixed name to accessor; only the setters write to it, and they do so under the
	 * context lock.
	 */
	final HashMap fAccessors = new HashMap();
	/**
	 * Last configuration string per slot; a setter returns early when its new string equals the
	 * stored one.
	 */
	final String[] fWatchedParamList = new String[kWatchedParamListNum];
	/**
	 * Set by setLoadUserId; null until that method runs for this context.
	 */
	IUserIDAccessor fUserIdAccessor = null;
	IDirectUserIDAccessor fDirectUserIdAccessor = null;
	String fCharEncoding = null;

}
