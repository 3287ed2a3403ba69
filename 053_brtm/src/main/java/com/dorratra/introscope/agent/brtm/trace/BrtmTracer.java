/*
 * Intercepts instrumented request-handling methods and, when auto-injection or response decoration
 * is enabled, decides per request whether a wrapper factory loaded reflectively in the
 * application's class loader should re-invoke the same method with a wrapped response that carries
 * a script snippet. ITracer_startTrace tracks nesting with a per-thread counter, reads the request
 * URL and headers through the factory, classifies the browser from the User-Agent value, and then
 * applies the throttle, AJAX, unsupported-browser and URL-to-snippet checks before
 * processAppRequest hands the call to the factory. Per-request state passes between calls through
 * named keys in BTThreadLocalAdministrator, and ITracer_finishTrace flushes that state once the
 * outermost traced call on the thread returns. initializeProperties registers three heartbeat
 * tasks that report counters every 15 seconds and reset them, and removes those tasks when
 * auto-injection is off.
 */
package com.dorratra.introscope.agent.brtm.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.brtm.trace.common.PPSimpleTracer;
import com.dorratra.introscope.agent.brtm.utilities.BrowserInfo;
import com.dorratra.introscope.agent.brtm.utilities.ConfigUtils;
import com.dorratra.introscope.agent.brtm.utilities.KBRTMConstants;
import com.dorratra.introscope.agent.brtm.utilities.WrapperFactoryUtils;
import com.dorratra.introscope.agent.brtm.utilities.WrapperUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.INonReentrant;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/********************************************************************
 * This is the main BRTM tracer. 
 * 
 * The work is delegated to a wrapper factory object loaded in the 
 * class loader of the application request, which is outside of the 
 * Agent; reflection is used to call its methods:
 *    - startTrace() method: reads the request information and calls the
 *       same instrumented method again with a wrapper response.
 *    - finishTrace() method: flushes the thread local state once the
 *       outermost traced call has finished.
 */

public class BrtmTracer extends PPSimpleTracer implements INonReentrant {

    // -------------------------------------------------------------
    // private static vars
    // -------------------------------------------------------------

    private static final Module BRTM_MODULE = new Module("BrowserAgent");
    /**
     * Shared by every instance; each constructor overwrites it with the agent it receives, and
     * static-context code such as ITracerFactory_isShutoff and initClassLoader reads it.
     */
    private static IAgent agent = null;
    /**
     * Also replaced on every construction, wrapping the agent's module feedback so that messages
     * are tagged with BRTM_MODULE.
     */
    private static IModuleFeedbackChannel feedback = null;

    /**** autoInjectionOn variable is read and written in different threads ****/
    private static volatile boolean autoInjectionOn = false;
    /**
     * Together with autoInjectionOn, this is the fast gate in startTrace and finishTrace: when
     * both are false, both methods return before touching the depth counter, which keeps
     * increments and decrements paired. initializeProperties refreshes it.
     */
    private static volatile boolean responseDecorationOn = false;    
    // thread local key set once a request has been seen by this tracer
    private static final String brtmLocallyOn = "introscope.agent.brtm.locally.enabled";

    /**
     * Gates only the unsupported-browser counter in startTrace; the heartbeat tasks re-read the
     * setting from BTThreadLocalAdministrator on each run.
     */
    private static volatile boolean  sustainabilityMetricsOn = true;

    /**
     * Read once, by the first constructor. When it is non-null, processAppRequest passes it to
     * factory method index 1 before every re-invocation.
     */
    private static String[] g_ExcludePattern;
    
    /**
     * Loaded in the constructor through the tracer administrator; if loading throws, it stays null
     * and the failure is only logged.
     */
    private IBizDefSupportBean brtmBizDefAdmin = null;

    /**
     * The same array object as the constant in KBRTMConstants, so a write to an element is seen
     * through both names.
     */
    public static final String[] methodNames = KBRTMConstants.methodNames;

    public static final String[] overrideClassName = KBRTMConstants.overrideClassName;

    /**
     * Set by the first constructor call so that later instances skip re-reading the global search
     * depth, the exclude patterns and the configuration.
     */
    private static boolean g_initialized = false;
    
    /**
     * Heartbeat handles held per instance; null means no task is registered. initializeProperties
     * registers one when auto-injection is on and removes it and nulls the field when it is off.
     */
    private IRegisteredBehavior throttleBehavior;
    private IRegisteredBehavior maxSearchingBehavior;
    private IRegisteredBehavior unsupportedBrowsersBehavior;
    
    // This counter is used to count responses and enforce the limit if there is one.
    static int g_iResponseCounter = 0;
    // This integer will be set to the configured limit, or to the default limit if none is configured
    static int g_iThrottleResponseLimit = 1000; // default 1000
    // Warn only once when the throttle limit is exceeded
    static boolean g_bThrottleWarn = false;
    static boolean g_bThrottleMetricWarn = false;
    
    static long g_maxResponseContentLengthForSearching = 32768;
    /**
     * Once the max-search heartbeat sets this, its warning is never logged again for the life of
     * the process; the trace-level message still repeats on every interval that has a non-zero
     * count.
     */
    static volatile boolean maxSearchCountWarned = false;
    
    /**
     * Map containing invocationObject method information that we need to call it. 
     * The invocation object is key, a map of methodKey to method item is value.
     * methodKey is methodName+paramlength+methodDescriptor          
     **/
    volatile IWeakIdentityMap invocationDataObjectToMethodMap;
    /**
     * Each sustainability metric name is this prefix followed by ":" and a property-style suffix;
     * the same full names are used again when the metrics are removed.
     */
    public static final String sustainabilityBaseMetricName = "Agent Stats|Sustainability|Browser Agent Business Transaction";
    // -----------------------------------------------------------
    // For Encoding Filter related
    // -----------------------------------------------------------
    /** brtmClassLoaderHelpers - uses classLoader as key, WrapperFactoryUtils as value**/
    private static volatile IWeakIdentityMap  brtmClassLoaderHelpers = getCache("BrtmClassLoaderHelpers");

    // how many browsers are not supported
    static volatile int g_iUnsupportedBrowsersCount = 0;
    /**
     * Number of class levels that getMethodAndArgClass scans. With 3, it looks at the object's own
     * class, its superclass and that class's superclass, then stops. The first constructor
     * overwrites the default.
     */
    static int g_searchingMethodHierarchyMaxDepth = 3;
    
    /**
     * Maps a lower-cased User-Agent string to its parsed BrowserInfo so that repeated agents skip
     * parsing; setBrowserInfo caps it at 1000 entries. Each tracer instance has its own map.
     */
    private ConcurrentHashMap fUserAgentMap = new ConcurrentHashMap();

    /**
     * Per-thread count of traced calls currently open on the stack. startTrace increments it,
     * finishTrace decrements it, and processAppRequest and the reset key clear it. Its value picks
     * which nested call is allowed to do the work.
     */
    public static ThreadLocal stackDepthLocal = new ThreadLocal() {
        // A new counter is created lazily the first time each thread reads it.
        public Object initialValue() {
            // need to use MutableInteger to avoid autoboxing penalty
            return new MutableInteger();
        }
    };

    // ----------------------------------------------------------------------

