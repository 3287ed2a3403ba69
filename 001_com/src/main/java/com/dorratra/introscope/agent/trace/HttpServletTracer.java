/*
 * Traces servlet invocations as frontend components, naming each "Frontends|Apps|<app>|URLs|<url>"
 * from the request passed as the first invocation argument and from the servlet instance.
 * ITracer_startTrace and ITracer_finishTrace run as a pair for each call. Both skip the same
 * disabled or excluded cases, and together they keep a per-thread nesting depth, set and clear a
 * per-thread in-progress flag, and bracket the component tracer's URL context. URLs are rewritten
 * by a shared URL-group rule container, built from agent properties at first construction and
 * rebuilt by a configuration listener when those properties change. Hot properties registered by
 * initializeParameterLoader decide what the parameter callback adds to a trace.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.trace.servlet.RequestWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletContextWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletObjectFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletParameterLoader;
import com.dorratra.introscope.agent.trace.servlet.ServletWrapper;
import com.dorratra.introscope.agent.trace.servlet.SessionWrapper;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.introscope.agent.urlgroup.URLMatchResult;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class HttpServletTracer extends FrontendTracer implements IInvocationDataParameterCallback {
    /**
     * Feedback module identity passed to every hot property registered in
     * initializeParameterLoader.
     */
    private static final Module kModule;
    protected static final String kHttpServletTracerLoaderContext = "HttpServletTracer";
    /**
     * When false, the trace methods do no frontend naming or tracing, only the flag, depth and
     * context bookkeeping.
     */
    private boolean fDoAppNaming;
    /**
     * Encoding applied to the request before its parameters are read for URL grouping; null leaves
     * the request's own encoding in place.
     */
    private String fCharEncoding;
    /**
     * Static and overwritten by each constructed tracer, so the listener and the parameter
     * callback use whichever agent was set last.
     */
    private static IAgent fAgent;
    /**
     * When true, nesting depth is not counted and every nested servlet call is traced.
     */
    private boolean traceDeepCalls;
    /**
     * Deepest nesting level still traced when deep calls are off; the constructor keeps it
     * positive.
     */
    private int traceDeepCount;
    static final String kServletContextInterfaceName = "javax.servlet.ServletContext";
    static final String kServletInterfaceName = "javax.servlet.Servlet";
    private static final String kURLsNodeString = "|URLs|";
    private static final String kURLGroupPrefix = "introscope.agent.urlgroup";
    private static final String kURLGroupKeysKey = "introscope.agent.urlgroup.keys";
    private static final String kURLGroupKeyPrefix = "introscope.agent.urlgroup.group.";
    private static final String kURLGroupPathPrefixSuffix = ".pathprefix";
    private static final String kURLGroupFormatSuffix = ".format";
    private static final String kCharEncodingPropKey = "introscope.agent.charEncoding";
    protected static final String kTraceParamKey = "introscope.agent.HttpServletTracer.transactionTraceParameters";
    private static final String kNormalizedURLKey = "introscope.agent.HttpServletTracer.normalizedURL";
    private static final String kTraceDeepCalls = "introscope.agent.HttpServletTracer.traceDeepCalls";
    private static final String kTraceDeepCount = "introscope.agent.HttpServletTracer.traceDeepCount";
    private static final int kDefaultTraceDeepCount = 5;
    /**
     * Last property set seen; the listener compares incoming properties against it to detect
     * URL-group changes.
     */
    private static IndexedProperties fProps;
    /**
     * Per-thread flag that is TRUE between a traced start and its matching finish.
     */
    private static final ThreadLocal servletTracingInProgress;
    /**
     * Set once the rule container has been built, so later constructions skip building it again.
     */
    private static volatile boolean sUrlGroupsInitialized;
    /**
     * Read on request threads without locking and replaced whole by initializeURLGroups; null
     * until the first build.
     */
    private static volatile URLGroupRuleContainer sRuleContainer;
    /**
     * Replaced by each constructor, which also registers the new listener with the agent.
     */
    private static URLConfigurationListener sConfigListener;
    
    /**
     * Registers the hot properties that configure parameter loading. Each one pushes its value
     * into LoaderContext under the "HttpServletTracer" context, which is the name
     * ServletParameterLoader is built with in IInvocationDataParameterCallback_addParameters.
     * Nothing else in this class fills LoaderContext.
     */
    public static void initializeParameterLoader(final IAgent agent) {
        final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        final IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
        final ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        final ConfigurationProperty charEncoding = new ConfigurationProperty("introscope.agent.charEncoding", null, null, null, false, true, feedback, HttpServletTracer.kModule, localizer);
        cm.add(charEncoding);
        // The encoding's current value is pushed once, right after registration; unlike the
        // properties below, it has no set override.
        LoaderContext.setCharEncoding(feedback, "HttpServletTracer", (String)charEncoding.getValue());
        // Each set receives the whole configured set as an array in the set's iteration order; an
        // empty set yields an empty array.
        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.headers", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, HttpServletTracer.kModule, localizer) {
            public final void set(final Object value) {
                LoaderContext.setLoadHeaderParams(this.getFeedback(), "HttpServletTracer", (String[])((Set)value).toArray(new String[0]));
            }
        });
        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.parameters", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, HttpServletTracer.kModule, localizer) {
            public final void set(final Object value) {
                LoaderContext.setLoadRequestParams(this.getFeedback(), "HttpServletTracer", (String[])((Set)value).toArray(new String[0]));
            }
        });
        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.attributes", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, HttpServletTracer.kModule, localizer) {
            public final void set(final Object value) {
                LoaderContext.setLoadRequestAttributes(this.getFeedback(), "HttpServletTracer", (String[])((Set)value).toArray(new String[0]));
            }
        });
        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httpsession.attributes", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, HttpServletTracer.kModule, localizer) {
            public final void set(final Object value) {
                LoaderContext.setLoadSessionAttributes(this.getFeedback(), "HttpServletTracer", (String[])((Set)value).toArray(new String[0]));
            }
        });
        // Method and key are grouped, and set reads both current values and passes them to
        // LoaderContext in one call.
        final ConfigurationPropertySet userIdMethodKeySet = new ConfigurationPropertySet() {
            public final void set() {
                LoaderContext.setLoadUserId(feedback, "HttpServletTracer", (String)this.getConfigurationProperty("introscope.agent.transactiontracer.userid.method").getValue(), (String)this.getConfigurationProperty("introscope.agent.transactiontracer.userid.key").getValue());
            }
        };
        userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.method", null, "Hot_Property_Configuration_Property", null, true, true, feedback, HttpServletTracer.kModule, localizer));
        userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.key", null, "Hot_Property_Configuration_Property", null, true, true, feedback, HttpServletTracer.kModule, localizer));
        cm.add(userIdMethodKeySet, true);
    }
    
    /**
     * Every construction overwrites the static agent and properties and registers a fresh
     * URL-group listener with the agent. Only the first construction builds the URL-group rules.
     */
    public HttpServletTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        HttpServletTracer.fAgent = agent;
        HttpServletTracer.fProps = agent.IAgent_getIndexedProperties();
        this.fDoAppNaming = true;
        // App naming stays on when blame.type is absent. It turns off for any value other than
        // "boundary", or if reading properties throws.
        try {
            final String blameType = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.blame.type");
            if (blameType != null) {
                this.fDoAppNaming = blameType.equals("boundary");
            }
            this.fCharEncoding = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
        }
        catch (Exception e) {
            this.getModuleFeedback().debug(e);
            this.fDoAppNaming = false;
        }
        HttpServletTracer.sConfigListener = new URLConfigurationListener(agent.IAgent_getModuleFeedback());
        agent.addConfigurationListener(HttpServletTracer.sConfigListener);
        // The flag is checked again inside the synchronized initializer, so two constructors
        // racing here still build the rules once.
        if (!HttpServletTracer.sUrlGroupsInitialized) {
            initializeURLGroups(agent);
            HttpServletTracer.sUrlGroupsInitialized = true;
        }
        this.traceDeepCalls = this.getIndexedProperties().getBooleanProperty("introscope.agent.HttpServletTracer.traceDeepCalls", true);
        this.traceDeepCount = this.getIndexedProperties().getIntProperty("introscope.agent.HttpServletTracer.traceDeepCount", kDefaultTraceDeepCount);
        // Zero or negative counts fall back to the default; for example, traceDeepCount=0 becomes
        // 5.
        if (this.traceDeepCount <= 0) {
            this.traceDeepCount = kDefaultTraceDeepCount;
        }
    }
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }
    
    /**
     * Starts a frontend trace for one servlet call. ITracer_finishTrace must follow with the same
     * data so that the skip checks, depth and thread-local flags unwind in step.
     */
    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
        if (this.isDisabled()) {
            return;
        }
        final Object invocationObject = data.getInvocationObject();
        // finishTrace makes the same check and returns early too. No depth change happens, so the
        // depth counts stay balanced.
        if (invocationObject == null || this.getClassesToSkip().contains(invocationObject.getClass().getName())) {
            this.setSkippedClass();
            return;
        }
        // Depth is counted only when deep calls are off. With a count of 5, the sixth nested call
        // reaches depth 6 and is left untraced, but its increment stays so ITracer_finishTrace can
        // undo it.
        if (!this.traceDeepCalls) {
            incrementStackDepth();
            if (getStackDepthValue() > this.traceDeepCount) {
                return;
            }
        }
        // Set before naming, so the flag and URL context hold even when app naming is off;
        // ITracer_finishTrace clears both.
        this.setServletTracingInProgress();
        this.getComponentTracer().setInURLTracingContext();
        // Registers this tracer so IInvocationDataParameterCallback_addParameters can later enrich
        // the trace from this same invocation data.
        data.setParameterCallback(this);
        if (this.fDoAppNaming) {
            // The name is stored on data so ITracer_finishTrace finishes under the same name
            // without recomputing it.
            final String component = this.getComponentName(data);
            data.setComponentNameAt(component, tracerIndex);
            this.doStartFrontendTrace(tracerIndex, data, component);
        }
    }
    
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
        final Object invocationObject = data.getInvocationObject();
        if (this.isDisabled() || invocationObject == null || this.getClassesToSkip().contains(invocationObject.getClass().getName())) {
            return;
        }
        // The depth is decremented first and then compared with >=. For a count of 5, the call
        // that started at depth 6 returns here at depth 5 and is skipped, while the one that
        // started at depth 5 comes back at 4 and is finished.
        if (!this.traceDeepCalls) {
            decrementStackDepth();
            if (getStackDepthValue() >= this.traceDeepCount) {
                return;
            }
        }
        try {
            if (this.fDoAppNaming) {
                final String component = data.getComponentNameAt(tracerIndex);
                this.doFinishFrontendTrace(tracerIndex, data, component);
            }
        }
        finally {
            // Done in finally, so a failing finish still resets the thread's URL context and
            // in-progress flag.
            this.getComponentTracer().clearInURLTracingContext();
            this.clearServletTracingInProgress();
        }
    }
    
    protected void setServletTracingInProgress() {
        HttpServletTracer.servletTracingInProgress.set(Boolean.TRUE);
    }
    
    protected void clearServletTracingInProgress() {
        HttpServletTracer.servletTracingInProgress.set(Boolean.FALSE);
    }
    
    /**
     * The thread-local starts FALSE and is only set to non-null Booleans, so unboxing never meets
     * null.
     */
    protected boolean isServletTracingInProgress() {
        return (Boolean)HttpServletTracer.servletTracingInProgress.get();
    }
    
    /**
     * Counts consecutive failures across all threads and tracers; a success resets it.
     */
    private static int sCompNameErrorCount = 0;
    private static final int sCompNameConsecutiveErrorThreshold = 100;
    /**
     * Once set, component names always come from formatParameterizedName; nothing in this class
     * resets it.
     */
    private static boolean sHaveGivenUpGettingCompName = false;
    
    /**
     * Builds the name from the request (the first argument) and the servlet (the invocation
     * object). For example, app "shop" and normalized URL "/cart" give
     * "Frontends|Apps|shop|URLs|/cart". With no arguments, a null request, app naming off or any
     * failure, the name falls back to formatParameterizedName.
     */
    protected String getComponentName(final InvocationData data) {
        String result = null;
        if (this.fDoAppNaming && !HttpServletTracer.sHaveGivenUpGettingCompName && data.getInvocationParameterCount() > 0) {
            final Object request = data.getInvocationParameterAsObject(0);
            if (request != null) {
                try {
                    final ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
                    final RequestWrapper requestWrapper = objectFactory.getRequestWrapper(request);
                    final String url = this.getNormalizedURL(data, requestWrapper);
                    final ServletWrapper servletWrapper = objectFactory.getServletWrapper(data.getInvocationObject());
                    final String appName = this.getServletContextName(servletWrapper, requestWrapper);
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Frontends|Apps|");
                    // A null app name is appended as the text "null" by StringBuilder.
                    sb.append(appName);
                    sb.append("|URLs|");
                    sb.append(url);
                    result = sb.toString();
                    HttpServletTracer.sCompNameErrorCount = 0;
                }
                catch (ThreadDeath td) {
                    throw td;
                }
                catch (Throwable t) {
                    try {
                        this.getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t);
                        this.getModuleFeedback().verbose(t);
                    }
                    catch (ThreadDeath td) {
                        throw td;
                    }
                    catch (Throwable t2) {}
                    // After 100 failures in a row, this path is disabled for the life of the
                    // class.
                    if (++HttpServletTracer.sCompNameErrorCount >= HttpServletTracer.sCompNameConsecutiveErrorThreshold) {
                        HttpServletTracer.sHaveGivenUpGettingCompName = true;
                    }
                }
            }
        }
        if (result == null) {
            result = this.formatParameterizedName(data);
        }
        // Interned so repeated names for the same URL share one String instance.
        return result.intern();
    }
    
    /**
     * Per-thread switch: while it is TRUE, both trace methods return at once on this thread. It
     * stays set until enableDownstreamServletTracing runs on the same thread.
     */
    private static ThreadLocal disabledIfSet = new ThreadLocal() {
        public Object initialValue() {
            return Boolean.FALSE;
        }
    };
    
    public static void disableDownstreamServletTracing() {
        HttpServletTracer.disabledIfSet.set(Boolean.TRUE);
    }
    
    public static void enableDownstreamServletTracing() {
        HttpServletTracer.disabledIfSet.set(Boolean.FALSE);
    }
    
    protected boolean isDisabled() {
        final Boolean disabledVal = (Boolean)HttpServletTracer.disabledIfSet.get();
        return Boolean.TRUE.equals(disabledVal);
    }
    
    /**
     * Per-thread nesting depth, held in a MutableInteger so counting needs no new object per call.
     */
    private static ThreadLocal stackDepth = new ThreadLocal() {
        public Object initialValue() {
            return new MutableInteger(0);
        }
    };
    
    /**
     * Within this class it is called only when deep calls are off, and each increment in
     * ITracer_startTrace is matched by a decrement in ITracer_finishTrace.
     */
    public static void incrementStackDepth() {
        final MutableInteger stackDepthValue = (MutableInteger)HttpServletTracer.stackDepth.get();
        stackDepthValue.inc();
    }
    
    public static void decrementStackDepth() {
        final MutableInteger stackDepthValue = (MutableInteger)HttpServletTracer.stackDepth.get();
        stackDepthValue.dec();
    }
    
    public static int getStackDepthValue() {
        final MutableInteger stackDepthValue = (MutableInteger)HttpServletTracer.stackDepth.get();
        return stackDepthValue.getValue();
    }
    
    /**
     * Same consecutive-failure scheme as for component names, applied to URL-group matching.
     */
    private static int sNormalizationErrorCount = 0;
    private static final int sConsecutiveErrorThreshold = 100;
    private static boolean sHaveGivenUpGettingComponents = false;
    
    /**
     * Computes the grouped URL once per invocation and caches it in data, so naming and parameter
     * loading agree. Rules are tried only when the container has any; the first match's formatted
     * text wins, otherwise the raw request URI is used. Every ':' in the returned value becomes
     * '%' (for example "/a:b" returns "/a%b"), while the cache keeps the unreplaced form.
     */
    private String getNormalizedURL(final InvocationData data, final RequestWrapper rw) {
        String result = (String)data.get("introscope.agent.HttpServletTracer.normalizedURL");
        if (result == null) {
            if (!HttpServletTracer.sHaveGivenUpGettingComponents) {
                if (HttpServletTracer.sRuleContainer != null && HttpServletTracer.sRuleContainer.size() != 0) {
                    try {
                        // Under the servlet API, the encoding only takes effect if set before
                        // parameters are read, so it comes before getParameterMap.
                        if (this.fCharEncoding != null) {
                            rw.setCharacterEncoding(this.fCharEncoding);
                        }
                        Map parameterMap = Collections.EMPTY_MAP;
                        // The parameter map is fetched only when some rule matches on query
                        // parameters; otherwise an empty map avoids parsing the request.
                        if (HttpServletTracer.sRuleContainer.hasQueryParams()) {
                            parameterMap = rw.getParameterMap();
                        }
                        final URLComponents comps = new URLComponents(rw.getProtocol(), rw.getServerName(), rw.getServerPort(), rw.getRequestURI(), parameterMap);
                        // Reading the request components counts as success and resets the failure
                        // count, even if no rule then matches.
                        HttpServletTracer.sNormalizationErrorCount = 0;
                        HttpServletTracer.sHaveGivenUpGettingComponents = false;
                        final URLMatchResult matchResult = HttpServletTracer.sRuleContainer.matchFirstRule(comps, null);
                        if (matchResult != null) {
                            result = matchResult.getFormatted();
                        }
                        if (result == null) {
                            result = this.getURL(rw);
                        }
                    }
                    catch (Exception e) {
                        // Any exception counts toward the 100-failure limit, and this call falls
                        // back to the raw URI.
                        if (++HttpServletTracer.sNormalizationErrorCount >= HttpServletTracer.sConsecutiveErrorThreshold) {
                            HttpServletTracer.sHaveGivenUpGettingComponents = true;
                        }
                        result = this.getURL(rw);
                    }
                }
                else {
                    result = this.getURL(rw);
                }
            }
            else {
                result = this.getURL(rw);
            }
            // Cached even when it came from a fallback, so later calls on the same invocation skip
            // matching.
            data.put("introscope.agent.HttpServletTracer.normalizedURL", result);
        }
        return result.replace(':', '%');
    }
    
    /**
     * Called back through the invocation data registered in ITracer_startTrace. Runs a
     * ServletParameterLoader under the "HttpServletTracer" context that initializeParameterLoader
     * configures, then adds "Normalized URL", reusing the value cached during naming. Any failure
     * is logged and keeps whatever was already added.
     */
    public void IInvocationDataParameterCallback_addParameters(final InvocationData data, final Map parameters) {
        if (data.getInvocationParameterCount() > 0) {
            final ServletParameterLoader loader = new ServletParameterLoader(HttpServletTracer.fAgent, this.getModuleFeedback(), "HttpServletTracer", parameters);
            try {
                loader.executeSafe(data);
                final Object request = data.getInvocationParameterAsObject(0);
                if (request != null) {
                    final ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
                    final RequestWrapper rw = objectFactory.getRequestWrapper(request);
                    final String normalizedURL = this.getNormalizedURL(data, rw);
                    if (normalizedURL != null) {
                        parameters.put("Normalized URL", normalizedURL);
                    }
                }
            }
            catch (Throwable t) {
                this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Servlet_Class_Error"));
                this.getModuleFeedback().verbose(t);
            }
        }
    }
    
    /**
     * Asks the request wrapper for the servlet's application name. An empty name is reported as
     * "rootContext" and null passes through. Any error other than ThreadDeath yields "UnknownApp".
     */
    private String getServletContextName(final ServletWrapper servlet, final RequestWrapper request) {
        try {
            String result = request.getApplicationNameFromServlet(servlet);
            if (result != null && result.equals("")) {
                result = "rootContext";
            }
            return result;
        }
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Throwable t) {
            // A failure while logging still ends in "UnknownApp".
            try {
                this.getModuleFeedback().verbose(t);
                this.getModuleFeedback().error("An error occurred getting the application name: " + t);
                return "UnknownApp";
            }
            catch (ThreadDeath td2) {
                throw td2;
            }
            catch (Throwable t2) {
                return "UnknownApp";
            }
        }
    }
    
    /**
     * Shared by all threads: after 100 consecutive URI failures, getURL returns "UnknownURL" from
     * then on.
     */
    private static int sGetURLErrorCount = 0;
    private static final int sGetURLConsecutiveErrorThreshold = 100;
    private static boolean sHaveGivenUpGettingURL = false;
    
    /**
     * Returns the request URI, or "UnknownURL" when reading it throws or after giving up.
     */
    private String getURL(final RequestWrapper request) {
        String result = "UnknownURL";
        if (!HttpServletTracer.sHaveGivenUpGettingURL) {
            try {
                result = request.getRequestURI();
                HttpServletTracer.sGetURLErrorCount = 0;
                HttpServletTracer.sHaveGivenUpGettingURL = false;
            }
            catch (ThreadDeath td) {
                throw td;
            }
            catch (Throwable t) {
                if (++HttpServletTracer.sGetURLErrorCount >= HttpServletTracer.sGetURLConsecutiveErrorThreshold) {
                    HttpServletTracer.sHaveGivenUpGettingURL = true;
                }
                this.getModuleFeedback().verbose(t);
            }
        }
        return result;
    }
    
    static void debug_clearUserIDAccessor() {
    }
    
    /**
     * Returns the servlet context of the request's existing session, or null when the request has
     * no session. Reflection exceptions from the wrappers propagate to the caller.
     */
    static ServletContextWrapper getServletContext(final RequestWrapper request) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        SessionWrapper session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return session.getServletContext();
    }
    
    /**
     * Builds the rule container only if it is not yet built; the forced variant is used by the
     * configuration listener.
     */
    private static void initializeURLGroups(final IAgent agent) {
        initializeURLGroups(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback());
    }
    
    private static synchronized void initializeURLGroups(final IndexedProperties props, final IModuleFeedbackChannel feedback) {
        initializeURLGroups(props, feedback, false);
    }
    
    /**
     * Builds a rule container from introscope.agent.urlgroup.keys, a comma-separated list. For
     * keys "a,b" it reads introscope.agent.urlgroup.group.a.pathprefix and .format, then the same
     * for b. A key whose prefix or format is null or empty is warned about and skipped. Tokens are
     * not trimmed, so "a, b" looks up a key starting with a space.
     */
    private static synchronized void initializeURLGroups(final IndexedProperties props, final IModuleFeedbackChannel feedback, final boolean force) {
        // Unforced calls return once groups exist; force rebuilds them anyway.
        if (!force && HttpServletTracer.sUrlGroupsInitialized) {
            return;
        }
        try {
            final URLGroupRuleContainer container = new URLGroupRuleContainer();
            final String keys = props.getProperty("introscope.agent.urlgroup.keys");
            if (keys != null && keys.length() > 0) {
                final StringTokenizer strtok = new StringTokenizer(keys, ",", false);
                int i = 0;
                while (strtok.hasMoreTokens()) {
                    final String currentKey = strtok.nextToken();
                    final String propPrefix = "introscope.agent.urlgroup.group." + currentKey;
                    final String prefixPropKey = propPrefix + ".pathprefix";
                    final String formatPropKey = propPrefix + ".format";
                    final String currentPathPrefix = props.getProperty(prefixPropKey);
                    String currentFormat = null;
                    if (currentPathPrefix != null && currentPathPrefix.length() > 0) {
                        currentFormat = props.getProperty(formatPropKey);
                        if (currentFormat != null && currentFormat.length() > 0) {
                            // Rules are added in the order their keys are listed.
                            container.add(currentPathPrefix, currentFormat);
                        }
                        else {
                            feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + ", " + formatPropKey + " has value " + currentFormat + " (both must be non-null and non-empty)");
                        }
                    }
                    else {
                        feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + " -- it must be non-null and non-empty");
                    }
                    ++i;
                }
            }
            // The container is fully built before this single volatile write, so readers never
            // see a partial rule set. With no keys it is empty, and URLs are no longer grouped.
            HttpServletTracer.sRuleContainer = container;
        }
        catch (Exception e) {
            // On failure the previous container stays in place, and the flag is still set below,
            // so unforced calls do not retry.
            try {
                feedback.error("HttpServletTracer: Could not initialize URL groupings");
                feedback.verbose(e);
            }
            catch (ThreadDeath td) {
                throw td;
            }
            catch (Throwable t) {}
        }
        HttpServletTracer.sUrlGroupsInitialized = true;
    }
    
    static {
        kModule = new Module("HttpServletTracer");
        // Starts FALSE on each thread, so unboxing in isServletTracingInProgress never meets null.
        servletTracingInProgress = new ThreadLocal() {
            protected Object initialValue() {
                return Boolean.FALSE;
            }
        };
        // No rules and groups not built, so the first constructor builds them.
        HttpServletTracer.sUrlGroupsInitialized = false;
        HttpServletTracer.sRuleContainer = null;
    }
    
    /**
     * Mutable int box used as the per-thread depth counter; in this class each instance lives in
     * one thread's ThreadLocal.
     */
    public static final class MutableInteger
    {
        private int i;
        
        public MutableInteger() {
            this(0);
        }
        
        public MutableInteger(final int initValue) {
            this.i = initValue;
        }
        
        public void inc() {
            ++this.i;
        }
        
        public void dec() {
            --this.i;
        }
        
        public int getValue() {
            return this.i;
        }
        
        public void clear() {
            this.i = 0;
        }
    }
    
    /**
     * Rebuilds URL groups when a configuration change alters any URL-group property, and always
     * records the new properties as the baseline for the next comparison.
     */
    private static class URLConfigurationListener implements IConfigurationListener
    {
        private IModuleFeedbackChannel feedback;
        
        private URLConfigurationListener(final IModuleFeedbackChannel feedback) {
            this.feedback = feedback;
        }
        
        /**
         * fProps is set by the constructor before this listener is registered, so it is present on
         * the first change.
         */
        public void onChange(final IndexedProperties props) {
            if (this.checkForChange(HttpServletTracer.fProps, props)) {
                HttpServletTracer.initializeURLGroups(props, this.feedback, true);
            }
            HttpServletTracer.fProps = props;
        }
        
        /**
         * Compares every key present in either set whose name contains
         * "introscope.agent.urlgroup", using trimmed values. A key that is added, removed or
         * changed counts as a change: "a" and "a " are equal after trimming, while "a" against an
         * absent key is not. Returns at the first difference.
         */
        private boolean checkForChange(final IndexedProperties props1, final IndexedProperties props2) {
            final HashSet<String> allKeys = new HashSet<String>(props1.getAllKeys());
            allKeys.addAll(props2.getAllKeys());
            for (final String key : allKeys) {
                if (key.indexOf("introscope.agent.urlgroup") >= 0) {
                    final String key1Value = props1.getTrimmedProperty(key);
                    final String key2Value = props2.getTrimmedProperty(key);
                    if (key1Value != null) {
                        if (key2Value != null && key1Value.equals(key2Value)) {
                            continue;
                        }
                        HttpServletTracer.fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
                        return true;
                    }
                    else {
                        if (key2Value != null) {
                            HttpServletTracer.fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
                            return true;
                        }
                        continue;
                    }
                }
            }
            return false;
        }
    }
}