    public BrtmTracer(IAgent agent, AttributeListing bodyAttributeListing, ProbeIdentification probeIdentification,
            Object tracerFactoryState) throws AgentNotAvailableException {
        super(agent, bodyAttributeListing, probeIdentification, tracerFactoryState);
        // Overwrites the shared static with this instance's agent so that static code uses the
        // most recently supplied one.
        BrtmTracer.agent = agent;
        feedback = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), BRTM_MODULE);
        
        // One-time setup. The search depth and exclude patterns come from the thread-local
        // administrator, and initializeProperties then registers heartbeat tasks on this first
        // instance's behavior fields.
        if (!g_initialized){
            g_initialized = true;
            g_searchingMethodHierarchyMaxDepth = BTThreadLocalAdministrator.getInstance().getSearchingMethodHierarchyMaxDepth();
            g_ExcludePattern = BTThreadLocalAdministrator.getInstance().getExcludeResponseContentPatterns();
            initializeProperties();
            // Runs once, with the agent and feedback channel just set above.
            ConfigUtils.initializeProperties(agent, feedback);
        }
        
        // The business-definition support is loaded by factory class name; any Throwable is logged
        // at warn and verbose levels, and construction still completes.
        try {
            brtmBizDefAdmin = (IBizDefSupportBean)getAgent().IAgent_getTracerAdministrator().loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
        } catch (Throwable t) {
            feedback.warn(BRTM_MODULE, "Tracer failed initialization");
            feedback.verbose(BRTM_MODULE, "Tracer failed initialization", t);
        }
    }
    
    // returns None to turn off re-entrancy checking.
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Returning kNone disables the framework's reentrancy filtering, so nested calls reach
        // startTrace, and the stackDepthLocal counter does the nesting logic instead.
        return ReentrancyLevel.kNone;
    }

    // This method is called to determine whether this tracer shall be shut off
    public boolean ITracerFactory_isShutoff() {
        // always shut off in old agent mode
        if (agent.IAgent_getComponentTracer().isAgentOldMode()) {
            // Old agent mode turns the tracer off regardless of the injection and decoration
            // settings.
            return true;
        }
        // The tracer stays active when at least one of auto-injection or response decoration is
        // enabled, and is shut off only when both are disabled.
        return !BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled()
                && !BTThreadLocalAdministrator.getInstance().isResponseDecorationEnabled().booleanValue();
    }
    /** called upon entry to a tracer
     * 
     * @param invocationData - all the info 
     */
    public void ITracer_startTrace(int traceId, InvocationData invocationData) {

        BTThreadLocalAdministrator.getInstance();
        // When a re-initialize is pending, settings are re-read unless this thread already carries
        // the brtmLocallyOn marker from an earlier call; initializeProperties clears the pending
        // flag at its end.
        if (BTThreadLocalAdministrator.isReInitialize()) {
            if (BTThreadLocalAdministrator.getInstance().get(brtmLocallyOn) == null) {
                // initialize local properties if they are not overwritten by properties from bundle
                initializeProperties();
            }
        }

        // No depth increment happens here, and finishTrace makes the same check, so a thread whose
        // calls all return here never moves its counter.
        if (!autoInjectionOn && !responseDecorationOn) {
            return;
        }

        MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();

        // Selects non-servlet mode, in which deeper nested classes may also be traced; the
        // returned Boolean is unboxed in the conditions below.
        Boolean instrumentNonServletClass = (Boolean) BTThreadLocalAdministrator.getInstance().isEncodingSupport();
        int autoSkipClassDepth = BTThreadLocalAdministrator.getInstance().getAutoskipInstrumentClassDepth();

        // The reset key starts a new request on this thread: the depth goes back to zero and the
        // processed marker is dropped, so the increment below makes this call depth 1.
        if (instrumentNonServletClass && BTThreadLocalAdministrator.getInstance().get("browseragent.tracer.reset") != null)
        {
            stackDepth.clear();
            BTThreadLocalAdministrator.getInstance().remove("browseragent.tracer.reset");
            BTThreadLocalAdministrator.getInstance().remove("browseragent.apprequest.processed");
        }

        // The increment happens before the depth tests, so the outermost call sees 1.
        stackDepth.inc();

        if (instrumentNonServletClass && autoInjectionOn == true)
        {
            // Non-servlet mode handles calls up to autoSkipClassDepth + 1 deep. For example, with
            // autoSkipClassDepth 2, depths 1 to 3 continue and depth 4 returns here. Once any call
            // has processed the request, later calls also return.
            if (stackDepth.getValue() > autoSkipClassDepth + 1)
            {
                return;
            }
            else if (BTThreadLocalAdministrator.getInstance().get("browseragent.apprequest.processed") != null)
            {
                return;
            }
        } 
        else 
        {
            // In servlet mode, only the outermost traced call (depth 1) continues.
            if (stackDepth.getValue() > 1)
            {
                return;
            }
        }

        // if init failed, return not insert brtm wrapper
        if (!init(invocationData)){
            // Without a wrapper factory for the request's class loader, nothing can be wrapped, so
            // the call returns with its depth already counted for finishTrace.
            return;
        }

        // Parameter 0 is treated as the request and parameter 1 as the response of the
        // instrumented method.
        Object req = invocationData.getInvocationParameterAsObject(0);
        Object resp =invocationData.getInvocationParameterAsObject(1);

        // After init succeeded, the factory for the request's class loader is in the cache, so
        // this lookup returns it.
        final WrapperFactoryUtils wrapperFactoryUtil = getWrapperFactoryUtils(req);
        Object IBrowserResponseWrapperFactoryObject = wrapperFactoryUtil.getFactoryObject();

        // only if the request is available
        if (req != null){
            // Marks the thread so that finishTrace flushes the thread-local state and a pending
            // re-initialize leaves this thread's settings alone.
            BTThreadLocalAdministrator.getInstance().insert(brtmLocallyOn, Boolean.TRUE);
            Object[] requesthdrs = null;
            String merged = null;
            String fullURL = null;
            String pageName = null;
            
            // get request information from the thread local admin if it's previously put into
            if (BTThreadLocalAdministrator.getInstance().get("BRTM_REQ_URI") != null){
                pageName = (String) BTThreadLocalAdministrator.getInstance().get("BRTM_REQ_URI");
            } else {
                // read http header of request URL and cookie 
                Object obj0 = readRequestURLCookieHeader(req, invocationData, IBrowserResponseWrapperFactoryObject, wrapperFactoryUtil);
                if (obj0 == null){
                    return;
                }
                // Anything other than a three-element String array ends the trace without marking
                // the request as processed.
                if (!(obj0 instanceof String[]) || ((String[]) obj0).length != 3)
                {
                    return;
                }
                requesthdrs = (String[])  obj0;
                pageName = (String) requesthdrs[0];
                fullURL = (String) requesthdrs[1];
                merged = (String) requesthdrs[2];
                // The third element is treated as the User-Agent header; it sets the type and
                // version values that the unsupported-browser checks below read.
                if (merged != null) setBrowserPropsByUserAgentHeader(merged);
                // Stored before snippet selection because getSnippetCode reads
                // "shouldAddResponseCookie" to choose the correlation variant of a snippet.
                BTThreadLocalAdministrator.getInstance().insert("shouldAddResponseCookie", shouldAddResponseDecoration(fullURL));

                // add requestURL into the thread local admin for later on usage
                BTThreadLocalAdministrator.getInstance().insert("BRTM_REQ_URI", pageName);
                BTThreadLocalAdministrator.getInstance().insert("wrapperFactoryUtil", wrapperFactoryUtil);    
                // Only the first value is kept, so nested or repeated calls within one
                // thread-local lifetime do not move the recorded start time.
                if (BTThreadLocalAdministrator.getInstance().get(
                        "x-apm-brtm-tt-starttime") == null) {
                    BTThreadLocalAdministrator.getInstance().insert(
                        "x-apm-brtm-tt-starttime",
                        invocationData.getWallClockTime());
                }                    
            }

            if (feedback.isTraceEnabled()){
                feedback.trace(BRTM_MODULE, "...1.1 startTrace... request class loader =" + req.getClass().getClassLoader() + ", url= "+ pageName);                 
                feedback.trace(BRTM_MODULE, "...1.2 startTrace... response class loader =" + resp.getClass().getClassLoader() + ", url= "+ pageName);
                feedback.trace(BRTM_MODULE, "...1.3 startTrace... InvocationObject class loader =" + invocationData.getInvocationObject().getClass().getClassLoader() + ", url= "+ pageName);
            }            

            // Initialized to FALSE only when absent, so an existing value for this request is not
            // overwritten.
            if (BTThreadLocalAdministrator.getInstance().get("brtm-response-wrapper-created") == null) {
                BTThreadLocalAdministrator.getInstance().insert("brtm-response-wrapper-created", Boolean.FALSE);
            }
            
            // In decoration-only mode, the request data above is all that gets recorded.
            if (autoInjectionOn == false) {
                // if we get here we're not doing auto-injection
                return;
            }
            
            // returns false iff the throttle limit will be exceeded if the response is sent
            if (!checkThrottleLimit()){
                // this response would take us over the throttle limit for this interval
                return;
            }
            
            // if this is an AJAX call, we skip it
            Object isAJAXCall = BTThreadLocalAdministrator.getInstance().get("isAjaxCall");
            // AJAX requests are marked as processed so that deeper nested calls in non-servlet
            // mode also skip them.
            if (isAJAXCall instanceof Boolean && ((Boolean) isAJAXCall).booleanValue())
            {
                if (feedback.isTraceEnabled())
                {
                    feedback.trace(BRTM_MODULE, "...1.4 startTrace... skip autoinjection for AJAX call, url= "+ pageName);
                }
                BTThreadLocalAdministrator.getInstance().insert("browseragent.apprequest.processed", Boolean.TRUE);
                return;
            }
            
            // Three states: null means not yet checked, TRUE means excluded, and FALSE means
            // included with the stored snippet.
            Object shouldProcess = BTThreadLocalAdministrator.getInstance().get("BrowserAgentExcludeURL");

            String snippetJS = null;
            // A snippet chosen by an earlier call on this thread is reused when the check below
            // does not run again.
            if(BTThreadLocalAdministrator.getInstance().get("snippet") != null)
            {
              snippetJS = (String)BTThreadLocalAdministrator.getInstance().get("snippet");
            }
            // null indicates no check is done yet, true indicates the request is already excluded
            if (shouldProcess == null)
            {
                // check if it's unsupported browser
                String userAgent = BTThreadLocalAdministrator.getInstance().getString("p");
                if (userAgent != null) {
                    if ("Unsupported".equalsIgnoreCase(userAgent)) {
                        if (sustainabilityMetricsOn) {
                            // The counter stops growing just below Integer.MAX_VALUE, so it cannot
                            // overflow between the 15-second heartbeat resets.
                            if (g_iUnsupportedBrowsersCount < (Integer.MAX_VALUE - 100)){
                                g_iUnsupportedBrowsersCount++;
                            }
                        }
                        BTThreadLocalAdministrator.getInstance().insert("BrowserAgentExcludeURL", Boolean.TRUE);
                        if (feedback.isTraceEnabled()) {
                            feedback.trace(BRTM_MODULE, "...2 shouldContinueBRTM... request is skipped in Browser Agent from unsupported browser, fullURL= "+ fullURL);
                        }
                        BTThreadLocalAdministrator.getInstance().insert("browseragent.apprequest.processed", Boolean.TRUE);
                        return;                        
                    }
                }
                // if there is no snippet code, we don't inject response and exclude from metric
                snippetJS = shouldContinueAutoInjection(fullURL);
                if (snippetJS == null){
                    BTThreadLocalAdministrator.getInstance().insert("BrowserAgentExcludeURL", Boolean.TRUE);
                    if (feedback.isTraceEnabled()){
                        feedback.trace(BRTM_MODULE, "...2 shouldContinueBRTM... no snippet code, request is skipped in Browser Agent, fullURL= "+ fullURL);
                    }
                    
                    BTThreadLocalAdministrator.getInstance().insert("browseragent.apprequest.processed", Boolean.TRUE);
                    return;
                }
                // Caches the decision and the snippet so that nested calls on this thread skip the
                // browser and URL checks.
                BTThreadLocalAdministrator.getInstance().insert("BrowserAgentExcludeURL", Boolean.FALSE);
                BTThreadLocalAdministrator.getInstance().insert("snippet", snippetJS);

            } else if ((shouldProcess instanceof Boolean && ((Boolean)shouldProcess).booleanValue()) == true){
                return;
            }

            // In non-servlet mode, this may skip classes that are not deep enough; see
            // skipInstrumentClass.
            if (skipInstrumentClass(invocationData, stackDepth, autoSkipClassDepth)){
                return;
            }
            // Marked before the re-invocation, so in non-servlet mode the nested startTrace calls
            // it triggers return at the processed check.
            BTThreadLocalAdministrator.getInstance().insert("browseragent.apprequest.processed", Boolean.TRUE);
            processAppRequest(invocationData, pageName, stackDepth, IBrowserResponseWrapperFactoryObject, wrapperFactoryUtil, snippetJS);
        }
    }

    /**
     * Returns TRUE only when decoration is enabled, the browser is not marked "Unsupported", and
     * an include pattern matches the whole URI (matches, not find). For example, a pattern of
     * .*\.jsp gives TRUE for "/app/a.jsp" and FALSE for "/app/a.jsp?x".
     */
    private Boolean shouldAddResponseDecoration(String requestURI)
    {
        if ( !BTThreadLocalAdministrator.getInstance().isResponseDecorationEnabled() )
        {
            return Boolean.FALSE;
        }
        //User agent test required to stop cookie from being added if BA is disabled for browser
        String userAgent = BTThreadLocalAdministrator.getInstance().getString("p");           
        if (userAgent != null) {
            if ("Unsupported".equalsIgnoreCase(userAgent)) {                
                return Boolean.FALSE;                    
            }
        }
        Pattern include = BTThreadLocalAdministrator.getInstance().
            getResponseDecorationIncludeURLsRegexPattern();
        if (include != null && include.matcher(requestURI).matches())
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns null when no factory has been cached for the request's class loader; startTrace
     * calls it only after init has filled the cache.
     */
    private WrapperFactoryUtils getWrapperFactoryUtils(Object req) {
        return (WrapperFactoryUtils) brtmClassLoaderHelpers.getWeak(getObjectClassLoader(req));
    }
 
    private void processAppRequest(InvocationData invocationData, String pageName, final MutableInteger stackDepth,
            Object IBrowserResponseWrapperFactoryObject, WrapperFactoryUtils wrapperFactoryUtil, String serverResponseSnippet) {
        
        // done after init check so we don't attempt if no class loader
        int excludeRespIdx = 1;
        // Exclusion patterns are sent to factory method index 1 before each re-invocation, using
        // the factory's method cache.
        if (g_ExcludePattern != null) {
            invoke1ArgReturnsVoid(IBrowserResponseWrapperFactoryObject, invocationData,excludeRespIdx,g_ExcludePattern,
                g_ExcludePattern.getClass(), wrapperFactoryUtil.getMethodCache());
        }            

        if (feedback.isTraceEnabled()){
            feedback.trace(BRTM_MODULE, "...2 processAppRequest... app request ... start callSameMethodWithWrapperResponse in brtmtracer, url= "+ pageName);
        }
        // call the same method in the client class loader with a wrapper response
        g_iResponseCounter++;
        // false is to stop inserting body content
        if (!callSameMethodWithWrapperResponse(invocationData, pageName, IBrowserResponseWrapperFactoryObject, wrapperFactoryUtil, serverResponseSnippet))
        {
            // On failure, the thread state is neither flushed nor cleared here; finishTrace does
            // the flush once the depth returns to zero.
            return;
        }
        
        if (feedback.isTraceEnabled()){
            feedback.trace(BRTM_MODULE, "...5 processAppRequest... app request ... finish callSameMethodWithWrapperResponse in brtmtracer, url= "+ pageName);
        }
        
        // After a successful re-invocation, the state is flushed and the depth is cleared, so the
        // finishTrace of this outer call sees zero and does not decrement.
        BTThreadLocalAdministrator.getInstance().flush();
        if (stackDepth.getValue() > 0) {
            stackDepth.clear();
        }
    }

    // -----------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------
    private Boolean init(InvocationData invocationData) {
        
        // Fails when there is no request or when the wrapper factory cannot be loaded for the
        // request's class loader.
        if (this.initClassLoader(invocationData) == false){
            return Boolean.FALSE;
        }

        if (invocationDataObjectToMethodMap == null){
            // The method cache is created on the first successful init, and getMethodAndArgClass
            // relies on it being set.
            invocationDataObjectToMethodMap = agent.IAgent_getConcurrentMapFactory().getConcurrentCappedWeakIdentityMap("BrtmInvocationDataObjectToMethod");
        }

        return Boolean.TRUE;
    }

    /**
     * Returns TRUE when a wrapper factory for the request's class loader is already cached or has
     * just been created and cached; every failure path returns FALSE.
     */
    private Boolean initClassLoader(InvocationData invocationData) {

        if (null != invocationData) {
            Object clientRequest = invocationData.getInvocationParameterAsObject(0);

            // The static cache is null if the agent was unavailable when the class was loaded, so
            // it is requested again here.
            if (brtmClassLoaderHelpers == null){
                brtmClassLoaderHelpers = getCache("BrtmClassLoaderHelpers");            
            }

            // return if no request object
            if (clientRequest == null)
            {
                return Boolean.FALSE;
            }

            // A cache hit skips the reflective loading, which runs only once per application class
            // loader.
            WrapperFactoryUtils result = getWrapperFactoryUtils(clientRequest);
            if (result != null)
            {
                if (feedback.isTraceEnabled()){
                    feedback.trace(BRTM_MODULE, " initClassLoader :: Got ClassLoader/class from cache");
                }
                return Boolean.TRUE;
            }

            try {
                ClassLoader deploymentLoader = getObjectClassLoader(clientRequest);
                
                // get the class loader used to load the wrapper classes
                ClassLoader deploymentURLClassLoader = WrapperUtils.getJARClassLoader(deploymentLoader, feedback);
               
                // A null loader from WrapperUtils means the wrapper classes cannot be reached from
                // this application.
                if (deploymentURLClassLoader == null){
                    return Boolean.FALSE;
                }
                
                // do load of wrapper factory class 
                Class deploymentWrapperFactoryClass = deploymentURLClassLoader.loadClass(ServletHelperFactory.isJakartaServlet(clientRequest)
                    ? "com.dorratra.introscope.agent.brtm.wrapper.BrtmJakartaWrapperFactory" : "com.dorratra.introscope.agent.brtm.wrapper.BrtmWrapperFactory");

                if (deploymentWrapperFactoryClass == null){
                    return Boolean.FALSE;
                }
                
                // do get of wrapper factory instance
                Method getInstance_method = deploymentWrapperFactoryClass.getMethod("getInstance", new Class[] {IAgent.class});

                if (getInstance_method == null){
                    return Boolean.FALSE;
                }
                
                Object deploymentWrapperFactory = getInstance_method.invoke(deploymentWrapperFactoryClass, new Object[] {agent});
                
                if (feedback.isDebugEnabled()) feedback.debug(BRTM_MODULE, " initClassLoader :: New ClassLoader loads class.  Browser Agent classloader = " + deploymentURLClassLoader.toString());
                
                if (deploymentWrapperFactory != null) {

                    // Keyed weakly by the request's class loader, so all requests from one
                    // application share one factory without keeping the loader alive.
                    brtmClassLoaderHelpers.putWeak(getObjectClassLoader(clientRequest), new WrapperFactoryUtils(
                            deploymentURLClassLoader, deploymentWrapperFactory));                    
                    return Boolean.TRUE;
                }

            } catch (SecurityException security_e) {
                // Each failure is logged as an error and the method returns FALSE; a factory that
                // threw also has its exception recorded on the invocation data.
                feedback.error(BRTM_MODULE, "SecurityException: ", security_e);
            } catch (NoSuchMethodException noSuchMethod_e) {
                feedback.error(BRTM_MODULE, "NoSuchMethodException: ", noSuchMethod_e);
            } catch (IllegalArgumentException illegalArgument_e) {
                feedback.error(BRTM_MODULE, "IllegalArgumentException: ", illegalArgument_e);
            } catch (IllegalAccessException illegalAccess_e) {
                feedback.error(BRTM_MODULE, "IllegalAccessException: ", illegalAccess_e);
            } catch (InvocationTargetException invokeTarget_e) {
                feedback.error(BRTM_MODULE, "InvocationTargetException: ", invokeTarget_e);
                invocationData.IParameterizedMethodTracer_setThrownException(invokeTarget_e.getTargetException());
            } catch (MalformedURLException MalformedURL) {
                feedback.error(BRTM_MODULE, "MalformedURLException: ",MalformedURL);
            } catch (ClassNotFoundException clazzNotFound_e) {
                feedback.error(BRTM_MODULE, "ClassNotFoundException: ", clazzNotFound_e);
            }
        }
        return Boolean.FALSE;
    }

    /** getObjectClassLoader - get the class loader of the given object's class */
    private ClassLoader getObjectClassLoader(Object request) {
        // Returns null for a class loaded by the bootstrap loader.
        return request.getClass().getClassLoader();
    }

    /** called upon exit from a tracer
     * 
     * @param invocationData - all the info
     */
    public void ITracer_finishTrace(int traceId, InvocationData invocationData) {
        // Mirrors the gate in startTrace, so the counter is not moved when startTrace did not move
        // it.
        if (!autoInjectionOn && !responseDecorationOn) {
            return;
        }

        MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();

        // A decrement happens only when the value is positive, so unmatched finishes and depths
        // already cleared by processAppRequest never go negative.
        if (stackDepth.getValue() > 0) {
            stackDepth.dec();
            // A value still above 1 means an outer traced call remains open, so its finish is left
            // to do the work.
            if (stackDepth.getValue() > 1)
            {
                return;
            }
        }
        // Only threads marked in startTrace flush, and only when the depth has reached zero. For
        // example, with three nested calls the finishes leave 2 (return), 1 (no flush) and 0
        // (flush).
        if (BTThreadLocalAdministrator.getInstance().get(brtmLocallyOn) != null) {
            if (stackDepth.getValue() == 0) {
                BTThreadLocalAdministrator.getInstance().flush();
                if (feedback.isTraceEnabled()){
                    feedback.trace(BRTM_MODULE, "...finishTrace...flush() = " + stackDepth.getValue());
                }
            }
            return;
        }

    }

    /**
     * Reads the four settings into the statics, registers or removes the three heartbeat tasks
     * according to auto-injection, and finally clears the pending re-initialize flag.
     */
    private void initializeProperties() {
        
        autoInjectionOn = BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled();
        responseDecorationOn = BTThreadLocalAdministrator.getInstance().isResponseDecorationEnabled();
        sustainabilityMetricsOn = BTThreadLocalAdministrator.getInstance().isSustainabilityMetricEnabled();
        g_iThrottleResponseLimit = BTThreadLocalAdministrator.getInstance().getThrottleLimit();
        if (autoInjectionOn == true)
        {
            // Each task is registered at most once per instance; the null field is the marker that
            // it is not registered.
            if(throttleBehavior == null)
            {
                // The counter is reset before the first interval begins.
                resetThrottleTimer();
                ITimestampedRunnable throttleResumeTask = new ITimestampedRunnable() {
                    public void ITimestampedRunnable_execute(
                            long timeInMillisFromInception) {
                        // Each run records the interval's response count and then resets it, so
                        // the throttle limit applies per 15-second window. For example, with a
                        // limit of 1000, at most 1000 requests reach processAppRequest in one
                        // window. The reset happens even when the metric is disabled.
                        if (BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled() &&
                                BTThreadLocalAdministrator.getInstance().isSustainabilityMetricEnabled())   {
                            // record the metric value
                            getAgent().IAgent_getDataAccumulatorFactory()
                                .safeGetLongIntervalCounterDataAccumulator(sustainabilityBaseMetricName + 
                                        ":introscope.agent.browseragent.autoInjection.responseCount")
                                .ILongAggregatingDataAccumulator_recordDataPoint(g_iResponseCounter);
                        }
                        // now reset the throttle timer and it will resume recording again.
                        resetThrottleTimer();
                    }
                };
                // Runs every 15000 ms on the agent's common heartbeat.
                throttleBehavior = getAgent().IAgent_getCommonHeartbeat().addBehavior(throttleResumeTask, 
                        "BRTMThrottleLimit", true, 15 * 1000, false);
            }
            // timer task to check max searching count
            if(maxSearchingBehavior == null)
            {
                // Count and URLs start empty before the task is registered.
                BTThreadLocalAdministrator.getInstance().resetMaxSearchCountAndUrl();
                ITimestampedRunnable maxSearchCountCheckTask = new ITimestampedRunnable() {

                    public void ITimestampedRunnable_execute(long timeInMillisFromInception) {

                        int maxSearchCount = BTThreadLocalAdministrator.getInstance().getMaxSearchCount();

                        // send metric every 15s
                        if (BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled() 
                                && BTThreadLocalAdministrator.getInstance().isSustainabilityMetricEnabled())   {
                            // record the metric value
                            getAgent().IAgent_getDataAccumulatorFactory()
                            .safeGetLongIntervalCounterDataAccumulator(sustainabilityBaseMetricName + 
                                        ":introscope.agent.browseragent.autoInjection.snippet.maxSearchingReached.count")
                            .ILongAggregatingDataAccumulator_recordDataPoint(maxSearchCount);
                        }
                        // A non-zero count triggers a trace message listing the URLs on every
                        // interval and the warning only once; the count and URLs are then reset
                        // for the next window.
                        if (maxSearchCount > 0){
                            if (feedback.isTraceEnabled()){
                                feedback.trace(BRTM_MODULE, new StringBuffer().append("Stop injection snippet code")
                                        .append(BTThreadLocalAdministrator.getInstance().getMaxSearchUrls())
                                        .append(" because they exceeded max searching length ").append(BTThreadLocalAdministrator.getInstance().getMaxResponseContentLengthForSearching())
                                        .toString());
                            }
                            if (!maxSearchCountWarned){
                                feedback.warn(BRTM_MODULE, "Stop injection snippet code because one or more pages exceeded max searching length " + BTThreadLocalAdministrator.getInstance().getMaxResponseContentLengthForSearching());
                                maxSearchCountWarned = true;
                            }
                            // reset value and urls
                            BTThreadLocalAdministrator.getInstance().resetMaxSearchCountAndUrl(); 
                        }
                    }

                };

                // call every 15s
                maxSearchingBehavior = getAgent().IAgent_getCommonHeartbeat().addBehavior(maxSearchCountCheckTask, "BRTMMaxSearhCount", true, 15 * 1000, false);
            }
            // timer to check unsupported browsers
            if (unsupportedBrowsersBehavior == null){
                // Starts the unsupported-browser count from zero for the first interval.
                g_iUnsupportedBrowsersCount = 0;
                ITimestampedRunnable metricsTask = new ITimestampedRunnable() {
                    public void ITimestampedRunnable_execute(long timeInMillisFromInception) {
                        // send metric every 15s
                        if (BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled() 
                                && BTThreadLocalAdministrator.getInstance().isSustainabilityMetricEnabled()) 
                        {
                            // record the metric value
                            getAgent().IAgent_getDataAccumulatorFactory()
                            .safeGetLongIntervalCounterDataAccumulator(sustainabilityBaseMetricName + 
                                        ":introscope.agent.browseragent.unsupportedBrowsers.count")
                            .ILongAggregatingDataAccumulator_recordDataPoint(g_iUnsupportedBrowsersCount);                            
                        }
                        // now reset the value
                        g_iUnsupportedBrowsersCount = 0;
                    }

                };

                // call every 15s
                unsupportedBrowsersBehavior = getAgent().IAgent_getCommonHeartbeat().addBehavior(metricsTask, "BRTMUnsupportedBrowsersCount", true, 15 * 1000, false);
            }
        }
        else
        {
            // The three removals share one try block, so an exception from one removeMetric skips
            // the later removals and leaves their fields non-null until the next call.
            try {
                if (throttleBehavior != null) {
                    agent.IAgent_getCommonHeartbeat().removeBehavior(throttleBehavior);
                    agent.IAgent_getDataAccumulatorFactory().removeMetric(BrtmTracer.sustainabilityBaseMetricName + 
                            ":introscope.agent.browseragent.autoInjection.responseCount");
                    throttleBehavior = null;
                }
                if (maxSearchingBehavior != null) {
                    agent.IAgent_getCommonHeartbeat().removeBehavior(maxSearchingBehavior);
                    agent.IAgent_getDataAccumulatorFactory().removeMetric(BrtmTracer.sustainabilityBaseMetricName + 
                            ":introscope.agent.browseragent.autoInjection.snippet.maxSearchingReached.count");
                    maxSearchingBehavior = null;
                }
                if (unsupportedBrowsersBehavior != null) {
                    agent.IAgent_getCommonHeartbeat().removeBehavior(unsupportedBrowsersBehavior);
                    agent.IAgent_getDataAccumulatorFactory().removeMetric(BrtmTracer.sustainabilityBaseMetricName + 
                            ":introscope.agent.browseragent.unsupportedBrowsers.count");
                    unsupportedBrowsersBehavior = null;
                }
            } catch (BadlyFormedNameException e) {
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BRTM_MODULE, "BadlyFormedNameException:" + e.getMessage());
                }
            } catch (MetricNotFoundException mnfe) {
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BRTM_MODULE, "MetricNotFoundException:" + mnfe.getMessage());
                }
            }
        }
        BTThreadLocalAdministrator.getInstance();
        // Cleared last, so startTrace stops re-reading settings only after this whole update has
        // run.
        BTThreadLocalAdministrator.setReInitialize(false);
    }
    
    /**
     * returns true iff the throttle limit is not yet reached in this interval.
     * (in other words, this method is called before proceeding w/ response)
     * 
     * @return true/false
     */
    private boolean checkThrottleLimit() {
        // Returns false once the counter reaches the limit; for example, with a limit of 1000 and
        // a count of 1000, the request is refused. The warn flag is never reset, so the debug
        // message appears once per process.
        if(g_iResponseCounter >= g_iThrottleResponseLimit) {
            if(!g_bThrottleWarn){
                g_bThrottleWarn = true;
                if (feedback.isDebugEnabled()){
                    feedback.debug(BRTM_MODULE, "Exceeded the throttle limit. Not inserting JavaScript for the remainder of the interval and any future intervals that exceed the limit.");
                }
            }
            return false;
        }
        return true;
    }
    
    public static void resetThrottleTimer() {
        // Called by the throttle heartbeat each interval and once before registration.
        BrtmTracer.g_iResponseCounter = 0;
    }
    public static void setThrottleResponseLimit(Integer limit) {
          // A null limit leaves the current value unchanged; the next initializeProperties
          // overwrites it from the administrator.
          if (limit != null) {
            BrtmTracer.g_iThrottleResponseLimit = limit.intValue();
          }
    }
    /**
     * Passes the invocation to a method in the client class loader 
     * for it to apply wrappers on the original response.  Also
     * gives this class the hook to do response body insertion of server JS for browser agent.
     */
    private Boolean callSameMethodWithWrapperResponse(InvocationData invocationData, String pageName,
            Object IBrowserResponseWrapperFactoryObject, WrapperFactoryUtils wrapperFactoryUtil, String serverResponseSnippet) {

        // Copies every argument so that the factory can call the method again with the same
        // values, replacing the response itself.
        Object[] argPassArray = new Object[invocationData.getInvocationParameterCount()];
        for (int i = 0; i < invocationData.getInvocationParameterCount(); i++){
            argPassArray[i] = invocationData.getInvocationParameterAsObject(i);
        }
        Object invocationDataObject = invocationData.getInvocationObject();
        // get original (before call to wrapper) Method info
        String invocationDataClassName = invocationData.getProbeInformation().getProbeIdentification().getProbeClassName();
        String invocationDataMethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
        String invocationDataMethodDesc = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor();

        Map methodItem = getMethodAndArgClass(invocationDataObject, invocationDataMethodName, argPassArray.length, invocationDataMethodDesc);
        // Without a matching method within the configured hierarchy depth, there is nothing to
        // re-invoke, and processAppRequest returns early.
        if (methodItem == null ){
            if (feedback.isTraceEnabled()){
                feedback.trace(BRTM_MODULE, "...callSameMethodWithWrapperResponse... no invocationObject method is found ....");
            }
            return Boolean.FALSE;
        }

        // Bundles the values the factory needs before invoking the original method: arguments,
        // method item, snippet, search length limit and invocation data.
        Map methodFactoryArgs = new HashMap();
        methodFactoryArgs.put("argPassArray", argPassArray);
        methodFactoryArgs.put("methodItem", methodItem);
        methodFactoryArgs.put("snippetJS", serverResponseSnippet);
        methodFactoryArgs.put("maxResponseContentLengthForSearching", BTThreadLocalAdministrator.getInstance().getMaxResponseContentLengthForSearching());
        methodFactoryArgs.put("invocationData", invocationData);

        // get the method and arg list
        Object[] methodParamArray = new Object[] {
            invocationDataObject,              // invocationDataObject
            invocationDataMethodName,  // invocationDataMethodName
            invocationDataClassName,   // invocationDataClassName
            invocationDataMethodDesc,   // invocationDataMethodDesc         
            methodFactoryArgs,         // args map used before invoking the invocationObject method
            pageName                   // request URL
        };
        // The order and classes must match the signature of factory method index 2, because the
        // reflective lookup uses these classes.
        Class[] methodParamClassArray = new Class[] { Object.class,       // invocationDataObject
            String.class,       // invocationDataMethodName
            String.class,       // invocationDataClassName
            String.class,       // invocationDataMethodDesc         
            Map.class,       // args map used before invoking the invocationObject method
            String.class          // request URL
        };

        try {
            // invoke method in wrapper factory. Returns false to stop insert body response, otherwise true.
            Boolean callWithWrapperResponseSuccess = this.invokeReturnsBoolean(IBrowserResponseWrapperFactoryObject, invocationData, 2,
                    methodParamArray, methodParamClassArray, wrapperFactoryUtil.getMethodCache());
            // FALSE from the factory stops body insertion; processAppRequest then returns without
            // flushing.
            if (!callWithWrapperResponseSuccess){
               
                return Boolean.FALSE;
            }
        } catch(Exception e){
            if (feedback.isDebugEnabled()) {
                feedback.debug(BRTM_MODULE, "Exception in callSameMethodWithWrapperResponse method, restore original request. ");
            }
            // On any exception, stubbing and the reentrancy overwrite are turned off on the
            // invocation data and TRUE is still returned, so processAppRequest goes on to flush
            // and clear the depth.
            invocationData.IMethodTracer_setShouldStub(false);
            invocationData.IMethodTracer_setReentrancyOverwrite(false);
        }
        return Boolean.TRUE;
    }

    // -----------------------------------------------------------
    // functional methods
    // -----------------------------------------------------------

    private String shouldContinueAutoInjection(String requestURL) {
        String result = null;

        // A null URL yields no snippet, which the caller treats as an excluded request.
        if(requestURL == null) {
            return null;
        }

        result = getSnippetCode(requestURL);
        
        return result;
    }

    /**
     * The snippet, correlation snippet and pattern lists are parallel by index. The first pattern
     * that matches the whole URL and has a non-empty snippet wins. For example, with patterns A
     * and B where the URL matches A with "" and B with "x", the result is "x"; if only A matched,
     * "" is returned.
     */
    private String getSnippetCode(String requestURL) {
        String snippetCode = null;
        List snippetList = BTThreadLocalAdministrator.getInstance().getSnippetCodeList();
        List snippetListWithCor = BTThreadLocalAdministrator.getInstance().getSnippetCodeWithCorrelationList();
        List compiledPatternList = BTThreadLocalAdministrator.getInstance().getCompiledPatternList();
        for (int i = 0; i < compiledPatternList.size(); i++)
        {
            // Entries with a null snippet or null pattern are ignored, along with their
            // correlation entry.
            if (snippetList.get(i) == null || compiledPatternList.get(i) == null)
            {
                continue;
            }
            if (((Pattern)compiledPatternList.get(i)).matcher(requestURL).matches())
            {
                Object shouldAddResponseDecoration = BTThreadLocalAdministrator.getInstance().get("shouldAddResponseCookie");
                // The correlation variant is used only when startTrace stored TRUE under
                // "shouldAddResponseCookie" for this request.
                if (shouldAddResponseDecoration instanceof Boolean && (((Boolean)shouldAddResponseDecoration).booleanValue()))
                {
                    snippetCode = (String) snippetListWithCor.get(i);
                } else {
                    snippetCode = (String) snippetList.get(i);
                }
                if (snippetCode.length() > 0)
                {
                    return snippetCode;
                } 
            }
        }
        return snippetCode;        
    }

    /**
     * Caches the Method found for an invocation object under the key
     * methodName+argCount+methodDescriptor, so the search is only done
     * once per invocation object.
     * 
     * @param invocationDataObject
     * @param invocationDataMethodName
     * @param invocationDataParamLength
     * @param invocationDataMethodDesc
     * 
     * @return Map containing the Method & arg classes, or null if not found
     */
    private Map getMethodAndArgClass(Object invocationDataObject, String invocationDataMethodName, int invocationDataParamLength, String invocationDataMethodDesc) {
        // Results are cached per invocation object by identity, so each object's hierarchy is
        // scanned only once for a given method key.
        Map methodItemsMap = null;
        Map methodItem = null;

        // The key joins the method name, argument count and descriptor. For example, "service"
        // with 2 arguments and descriptor D becomes "service2" followed by D.
        String methodKey = invocationDataMethodName + invocationDataParamLength + invocationDataMethodDesc;

        if (invocationDataObjectToMethodMap.containsWeakKey(invocationDataObject)){            
            methodItemsMap = (Map) invocationDataObjectToMethodMap.getWeak(invocationDataObject);

            // An object can hold several keys when different instrumented methods are traced on
            // it.
            if (methodItemsMap.containsKey(methodKey)){
                methodItem = (Map) methodItemsMap.get(methodKey);
                if (feedback.isTraceEnabled()){
                    feedback.trace(BRTM_MODULE, "...getMethodAndArgClass... got invocationObject method/class from invocationDataObjectToMethodMap....");
                    feedback.trace(BRTM_MODULE, "...getMethodAndArgClass... invocationDataObject class name =" + invocationDataObject.getClass().getName()+
                            "... invocationDataObject classloader =" + invocationDataObject.getClass().getClassLoader().toString() );
                }
                return methodItem;
            }
        }

        // find method by java method name and arg length 
        Class currentClass = invocationDataObject.getClass();
        methodItem = new HashMap();
        int maxSearchCount = g_searchingMethodHierarchyMaxDepth;
       
        // Search the method up to the configured number of hierarchy levels until found, then add it to
        // invocationDataObjectToMethodMap with the invocationDataObject as key
        Method[] methodsAll = null;
        Method[] methods;
        int superClassLevel = maxSearchCount;
        // The first level combines getMethods (public methods, including inherited ones) with
        // getDeclaredMethods, while higher levels add only their declared methods. The loop stops
        // after g_searchingMethodHierarchyMaxDepth levels or when it runs out of superclasses.
        for (; (currentClass != null) && (superClassLevel > 0); currentClass = currentClass.getSuperclass())
        {
            if (superClassLevel == maxSearchCount) {
                methodsAll = (Method[]) ArrayUtilities.append(currentClass.getMethods(), currentClass.getDeclaredMethods(), Method.class);
            } else {
                methodsAll = currentClass
                    .getDeclaredMethods();
            }

            methods = methodsAll;
            Method[] candidates;
            int count = (candidates = methods).length;
            for (int i = 0; i < count; i++){
                Method tmpMethod = candidates[i];
                // Name and argument count filter cheaply first; the descriptor is then compared
                // ignoring case, so overloads with the same count are told apart.
                if (invocationDataMethodName.equals(tmpMethod.getName()) && 
                        tmpMethod.getParameterTypes().length == invocationDataParamLength)
                {
                    // validate the method descriptor as well
    
                    Class[] argClassArray = tmpMethod.getParameterTypes();
                    
                    try {
                        MethodName newMethod = MethodName.getMethodName(tmpMethod, true);
                        if (!invocationDataMethodDesc.equalsIgnoreCase(newMethod
                              .getMethodDescriptor().toString())) {
                            continue;
                        }
                    } catch (InvalidMethodDescriptorException e) {
                        feedback.error(BRTM_MODULE,"Failed to get Method: "+ e.getMessage(),e);
                        continue;
                    } catch (InvalidMethodNameException e) {
                        feedback.error(BRTM_MODULE,"Failed to get Method: "+ e.getMessage(),e);
                        continue;
                    }
                    
                    methodItem.put("method", tmpMethod);
                    methodItem.put("argClassArray", argClassArray);
                    // cache the method for the invocation object
                    if (methodItemsMap == null){
                        methodItemsMap = new HashMap();
                    }
                    methodItemsMap.put(methodKey, methodItem);
                    invocationDataObjectToMethodMap.putWeak(invocationDataObject, methodItemsMap);
                    
                    if (feedback.isTraceEnabled()){
                        feedback.trace(BRTM_MODULE, "...getMethodAndArgClass... add new invocationObject method/class into invocationDataObjectToMethodMap....");
                        feedback.trace(BRTM_MODULE, "...getMethodAndArgClass... invocationDataObject class name =" + invocationDataObject.getClass().getName()+
                                "... invocationDataObject classloader =" + invocationDataObject.getClass().getClassLoader().toString() );                       
                    }
                    return methodItem;
                }
            }
            superClassLevel--;
        }

        // Reaching here means no method in the scanned levels matched name, count and descriptor.
        return null;
    }

    /**
     * Get the named IWeakIdentityMap from the agent's concurrent map factory. 
     * 
     * @param name unique for all cache with same class of Strings as key
     * @return IWeakIdentityMap or null if the agent is not available
     */
    private static final IWeakIdentityMap getCache(String name) {
        // Static field initialization calls this, so the agent may be missing; both the null and
        // the exception cases return null, and initClassLoader asks again later.
        try {
            IAgent agent = AgentShim.getAgent();
            // null while the agent is being made (its tracer plugins are loaded then)
            if (agent == null) {
                return null;
            }
            final IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
            return factory.getConcurrentCappedWeakIdentityMap(name);
        } catch (AgentNotAvailableException anae) {
            // Agent wasn't in the registry yet
            return null;
        }
    }
    
    /** invoke method in factory to get requestURI/URL before version check 
     * 
     * @param request
     * @param invocationData
     * @return
     */
    private Object readRequestURLCookieHeader(Object request, InvocationData invocationData, Object IBrowserResponseWrapperFactoryObject,
            WrapperFactoryUtils wrapperFactoryUtil) {
        // Asks factory method index 0 for request details; startTrace accepts only a three-element
        // String array as the result.
        Object result = null;
        Class[] methodParamClassArray = null;
        Object[] methodParamArray = null;

        // get the method and arg list; the Jakarta wrapper factory also takes the cookie decoration setting
        boolean jakarta = ServletHelperFactory.isJakartaServlet(request);
        methodParamArray = new Object[jakarta ? 3 : 2];
        methodParamClassArray = new Class[jakarta ? 3 : 2];
        methodParamArray[0] = request;
        methodParamArray[1] = invocationData;
        methodParamClassArray[0] = Object.class;
        methodParamClassArray[1] = Object.class;
        if (jakarta) {
            methodParamArray[2] = Boolean.valueOf(ConfigUtils.enableCookie());
            methodParamClassArray[2] = Boolean.class;
        }
        
        // Uses the method cache held for this factory's class loader.
        result = this.invokeReturnsObject( IBrowserResponseWrapperFactoryObject, invocationData, 0,
                methodParamArray, methodParamClassArray, wrapperFactoryUtil.getMethodCache());

        return result;
    }
    
    
    /**
     * skip auto instrumentation if it's non-servlet support
     * 
     * @param invocationData
     * @param stackDepth
     * @param autoSkipClassDepth
     * @return
     */
    private boolean skipInstrumentClass(InvocationData invocationData, MutableInteger stackDepth, int autoSkipClassDepth)
    {
        // if it's not non-servlet support, don't skip instrument class
        if (BTThreadLocalAdministrator.getInstance().isEncodingSupport() == false)
        {
            return false;
        }

        // service, handleRequest and _jspService methods are always instrumented
        String invocationDataMethod = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // Calls to these three method names, compared ignoring case, always proceed whatever their
        // depth.
        if ("service".equalsIgnoreCase(invocationDataMethod) ||
                "handleRequest".equalsIgnoreCase(invocationDataMethod) ||
                "_jspService".equalsIgnoreCase(invocationDataMethod))
        {
            if(feedback.isTraceEnabled()) {
                feedback.trace(BRTM_MODULE, "Instrumenting class: " + invocationData.getProbeInformation().getProbeIdentification().getRuntimeFullClassName());
            }
            return false;
        }
        
        // Combined with the depth test in startTrace, only calls at exactly autoSkipClassDepth + 1
        // proceed. For example, with 2, depths 1 and 2 are skipped here and depth 4 already
        // returned earlier, leaving depth 3.
        if (stackDepth.getValue() <= autoSkipClassDepth)
        {
            if(feedback.isTraceEnabled()) {
                feedback.trace(BRTM_MODULE, "Skip instrument class: " + invocationData.getProbeInformation().getProbeIdentification().getRuntimeFullClassName());
            }
            
            return true;
        }
        return false;
    }

    /**
     * Analyze User-Agent and set browser type and version values
     * @param userAgent
     */
    private void setBrowserPropsByUserAgentHeader(String userAgent) {

        String platform = BTThreadLocalAdministrator.getInstance().getString("p");

        if (platform != null)
        {
            // When "p" already holds "mobile", the existing values are kept and the User-Agent is
            // not parsed.
            if (platform.equalsIgnoreCase("mobile"))
            {
                return;
            }
        }

        if (userAgent != null) {   
            // get from cache first
            userAgent = userAgent.toLowerCase();
            Object cache = fUserAgentMap.get(userAgent);
            
            // A cached entry sets the type and version directly without parsing again.
            if (cache instanceof BrowserInfo) {
                setBrowserType(((BrowserInfo)cache).getType(), ((BrowserInfo)cache).getVersion());
            } else {
                // analyze user agent to get browser type and version.
                parseBrowserTypeByUserAgent(userAgent);
            } 
        }
        else
        {
            if (feedback.isTraceEnabled()){
                feedback.trace("Unable to get User-Agent in the request header map, and set browser type to unsupported");
            }
            // A request without a User-Agent is classed as "Unsupported" with version "-1", which
            // startTrace and shouldAddResponseDecoration then treat as an unsupported browser.
            setBrowserType("Unsupported", "-1");
        }
    }
    
    /**
     * Parse userAgent to get the browser type and version and set them
     * to ThreadLocal session properties
     * 
     * @param ua
     */
    private void parseBrowserTypeByUserAgent(String ua) {
        // Each list entry is split on "|" into type, token, version prefix and minimum version.
        // For example, the entry "Foo|foo|foo/|10" with an agent containing "foo/12.3" gives s
        // "12.3", v "12", and since 12 >= 10 the result is Foo, 12. A version below the minimum
        // moves on to the next entry.
        List browserList = BTThreadLocalAdministrator.getInstance().getBrowserSupportList();
        for (Iterator iterator = browserList.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            String[] values = name.split("\\|");
            
            // An entry whose token appears and whose type is "Unsupported" ends the search
            // immediately; any other type still needs a valid version to match.
            if (ua.contains(values[1])) {
                if ("Unsupported".equals(values[0])) {
                    setBrowserInfo(ua, "Unsupported", "-1");
                    return;
                } else {
                    int index1 = ua.indexOf(values[2]);
                    if (index1 >= 0) {
                        String s = ua.substring(index1 + values[2].length());

                        // Without a "." after the prefix, no version can be cut out, and the entry
                        // does not match.
                        int index2 = s.indexOf(".");                         
                        if (index2 >= 0) {
                            String v = s.substring(0, index2);               
                            // version must be numeric and at least the minimum supported version
                            if ( v!= null && isNumeric(v) && Integer.parseInt(v) >= Integer.parseInt(values[3])){
                                setBrowserInfo(ua, values[0], v);
                                return;
                            }
                        }
                    }
                } 
            }
        }
        
        // When no entry matches, the agent is cached as "Unsupported" with version "-1", so it is
        // not parsed again.
        setBrowserInfo(ua, "Unsupported", "-1");
    }
    
    private void setBrowserInfo(String ua, String type, String version) {
        BrowserInfo info = new BrowserInfo(type, version);
        // cache up to a fixed number of user agents; any further one is parsed on each request
        if (fUserAgentMap.size() < 1000) {
            fUserAgentMap.put(ua, info);
        }
        setBrowserType(info.getType(), info.getVersion());
        if (feedback.isTraceEnabled()) {
            feedback.trace("New Browser type: " + type + "." + version);          
        } 
    }

    private boolean isNumeric(String str){
        if (str == null) return false;
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            // Accepts only characters that Character.isDigit reports as digits, so signs, spaces
            // and dots make it return false.
            if (Character.isDigit(str.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    } 
    
    private void setBrowserType(String type, String version){
        // Writes the type under "p" and the version under "pv", the same keys that startTrace and
        // shouldAddResponseDecoration read for the "Unsupported" check.
        BTThreadLocalAdministrator.getInstance().insert("p", type);
        BTThreadLocalAdministrator.getInstance().insert("pv",version);
    }
}
