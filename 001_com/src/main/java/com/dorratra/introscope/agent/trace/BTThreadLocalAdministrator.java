/*
 * Holds the browser agent's per-thread key/value store together with its process-wide settings for
 * snippet auto-injection and response decoration. The constructor runs once, lazily, through a
 * holder class. It fetches the agent and, unless the agent reports old mode, registers hot
 * configuration properties and a response-decoration listener. Their callbacks write the static
 * fields that the public getters read. Enabling auto-injection installs a second listener that
 * gathers host, port, protocol, snippet string and per-group properties into a map, and rebuilds
 * five parallel lists of snippet code and URL patterns only when that map changes. Many setters
 * also publish their value as a sustainability metric while those metrics are on.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class BTThreadLocalAdministrator {

    /**
     * Set once by the constructor and left null when the agent is not available. Every logging
     * helper and every property setter below goes through it.
     */
    private static IAgent fAgent;
    /**
     * Every log line written by this class goes out under this module.
     */
    private static final Module kModule = new Module("BrowserAgent");
    /**
     * Prefix for every sustainability metric name. A full name is this prefix, a colon and a
     * property name, for example "...Browser Agent Business
     * Transaction:introscope.agent.browseragent.autoInjectionEnabled".
     */
    public static final String kSustainabilityBaseMetricName = "Agent Stats|Sustainability|Browser Agent Business Transaction";

    public static final char kBrowserAgentCommaChar = ',';

    /**
     * Source of the "BRTM Tracer" extension found by setBAExtJarLocation. getSnippetCode resolves
     * relative snippet paths against the directory part of this value.
     */
    private static String jarLocation = null;
    private static final String SNIPPET_FILE_EXT_NAME = "basnippet";
    /**
     * An app group key must match this in full, so "app1" passes while "app-1", "app 1" or an
     * empty key fails.
     */
    private static final String APP_ID_KEY_PATTERN = "[a-zA-Z0-9]+";

    /**
     * Written by AuotInjectionEnabledProperty.set. The snippet listener reads it on every change
     * event and does nothing while it is false.
     */
    private static volatile boolean autoInjectionEnabled = false;
    /**
     * Sustainability Metric On/Off
     */
    private static boolean sustainabilityMetricsOn = true;
    /**
     * The throttle property replaces this value, and a negative value falls back to 1000.
     */
    private static int throttleResponseLimit = 1000;
    //default is true, which means the header check need to be performed
    private static volatile boolean headFilterPresenceCheckEnabled = true;
    //default is true, which means the tail check need to be performed
    private static volatile boolean tailFilterPresenceCheckEnabled = true;
    /**
     * Starts at 32768, the same value the max-searching-length property uses as its default and
     * restores when given a negative value.
     */
    private static long snippetMaxSearchingLength = 32768L;
    /**
     * Counts calls to increaseMaxSearchCountAndRecordUrl since the last reset, and repeats of the
     * same URL are counted too.
     */
    private static volatile int maxSearchCounter = 0;
    /**
     * URLs recorded together with maxSearchCounter. Because this is a set, a URL reported twice is
     * held once.
     */
    private static volatile HashSet maxSearchReachedUrls = new HashSet();
    /**
     * Starts at 3, the value the depth property restores when given a negative number.
     */
    private static int searchingMethodHierarchyMaxDepth = 3;
    private static boolean encodingEnabled = false;

    //the default value is 1
    private static int autoskipInstrumentClassDepth = 1;

    //Default is false
    private static boolean responseDecorationEnabled = false;

    //The default value
    private static int responseCookieExpirationTime = 3;

    /**
     * Raw regex last applied by the response-decoration listener. It is kept even when it fails to
     * compile, so the same bad value is not processed again on the next change event.
     */
    private static String responseDecorationIncludeURLsRegex = null;

    //Default is null
    private static Pattern responseDecorationIncludeURLsRegexPattern = null;

    //Default is true
    private static boolean apmDataResponseDecorationEnabled = true;

    //Snippet Location Properties
    private static String dxcServerHost = "localhost";
    /**
     * Substituted for {port} in file snippets. Only findSnippetProperties changes it, after
     * setDXCServerPort has checked the range.
     */
    private static int dxcServerPort = 80;
    private static final int MAX_PORT_NUMBER = 0xFFFF; //65535

    /**
     * Last raw dxcport string seen by setDXCServerPort. An unchanged value, including an invalid
     * one, is therefore not parsed and warned about again on every change event.
     */
    private static String dxcServerPortInPreviousProfile = "";

    private static boolean dxcServerSSLEnabled = false;

    //Corguid Properties
    private static final String PROPERTYNAME_CORGUIDENABLED="introscope.agent.browseragent.corguid.enabled";
    /**
     * Set only by CorguidEnabledProperty and read through isCorguidEnabled.
     */
    private static boolean corguidEnabled = false;

    //Snippet String: the entire snippet is a string, rather than a plain-text file.
    private static final String PROPERTYNAME_SNIPPETSTRING = "introscope.agent.browseragent.snippetString";
    /**
     * The snippetString property is accepted only when it is strictly longer than this. A
     * 16-character value is rejected and a 17-character value is kept.
     */
    private static final int MINIMUM_SNIPPETSTRING_LENGTH = 16;

    //snippetPropertiesMap: contain all changeable snippet location properties, it is used to compare if they have changed since the last listener call.
    private static Map snippetPropertiesMap = new HashMap();
    //initializeSnippetList: define if snippetCodeList, snippetLocationList, includeURLsRegexList and compiledPatternList lists should be initialized or not.
    private static boolean initializeSnippetList = false;
    /**
     * When non-null, initializeLists uses this string as the snippet for every app group, in place
     * of any snippet files.
     */
    private static String snippetString = null;
    //host replacement pattern for snippet
    private static final String dxcServerHostReplacementPattern = "{host}";
    //port replacement pattern for snippet
    private static final String dxcServerPortReplacementPattern = "{port}";
    //ssl replacement pattern for snippet
    private static final String dxcServerSSLEnabledPattern = "{protocol}";
    //BRTM extension jar tracer name
    private static final String extensionJarTracerName = "BRTM Tracer";
    //Snippet Selector Properties
    //appGroupPrefix is the prefix that contains appGroupKeys ex. appGroupPrefix.{appGroupKey}
    private static final String appGroupPrefix = "introscope.agent.browseragent.autoInjection";
    //appGroupKeys: list of application group keys.
    private static volatile String appGroupKeys = null;
    //snippetLocationSuffix is the suffix that helps find the local location of the basnippet file
    private static final String snippetLocationSuffix = "snippetLocation";
    //includeURLsRegexSuffix is the suffix that helps find regex for the selector
    private static final String includeURLsRegexSuffix = "includeURLsRegex";
    //propSeparator
    private static final String propSeparator = ".";
    //snippetLocationList contains all snippetLocation properties that are used to identify the path of the snippet file.
    private static volatile List snippetLocationList = new ArrayList();
    //snippetCodeList contains the actual snippet code string
    private static volatile List snippetCodeList = new ArrayList();
    //includeURLsRegexList contains all includeURLsRegex properties that are used to identify selectors of snippet group
    private static volatile List includeURLsRegexList = new ArrayList();
    //compiledPatternList contains all compiled patterns from includeURLsRegexList
    private static volatile List compiledPatternList = new ArrayList();
    //snippetCodeWithCorrelationList contains the actual snippet code string with '<correlation>' replacement
    private static volatile List snippetCodeWithCorrelationList = new ArrayList();
    /**
     * Snippet listener. It is non-null only while auto-injection is enabled, and
     * initializeSnippetProperties uses that to avoid registering it twice.
     */
    private static IConfigurationListener configListener;
    /**
     * Response-decoration listener. It is registered once during initialization, and nothing in
     * this class removes it.
     */
    private static IConfigurationListener responseDecorationConfigListener;

    //exclude response content patterns list
    private static String excludeResponseContentPatterns = null;
    /**
     * Cache of excludeResponseContentPatterns split on commas. The first call of
     * getExcludeResponseContentPatterns fills it.
     */
    private static String[] excludeResponseContentPatternsList = null;

    /**
     * Several property changes set this to true. Within this class, only setReInitialize can set
     * it back to false.
     */
    public static boolean reInitialize = true;

    //Unsupported browsers list
    private static List browserSupportList = new ArrayList();
    /**
     * Comma-separated list read by setBrowserSupportList. When the property is absent, the
     * built-in defaults are used instead.
     */
    private static String BROWSER_LIST_PROPERTY = "introscope.agent.browseragent.browserlist";

    private static final String SCRIPT_TAG_START = "<script";
    /**
     * Replaces every "<script" in a snippet. It ends with a space, so the original attributes
     * follow after the inserted attribute.
     */
    private static final String SNIPPET_CORRELATION_STRING = "<script x-apm-ba-response-bt=\"<correlation>\" ";

    //Response decoration cookie content type property
    private static String COOKIE_CONTENTTYPE_PROPERTY = "introscope.agent.browseragent.response.decoration.cookie.contenttype";
    /**
     * Passed as the default to CookieContentTypeProperty's constructor. After that, the property's
     * set overwrites it with the trimmed configured value.
     */
    private static volatile String cookieContentType = "text/html";
    /**
     * Null before the content-type property is first set and whenever the type is ".*". Otherwise
     * it holds the comma-split parts, untrimmed.
     */
    private static volatile String[] cookieContentTypeArray = null;

    //AutoInjection deep check Location
    private static String AUTOINJECTION_DEEP_CHECK_PROPERTY = "introscope.agent.browseragent.autoInjection.deep.check";
    private static boolean autoInjectionDeepCheck = false;
    /**
     * Once true, enableAutoInjectionDeepCheckEnabledProperty stops warning for the rest of the
     * process.
     */
    private static volatile boolean enableAutoInjectionDeepCheckLogWarned = false;

    //  property name deprecation ----------------------------------------------------


    /**
     * The old property name for responseCookieEnabled
     */
    private static final String oldResponseCookieEnabled = "introscope.agent.browseragent.responseCookieEnabled";


    /**
     * The old property name for response Decoration Cookie Expiration Time
     */
    private static final String oldResponseCookieExpirationTime = "introscope.agent.browseragent.responseCookie.expirationTime";


    /**
     * The old property name for responseDecorationIncludeURLsRegex
     */
    private static final String oldResponseCookieIncludeURLsRegex = "introscope.agent.browseragent.responseCookie.includeURLsRegex";

    /**
     * The old property name for apm Data Response Decoration Enabled
     */
    private static final String oldCookieAPMDataEnabledName = "introscope.agent.browseragent.responseCookie.apmData.enabled";

    public static boolean isReInitialize() {
        return reInitialize;
    }

    public static void setReInitialize(boolean value) {
        reInitialize = value;
    }

    /**
     * Avoid direct construction
     */

    private BTThreadLocalAdministrator() {
        // Without an agent there is nothing to configure. Construction stops with fAgent null, and
        // no properties or listeners are registered.
        try {
            fAgent = AgentShim.getAgent();
        } catch (AgentNotAvailableException e) {
            return;
        }

        // for the old-mode config, return immediately before processing configuration properties into object instances.
        boolean isUsingOldConfig = fAgent.IAgent_getComponentTracer().isAgentOldMode();
        if (!isUsingOldConfig)
            initializeBAProperties();
    }

    /**
     * Initialization-on-demand holder idiom.
     */
    private static final class BTThreadLocalAdministratorInstance {
        /**
         * The JVM loads this holder class on the first getInstance call. The constructor, and with
         * it all property registration, therefore runs once, lazily, under class-initialization
         * locking.
         */
        public static final BTThreadLocalAdministrator kInstance = new BTThreadLocalAdministrator();
    } // BTThreadLocalAdmninistratorInstance

    public static BTThreadLocalAdministrator getInstance() {
        return BTThreadLocalAdministratorInstance.kInstance;
    } // getInstance

    /**
     * Each thread gets its own HashMap the first time it touches stackData. Values inserted on one
     * thread are never seen by another.
     */
    private ThreadLocal stackData = new ThreadLocal() {
        public Object initialValue() {
            return new HashMap();
        }

    };
    /**
     * get an object from this Thread Local
     *
     * @param key
     * @return Object
     */
    public Object get(String key) {
        // insert refuses null values, so a null result here can only mean the key is absent for
        // the current thread.
        Map dataInstance = (HashMap) stackData.get();
        return dataInstance.get(key);
    }

    /**
     * get a string from this Thread Local
     *
     * @return String
     */
    public String getString(String key) {
        Object value = get(key);
        // Non-string values come back as null rather than converted. A stored Integer 5 yields
        // null, not "5".
        return (value instanceof String)? (String) value : null;
    }
    /**
     * put an object to this Thread Local
     *
     * @param key
     * @param value
     */
    public void insert(String key, Object value) {
        // A null key or value is dropped without notice, which keeps the per-thread map free of
        // nulls.
        if ((key == null) || (value == null)) return;

        Map dataInstance = (HashMap) stackData.get();
        dataInstance.put(key, value);
    }

    /**
     * remove an object from this Thread Local
     *
     * @param key
     */
    public void remove(String key) {
        if (key == null) return;

        Map dataInstance = (HashMap) stackData.get();
        dataInstance.remove(key);
    }

    /**
     * clear all data stored in this Thread Local
     */
    public void flush() {
        // Empties only the current thread's map and keeps the map itself, so later calls on this
        // thread reuse it.
        Map dataInstance = (HashMap) stackData.get();
        dataInstance.clear(); // clear the whole Map
    }

    public boolean isSustainabilityMetricEnabled () {
        return sustainabilityMetricsOn;
    }
    public String[] getExcludeResponseContentPatterns() {

        // Once a non-empty split is cached, it is returned on every later call. The source string
        // is read from the properties only during initialization.
        if (excludeResponseContentPatternsList != null && excludeResponseContentPatternsList.length > 0)
            return excludeResponseContentPatternsList;

        if (excludeResponseContentPatterns == null)
            return null;
        // Splits on commas without trimming, so "a, b" gives "a" and " b". An absent property
        // yields null on every call.
        excludeResponseContentPatternsList = excludeResponseContentPatterns.split(String.valueOf(kBrowserAgentCommaChar));
        return excludeResponseContentPatternsList;
    }

    public int getThrottleLimit(){
        return throttleResponseLimit;
    }

    public int getSearchingMethodHierarchyMaxDepth(){
        return searchingMethodHierarchyMaxDepth;
    }

    public long getMaxResponseContentLengthForSearching(){
        return snippetMaxSearchingLength;
    }

    public boolean shouldCheckForHeadFilterPresence(){
        return headFilterPresenceCheckEnabled;
    }

    public void setHeadFilterPresenceCheckEnabled(boolean status){
        headFilterPresenceCheckEnabled = status;
    }

    public boolean shouldCheckForTailFilterPresence(){
        return tailFilterPresenceCheckEnabled;
    }

    public void setTailFilterPresenceCheckEnabled(boolean status){
       tailFilterPresenceCheckEnabled = status;
    }

    public void increaseMaxSearchCountAndRecordUrl(String url){
        // The counter and the set are updated separately. Two calls with "/x" leave the count at 2
        // and the set with one entry.
        maxSearchCounter++;
        maxSearchReachedUrls.add(url);
    }

    public void resetMaxSearchCountAndUrl(){
        // Clears both the counter and the URL set, so the two start again from the same point.
        maxSearchCounter = 0;
        maxSearchReachedUrls.clear();
    }

    public int getMaxSearchCount(){
        return maxSearchCounter;
    }

    public String getMaxSearchUrls (){
        // Returns the set's toString form, for example "[/a, /b]", with no defined order.
        return maxSearchReachedUrls.toString();
    }

    public boolean isEncodingSupport() {
        return encodingEnabled;
    }

    public int getAutoskipInstrumentClassDepth() {
        return autoskipInstrumentClassDepth;
    }

    /**
     * send errors to log
     * @param message
     */
    private static void logErrorMessages(String message) {
        // Errors are always sent. The other helpers first check whether their level is enabled for
        // this module.
        fAgent.IAgent_getModuleFeedback().error(kModule, message);
    }

    /**
     * send info to log
     * @param message
     */
    private static void logInfoMessages(String message) {
        // The level check keeps messages at a disabled level from reaching the feedback sink. The
        // same pattern is repeated for warn, debug and trace.
        if (fAgent.IAgent_getModuleFeedback().isInfoEnabled(kModule)) {
            fAgent.IAgent_getModuleFeedback().info(kModule, message);
        }
    }

    /**
     * send warn to log
     * @param message
     */
    private static void logWarnMessages(String message) {
        if (fAgent.IAgent_getModuleFeedback().isWarningEnabled(kModule)) {
            fAgent.IAgent_getModuleFeedback().warn(kModule, message);
        }
    }

    /**
     * send debug to log
     * @param message
     */
    private static void logDebugMessages(String message) {
        if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            fAgent.IAgent_getModuleFeedback().debug(kModule, message);
        }
    }

    /**
     * send trace to log
     * @param message
     */
    private static void logTraceMessages(String message) {
        if (fAgent.IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
            fAgent.IAgent_getModuleFeedback().trace(kModule, message);
        }
    }

    /**
     * a property to enable auto injection
     */
    final class AuotInjectionEnabledProperty extends BooleanConfigurationProperty {

        /**
         * Construct the property
         *
         * @param agent
         *            The IAgent
         */
        private AuotInjectionEnabledProperty(IAgent agent) {
            // Registers the auto-injection switch with a default of false. This is an inner,
            // non-static class because its set calls the enclosing instance's snippet methods.
            super("introscope.agent.browseragent.autoInjectionEnabled", Boolean.FALSE, "Enables/Disables Auto Snippet Injection for Browser Agent", true, false, agent
                    .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
         */
        public void set(Object newValue) {
            // Any change, on or off, flags reinitialization before the new value is stored.
            reInitialize = true;
            autoInjectionEnabled = ((Boolean) newValue).booleanValue();

            if (autoInjectionEnabled){

                if (sustainabilityMetricsOn) {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjectionEnabled")
                                .IIntegerCounterDataAccumulator_setValue(1);
                }
                // Turning the switch on only installs the snippet listener. The lists stay empty
                // until that listener sees properties that differ from the last recorded map.
                initializeSnippetProperties();
                logDebugMessages("Auto Snippet Injection is enabled");
            }else{
                if (sustainabilityMetricsOn) {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjectionEnabled")
                                .IIntegerCounterDataAccumulator_setValue(0);
                }
                // Turning the switch off drops the listener and resets the map and lists. A later
                // enable therefore starts from an empty map and rebuilds everything.
                removeSnippetProperties();
                logDebugMessages("Auto Snippet Injection is disabled");
            }
        }

    }

    /**
     * a property to enable run time sustainability metrics
     */
    final class SustainabilityMetricsProperty extends BooleanConfigurationProperty {

        /**
         * Construct the property
         *
         * @param agent
         *            The IAgent
         */
        private SustainabilityMetricsProperty(IAgent agent) {
            // The default here is false while the backing field starts as true. The field stays
            // true until this property's set runs.
            super("introscope.agent.browseragent.sustainabilityMetrics.enabled", Boolean.FALSE, "Enables/Disables Sustainability Metrics for Browser Agent", true, false, agent
                    .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
         */
        public void set(Object newValue) {
            // The field is written first, so startReportingSustainabilityMetrics and every later
            // setter see the new state.
            sustainabilityMetricsOn = ((Boolean) newValue).booleanValue();
            reInitialize = true;

            // new value is true, start reporting
            if (sustainabilityMetricsOn){
                // Publishes the current value of each tracked setting before marking the switch
                // itself with 1.
                startReportingSustainabilityMetrics();
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.sustainabilityMetrics.enabled").IIntegerCounterDataAccumulator_setValue(1);
                logDebugMessages("Sustainability Metrics is enabled");
            }else{ // new value false, de register
                // After the removals, the switch metric is written again, with 0.
                stopReportSustainabilityMetrics();
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.sustainabilityMetrics.enabled").IIntegerCounterDataAccumulator_setValue(0);
                logDebugMessages("Sustainability Metrics is disabled");
            }
        }

    }


    /**
     * a property to control headfilter presence check
     */
	static final class HeadFilterPresenceCheckProperty extends BooleanConfigurationProperty {

	    /**
	     * Construct the property
	     *
	     * @param agent
	     *            The IAgent
	     */
	    private HeadFilterPresenceCheckProperty(IAgent agent) {
	        // Both presence checks default to true. Their setters only store and log, with no
	        // metric and no reinitialization flag.
	        super("introscope.agent.browseragent.checkHeadFilterPresence.enabled", Boolean.TRUE, "Enables/Disables head filter presence check for Browser Agent", true, false, agent
	                .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
	    }

	    /**
	     * {@inheritDoc}
	     *
	     * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
	     */
	    public void set(Object newValue) {
	        headFilterPresenceCheckEnabled = ((Boolean) newValue).booleanValue();
	        if (headFilterPresenceCheckEnabled){
	            logDebugMessages("Head filter presence check is enabled");
	        }else{
               logDebugMessages("Head filter presence check is disabled");
	        }
	    }

	}

	/**
     * a property to control tail filter presence check
     */
    static final class TailFilterPresenceCheckProperty extends BooleanConfigurationProperty {

        /**
         * Construct the property
         *
         * @param agent
         *            The IAgent
         */
        private TailFilterPresenceCheckProperty(IAgent agent) {
            super("introscope.agent.browseragent.checkTailFilterPresence.enabled", Boolean.TRUE, "Enables/Disables tail filter presence check for Browser Agent", true, false, agent
                    .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
         */
        public void set(Object newValue) {
            tailFilterPresenceCheckEnabled = ((Boolean) newValue).booleanValue();
            if (tailFilterPresenceCheckEnabled){
                logDebugMessages("Tail filter presence check is enabled");
            }else{
                logDebugMessages("Tail filter Presence check is disabled");
            }
        }

    }


    /**
     * a property to set max response content length for searching
     */
    static final class MaxResponseContentLengthForSearchingProperty extends PositiveLongConfigurationProperty {

        /**
         * Construct the property
         *
         * @param agent
         *            The IAgent
         */
        private MaxResponseContentLengthForSearchingProperty(IAgent agent) {
            // Default 32768. set stores the value first and only afterwards checks its sign.
            super("introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength", Long.valueOf(32768L) , agent
                    .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
         */
        public void set(Object newValue) {
        	// A negative value such as -1 is replaced by 32768 and logged at debug level. A value
        	// of 0 is kept.
        	snippetMaxSearchingLength = ((Long)newValue).longValue();
        	if(snippetMaxSearchingLength >= 0){
                logDebugMessages(new StringBuffer().append("introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength")
                                                    .append(" is set to ").append(snippetMaxSearchingLength).toString());
            }else{
                logDebugMessages(new StringBuffer().append("introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength")
                                                    .append(" cannot be set to a negative value ").append(snippetMaxSearchingLength)
                                                    .append(", this property will be set to the default value ").append(32768L).toString());
                snippetMaxSearchingLength = 32768L;
            }

            if (sustainabilityMetricsOn) {
               // The metric carries the final value, after any fallback to the default.
               fAgent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength")
                                                        .ILongCounterDataAccumulator_setValue(snippetMaxSearchingLength);
            }
        }

    }


   /**
     * a property to set method hierarchy max depth for searching
     */
    static final class SearchingMethodHierarchyMaxDepthProperty extends PositiveIntegerConfigurationProperty {

        /**
         * Construct the property
         *
         * @param agent
         *            The IAgent
         */
        private SearchingMethodHierarchyMaxDepthProperty(IAgent agent) {
            super("introscope.agent.browseragent.searchingmethodhierarchy.max.depth", Integer.valueOf(3), agent
               .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * {@inheritDoc}
         *
         * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
         */
        public void set(Object newValue) {
        	// A negative depth such as -2 becomes 3, while 0 is kept as given.
        	searchingMethodHierarchyMaxDepth = ((Integer)newValue).intValue();
            if(searchingMethodHierarchyMaxDepth >= 0){
                logDebugMessages(new StringBuffer().append("introscope.agent.browseragent.searchingmethodhierarchy.max.depth")
                                                   .append(" is set to ").append(searchingMethodHierarchyMaxDepth).toString());
            }else{
                logDebugMessages(new StringBuffer().append("introscope.agent.browseragent.searchingmethodhierarchy.max.depth")
                                                   .append(" cannot be set to a negative value ").append(searchingMethodHierarchyMaxDepth)
                                                   .append(", this property will be set to the default value ").append(3).toString());
                searchingMethodHierarchyMaxDepth = 3;
            }
        }

    }

    /**
   * a property to limit the number of responses that can be injected with the snippet
   */
	static final class AutoInjectionSnippetThrottleResponseLimitProperty extends PositiveIntegerConfigurationProperty {

	    /**
	     * Construct the property
	     *
	     * @param agent
	     *            The IAgent
	     */
	    private AutoInjectionSnippetThrottleResponseLimitProperty(IAgent agent) {
	        super("introscope.agent.browseragent.autoInjection.throttleResponseLimit", Integer.valueOf(1000), agent
	                .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
	    }

	    /**
	     * {@inheritDoc}
	     *
	     * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
	     */
	    public void set(Object newValue) {
	        // reInitialize is set even when the value then falls back. A value of -10 becomes 1000
	        // with a debug message.
	        throttleResponseLimit = ((Integer)newValue).intValue();
	        reInitialize = true;
	        if(throttleResponseLimit >= 0){
               logDebugMessages(new StringBuffer().append("introscope.agent.browseragent.autoInjection.throttleResponseLimit")
                                                  .append(" is set to ").append(throttleResponseLimit).toString());
            }else{
               logDebugMessages(new StringBuffer().append("introscope.agent.browseragent.autoInjection.throttleResponseLimit")
                                                  .append(" cannot be set to a negative value ").append(throttleResponseLimit)
                                                  .append(", this property will be set to the default value ").append(1000).toString());
               throttleResponseLimit = 1000;
            }

	        if (sustainabilityMetricsOn) {
               // The metric receives the final limit, after any fallback to 1000.
               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.throttleResponseLimit")
                                                        .IIntegerCounterDataAccumulator_setValue(throttleResponseLimit);
            }
	    }

	}

	      /**
	   * a property to enable content encoding support
	   */
		static final class EncodingSupportEnabledProperty extends BooleanConfigurationProperty {

		    /**
		     * Construct the property
		     *
		     * @param agent
		     *            The IAgent
		     */
		    private EncodingSupportEnabledProperty(IAgent agent) {
		        super("introscope.agent.browseragent.contentencoding.enabled", Boolean.FALSE, "Enables/Disables encoding support property for browser agent", true, false, agent
		                .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		    }

		    /**
		     * {@inheritDoc}
		     *
		     * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
		     */
		    public void set(Object newValue) {
		        // Only stores the flag, logs it and reports a metric. It does not flag
		        // reinitialization.
		        encodingEnabled = ((Boolean) newValue).booleanValue();
		        if (encodingEnabled){
		        	logDebugMessages("Content encoding support is enabled");
		        	if (sustainabilityMetricsOn) {
		               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled")
		                                                        .IIntegerCounterDataAccumulator_setValue(1);
		            }
		        }else{
		        	logDebugMessages("Content encoding support is disabled");
		        	if (sustainabilityMetricsOn) {
			               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled")
			                                                        .IIntegerCounterDataAccumulator_setValue(0);
			        }
		        }

		    }

		}

    /**
     * a property to control the instrumentclass depth
     */
    static final class AutoskipInstrumentclassDepthProperty extends PositiveIntegerConfigurationProperty {

        /**
         * Construct the property.
         *
         * @param agent
         *            The IAgent
         */
        private AutoskipInstrumentclassDepthProperty(IAgent agent) {
            super("introscope.agent.browseragent.instrumentclass.autoskip.depth", Integer.valueOf(1), agent
                    .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * {@inheritDoc}
         */
        public void set(Object newValue) {
            // There is no range check here. Any Integer passed in is stored and logged as is.
            autoskipInstrumentClassDepth = ((Integer) newValue).intValue();
            logDebugMessages ( new StringBuffer().append("introscope.agent.browseragent.instrumentclass.autoskip.depth")
                                                 .append(" is set to ").append(autoskipInstrumentClassDepth).toString());
        }

    }

    private void initializeBAProperties(){


      // Read once at initialization. No listener here picks up later changes to this property.
      excludeResponseContentPatterns = fAgent.IAgent_getIndexedProperties().
              getProperty("introscope.agent.browseragent.autoInjection.excludeResponseContentPatterns", null);

      // The browser list and the jar location are resolved before any property is added.
      // jarLocation is therefore already set if adding the auto-injection property leads to
      // snippet files being read.
      setBrowserSupportList();

      setBAExtJarLocation();

      // All twelve properties go through the same configuration manager. The response-decoration
      // listener is installed after them, by setResponseDecorationProperties.
      fAgent.IAgent_getConfigurationManager().add(new AuotInjectionEnabledProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new AutoInjectionSnippetThrottleResponseLimitProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new HeadFilterPresenceCheckProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new TailFilterPresenceCheckProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new MaxResponseContentLengthForSearchingProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new SearchingMethodHierarchyMaxDepthProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new EncodingSupportEnabledProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new AutoskipInstrumentclassDepthProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new SustainabilityMetricsProperty(fAgent),true);
      fAgent.IAgent_getConfigurationManager().add(new CorguidEnabledProperty(fAgent),true);
      fAgent.IAgent_getConfigurationManager().add(new CookieContentTypeProperty(fAgent), true);
      fAgent.IAgent_getConfigurationManager().add(new AutoInjectionDeepCheckProperty(fAgent), true);

      setResponseDecorationProperties();
    }

  /**
   *  This property listener override the interface to set the response cookie properties
   */
  private void setResponseDecorationProperties() {
    // initialize response cookie properties
    responseDecorationConfigListener = new IConfigurationListener()
    {
      /**
       * {@inheritDoc}
       *
       * @see com.dorratra.util.IConfigurationListener#onChange(IndexedProperties)
       */
      public void onChange(IndexedProperties props)
      {
        // The four checks run in a fixed order: enabled, APM data, expiry, then regex. Each reads
        // the new property name and falls back to the deprecated one only when the new one is
        // absent.
        checkResponseDecorationEnabled(props);
        checkAPMDataResponseDecorationEnabled(props);
        checkResponseDecorationCookieExpireTime(props);
        checkResponseDecorationIncludeURLRegex(props);
      }

      /**
       * Gets the responseDecorationIncludeURLsRegex property and
       * finds if the property is already there and processed and if not get the new property values.
       */
      private void checkResponseDecorationIncludeURLRegex(IndexedProperties props)
      {
        boolean changedFromOldProperty = false;
        String newValue = null;
        // responseDecorationIncludeURLsRegex property
        if (props.getProperty("introscope.agent.browseragent.response.decoration.includeURLsRegex") != null)
        {
          // The new name wins. When both names are present, the deprecated one is ignored and
          // changedFromOldProperty stays false.
          newValue = props.getTrimmedProperty("introscope.agent.browseragent.response.decoration.includeURLsRegex");
          // support old property
        }
        else if (props.getProperty(oldResponseCookieIncludeURLsRegex) != null)
        {
          newValue = props.getTrimmedProperty(oldResponseCookieIncludeURLsRegex);
          changedFromOldProperty = true;
        }

        // for any new value
        if (newValue != null && !newValue.equals(responseDecorationIncludeURLsRegex))
        {
          // Only a present value that differs from the last applied regex reaches here, so
          // repeated events with the same regex do nothing.
          responseDecorationIncludeURLsRegex = newValue;
          StringBuilder sbuf = new StringBuilder();
          Formatter fmt = new Formatter(sbuf);
          String propertyLogFormat = "The %3$s property is set to %2$s.";
          // An empty or whitespace-only value clears both the regex and its pattern instead of
          // compiling.
          if (responseDecorationIncludeURLsRegex.trim().length() > 0)
          {
            // getRegexPattern returns null on a syntax error, which selects the "not in the
            // correct format" messages below.
            responseDecorationIncludeURLsRegexPattern = getRegexPattern(responseDecorationIncludeURLsRegex);
            if(changedFromOldProperty)
            {
              propertyLogFormat = "The deprecated %1$s property is set to %2$s and is being processed as %3$s = %2$s.";
            }

            if(responseDecorationIncludeURLsRegexPattern == null)
            {
              responseDecorationIncludeURLsRegexPattern = null;
              if(changedFromOldProperty)
              {
                propertyLogFormat = "The deprecated %1$s property is not in the correct format. Please follow the user documentation and use %3$s property.";
              }
              else
              {
                propertyLogFormat = "The %3$s property is not in the correct format. Please follow the user documentation.";
              }
            }
          }
          else
          {
            responseDecorationIncludeURLsRegex = null;
            responseDecorationIncludeURLsRegexPattern = null;
            if(changedFromOldProperty)
            {
              propertyLogFormat = "The deprecated %1$s property is set to empty and is being processed as %3$s";
            }
            else
            {
              propertyLogFormat = "The %3$s property is set to empty.";
            }
          }

          // The format arguments are the deprecated name as %1$s, the current regex as %2$s (null
          // after clearing) and the new name as %3$s. Each format uses only the ones it needs.
          fmt.format(propertyLogFormat, oldResponseCookieIncludeURLsRegex, responseDecorationIncludeURLsRegex, "introscope.agent.browseragent.response.decoration.includeURLsRegex");

          logInfoMessages(sbuf.toString());
          if (sustainabilityMetricsOn)
          {
            // A cleared regex is published as an empty string rather than null.
            fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.includeURLsRegex")
                .IStringEveryEventDataAccumulator_addString(responseDecorationIncludeURLsRegex == null ? ""
                    : responseDecorationIncludeURLsRegex);
          }
        }
      }

      /**
       * Gets the responseCookieExpirationTime property and
       * finds if the property is already there and processed and if not get the new property values.
       */

      private void checkResponseDecorationCookieExpireTime(IndexedProperties props)
      {
        boolean changedFromOldProperty = false;
        boolean contained = false;
        // -1 is only a placeholder. contained records whether either name was present, so a
        // missing property causes no change.
        int newExpireTime = -1;

        // responseCookieExpirationTime property
        if (props.getProperty("introscope.agent.browseragent.response.decoration.cookie.expirationTime") != null)
        {
          newExpireTime = props.getIntProperty("introscope.agent.browseragent.response.decoration.cookie.expirationTime");
          contained = true;
          // support old property
        }
        else if (props.getProperty(oldResponseCookieExpirationTime) != null)
        {
          newExpireTime = props.getIntProperty(oldResponseCookieExpirationTime);
          changedFromOldProperty = true;
          contained = true;
        }

        // for any new value
        if (contained && newExpireTime != responseCookieExpirationTime)
        {
          // Reached only when the value differs from the current one. With the current value at 3,
          // a new value of 10 sets 10, while 0 or -4 leave 3 and log the default message.
          StringBuffer sbuf = new StringBuffer();
          Formatter fmt = new Formatter(sbuf);
          String propertyLogFormat = "The %3$s property is set to %2$d.";
          // we don't allow negative value for cookieExpirationTime
          if (newExpireTime > 0)
          {
            responseCookieExpirationTime = newExpireTime;
            if(changedFromOldProperty)
            {
              propertyLogFormat = "The deprecated %1$s property is set to %2$d and is being processed as %3$s = %2$d.";
            }
          }
          else
          {
            responseCookieExpirationTime = 3; /* default is 3 */
            if(changedFromOldProperty)
            {
              propertyLogFormat = "The deprecated %1$s property cannot be set to a negative value, this property will be set to the default value. Please follow the user documentation and use %3$s property.";
            }
            else
            {
              propertyLogFormat = "The %3$s property cannot be set to a negative value, this property will be set to the default value. Please follow the user documentation.";
            }
          }

          // %2$d receives the final expiry time, after any fallback to 3.
          fmt.format(propertyLogFormat, oldResponseCookieExpirationTime, responseCookieExpirationTime, "introscope.agent.browseragent.response.decoration.cookie.expirationTime");

          logInfoMessages(sbuf.toString());

          if (sustainabilityMetricsOn)
          {
            fAgent.IAgent_getDataAccumulatorFactory()
                .safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.cookie.expirationTime")
                .IIntegerCounterDataAccumulator_setValue(responseCookieExpirationTime);
          }
        }
      }

      /**
       * Gets the apmDataResponseDecorationEnabled property and
       * finds if the property is already there and processed and if not get the new property values.
       */
      private void checkAPMDataResponseDecorationEnabled(IndexedProperties props)
      {
        boolean changedFromOldProperty = false;
        // cookie APM Data Enabled property
        String newAPMDataResponseDecorationEnabled = null;

        if (props.getProperty("introscope.agent.browseragent.response.decoration.apmData.enabled") != null)
        {
          // The new name wins over the deprecated oldCookieAPMDataEnabledName when both are
          // present.
          newAPMDataResponseDecorationEnabled = props.getTrimmedProperty("introscope.agent.browseragent.response.decoration.apmData.enabled");
          // support old property
        }
        else if (props.getProperty(oldCookieAPMDataEnabledName) != null)
        {
          newAPMDataResponseDecorationEnabled = props.getTrimmedProperty(oldCookieAPMDataEnabledName);
          changedFromOldProperty = true;
        }

        // for any new value
        if (newAPMDataResponseDecorationEnabled != null
            && !newAPMDataResponseDecorationEnabled.equalsIgnoreCase(String.valueOf(apmDataResponseDecorationEnabled))
            && (newAPMDataResponseDecorationEnabled.equalsIgnoreCase("true") || (newAPMDataResponseDecorationEnabled
                .equalsIgnoreCase("false"))))
        {
          // Only "true" or "false" (any case) that differs from the current value gets here.
          // "TRUE" while already enabled, or "yes", is ignored.
          apmDataResponseDecorationEnabled = Boolean.valueOf(newAPMDataResponseDecorationEnabled);
          if (apmDataResponseDecorationEnabled)
          {

            if (sustainabilityMetricsOn)
            {
              fAgent.IAgent_getDataAccumulatorFactory()
                  .safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.apmData.enabled")
                  .IIntegerCounterDataAccumulator_setValue(1);
            }
            logInfoMessages("APM Data Response Decoration is enabled");

          }
          else
          {
            if (sustainabilityMetricsOn)
            {
              fAgent.IAgent_getDataAccumulatorFactory()
                  .safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.apmData.enabled")
                  .IIntegerCounterDataAccumulator_setValue(0);
            }
            logInfoMessages("APM Data Response Decoration is disabled");

          }

          // The deprecated-name notice is logged after the enabled or disabled message, and only
          // when the old name supplied the value.
          if (changedFromOldProperty)
          {
            StringBuffer sbuf = new StringBuffer();
            Formatter fmt = new Formatter(sbuf);
            String propertyLogFormat = "The deprecated %1$s property is set to %2$b and is being processed as %3$s = %2$b.";
            fmt.format(propertyLogFormat, oldCookieAPMDataEnabledName, apmDataResponseDecorationEnabled, "introscope.agent.browseragent.response.decoration.apmData.enabled");
            logInfoMessages(sbuf.toString());
          }
        }
      }

      /**
       * Gets the resposneCookieEnabled property and
       * finds if the resposnedecoration is already enabled or not.
       */
      private void checkResponseDecorationEnabled(IndexedProperties props)
      {
        boolean changedFromOldProperty = false;
        String newResponseDecorationEnabled = null;

        // cookie Enabled property
        if (props.getProperty("introscope.agent.browseragent.response.decoration.enabled") != null)
        {
          newResponseDecorationEnabled = props.getTrimmedProperty("introscope.agent.browseragent.response.decoration.enabled");
          // support old property
        }
        else if (props.getProperty(oldResponseCookieEnabled) != null)
        {
          newResponseDecorationEnabled = props.getTrimmedProperty(oldResponseCookieEnabled);
          changedFromOldProperty = true;
        }

        // for any new value
        if (newResponseDecorationEnabled != null
            && !newResponseDecorationEnabled.equalsIgnoreCase(String.valueOf(responseDecorationEnabled))
            && (newResponseDecorationEnabled.equalsIgnoreCase("true") || (newResponseDecorationEnabled
                .equalsIgnoreCase("false"))))
        {
          // Unlike the APM data switch, a change to response decoration flags reinitialization.
          reInitialize = true;
          responseDecorationEnabled = Boolean.valueOf(newResponseDecorationEnabled);
          if (responseDecorationEnabled)
          {

            if (sustainabilityMetricsOn)
            {
              fAgent.IAgent_getDataAccumulatorFactory()
                  .safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.enabled")
                  .IIntegerCounterDataAccumulator_setValue(1);
            }
            logInfoMessages("Response Decoration is enabled");

          }
          else
          {
            if (sustainabilityMetricsOn)
            {
              fAgent.IAgent_getDataAccumulatorFactory()
                  .safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.enabled")
                  .IIntegerCounterDataAccumulator_setValue(0);
            }
            logInfoMessages("Response Decoration is disabled");

          }

          if (changedFromOldProperty)
          {
            StringBuffer sbuf = new StringBuffer();
            Formatter fmt = new Formatter(sbuf);
            String propertyLogFormat = "The deprecated %1$s property is set to %2$b and is being processed as %3$s = %2$b.";
            fmt.format(propertyLogFormat, oldResponseCookieEnabled, responseDecorationEnabled, "introscope.agent.browseragent.response.decoration.enabled");
            logInfoMessages(sbuf.toString());
          }
        }
      }

    };

    // Registered once. setResponseDecorationProperties is called only from initializeBAProperties,
    // which runs only in the constructor.
    fAgent.addConfigurationListener(responseDecorationConfigListener);
  }

   /**
    * sets the browser support list
    */
   private void setBrowserSupportList(){
       // Read through the configuration manager once at initialization, not on later change
       // events.
       String browsers = fAgent.IAgent_getConfigurationManager().getProperty(BROWSER_LIST_PROPERTY);
       if(browsers == null){
          // set default browser list if property does not exist
           browserSupportList.add("Unsupported|opera");
           browserSupportList.add("Unsupported|opr");
           browserSupportList.add("Edge|edge|edge/|12");
           browserSupportList.add("IE|msie|msie |9"); // match msie 9
           browserSupportList.add("IE|trident|rv:|9");
           browserSupportList.add("Chrome|chrome|chrome/|30");
           browserSupportList.add("Chrome|crios|crios/|30");
           browserSupportList.add("Chrome|crmo|crmo/|30");
           browserSupportList.add("Firefox|firefox|firefox/|30");
           browserSupportList.add("Firefox|iceweasel|iceweasel/|30");
           browserSupportList.add("Safari|safari|version/|9");
           // Returning here means the defaults and a custom list are never mixed.
           return;
       }
       // A custom list replaces the defaults completely. Items are trimmed, "a,,b" adds an empty
       // string between them, and trailing commas add nothing because split drops trailing empty
       // strings.
       String[] items = browsers.split(",");
       for (String item : items)
          browserSupportList.add(item.trim());
   }

   public List getBrowserSupportList(){
       // Returns the list itself rather than a copy.
       return browserSupportList;
   }

   /**
    * Remove all browser agent sustainability metrics from the metric tree
    */
   public void stopReportSustainabilityMetrics() {
     // All removals share one try, so the first one that throws skips the rest of the list. Both
     // exception types are logged at trace level only.
     try {

         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjectionEnabled");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.enabled");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.includeURLsRegex");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.appID");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.throttleResponseLimit");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.cookie.expirationTime");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.responseCount");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.snippet.maxSearchingReached.count");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.unsupportedBrowsers.count");
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":" + COOKIE_CONTENTTYPE_PROPERTY);
         fAgent.IAgent_getDataAccumulatorFactory().removeMetric(kSustainabilityBaseMetricName + ":" + AUTOINJECTION_DEEP_CHECK_PROPERTY);
     } catch (BadlyFormedNameException e) {
         logTraceMessages("BadlyFormedNameException:" + e.getMessage());
     } catch (MetricNotFoundException e) {
         logTraceMessages("MetricNotFoundException:" + e.getMessage());
     }
   }

   /**
    * sets sustainability metrics for browser agent
    */
   public void startReportingSustainabilityMetrics(){
       // Publishes each tracked setting's current value. SustainabilityMetricsProperty calls this
       // when the metrics are switched on.
       if(autoInjectionEnabled){
              fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjectionEnabled")
                                     .IIntegerCounterDataAccumulator_setValue(1);
       }else{
               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjectionEnabled")
                                      .IIntegerCounterDataAccumulator_setValue(0);
       }
       if(responseDecorationEnabled){
               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.enabled")
                                      .IIntegerCounterDataAccumulator_setValue(1);
       }else{
               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.enabled")
                                      .IIntegerCounterDataAccumulator_setValue(0);
       }
       // String metrics receive an empty string in place of null.
       fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.includeURLsRegex")
                                     .IStringEveryEventDataAccumulator_addString(responseDecorationIncludeURLsRegex == null ? "" : responseDecorationIncludeURLsRegex);

       fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.appID")
                                     .IStringEveryEventDataAccumulator_addString(appGroupKeys  == null ? "" : appGroupKeys);
       fAgent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength")
                                     .ILongCounterDataAccumulator_setValue(snippetMaxSearchingLength);
       fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.throttleResponseLimit")
                                     .IIntegerCounterDataAccumulator_setValue(throttleResponseLimit);
       fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.response.decoration.cookie.expirationTime")
                                     .IIntegerCounterDataAccumulator_setValue(responseCookieExpirationTime);
       if(encodingEnabled){
               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled")
                                      .IIntegerCounterDataAccumulator_setValue(1);
       }else{
               fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled")
                                      .IIntegerCounterDataAccumulator_setValue(0);
       }
       fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":" + COOKIE_CONTENTTYPE_PROPERTY)
                                                .IStringEveryEventDataAccumulator_addString(cookieContentType == null ? "" : cookieContentType);
       if(autoInjectionDeepCheck){
         fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":" + AUTOINJECTION_DEEP_CHECK_PROPERTY)
                                                 .IIntegerCounterDataAccumulator_setValue(1);
       }else{
         fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":" + AUTOINJECTION_DEEP_CHECK_PROPERTY)
                                                  .IIntegerCounterDataAccumulator_setValue(0);
       }
   }

   /**
    * given a string pattern, create the compiled Pattern instance
    * @param regex to be pattern-matched
    * @return Pattern the compiled Pattern instance
    */
   private Pattern getRegexPattern(String regex) {
       Pattern pattern = null;
       // A null regex gives null without a warning, and the debug line then prints "null" for the
       // pattern.
       if (regex != null) {
           try {
               // A syntax error is logged as a warning and yields null.
               pattern = Pattern.compile(regex);
           } catch (PatternSyntaxException e) {
              logWarnMessages("Regex pattern: " + regex + " is illegal.");
           }
       }

       logDebugMessages(new StringBuffer().append("getRegexPattern(String regex)::pattern: ").append(pattern).toString());
       return pattern;
   }

   /**
    * read snippet code from file to string
    * @return snippetCode
    */
   private static synchronized String getSnippetCode(String filePath) {

        // The method is synchronized on the class, so two snippet reads never run at the same
        // time. Every failure path logs an error and returns null.
        String snippetCode = null;

        try {
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // A relative path is resolved against the directory of jarLocation. With
                // jarLocation "/opt/agent/ext/ba.jar" and path "snippets/a.basnippet", the file
                // read is "/opt/agent/ext/snippets/a.basnippet". Without jarLocation the path
                // stays relative to the working directory.
                if (!file.isAbsolute()) {
                    if (jarLocation != null && jarLocation.length() > 0) {
                        // If jarLocation has no separator, lastIndexOf gives -1 and substring
                        // throws StringIndexOutOfBoundsException. The final catch then logs "could
                        // not be initialized" and returns null.
                        String jarPath = jarLocation.substring(0, jarLocation.lastIndexOf(File.separator));
                        file = new File(jarPath + File.separator + filePath);
                        filePath = file.getAbsolutePath();
                    } else {
                        logWarnMessages("Can not get the snippet file location because of the missing browser agent extension jar");
                    }
                }
                // File.length returns 0 for a missing file as well as an empty one. A missing file
                // is therefore reported here rather than through FileNotFoundException.
                if (file != null && file.length() > 0) {
                    if (file.canRead()) {
                        String ext = getExtension(file);
                        // The extension check ignores case, so "A.BASNIPPET" is accepted and
                        // "a.js" is rejected.
                        if (ext != null && ext.equalsIgnoreCase(SNIPPET_FILE_EXT_NAME)) {
                            BufferedReader input = new BufferedReader(new FileReader(file));
                            StringBuilder buf = new StringBuilder();
                            String line;
                            // readLine drops line terminators, so lines are rejoined with '\n' and
                            // the result trimmed. A file holding only whitespace counts as empty.
                            while ((line = input.readLine()) != null) {
                                buf.append(line);
                                buf.append('\n');
                            }
                            snippetCode = buf.toString().trim();
                            input.close();
                            if (snippetCode.length() < 1) {
                                logErrorMessages(filePath + ", the snippet file is empty.");
                                return null;
                            } else {
                                logInfoMessages("Found the snippet file in " + filePath);
                                // Placeholders take the host, port and protocol that
                                // findSnippetProperties committed just before initializeLists
                                // reads the files.
                                return getReplacedSnippetCode(snippetCode);
                            }
                        } else {
                            logErrorMessages(filePath + ", this snippet file does not have correct extension.");
                            return null;
                        }
                    } else {
                        logErrorMessages(filePath + ", this snippet file is not readable.");
                        return null;
                    }

                } else {
                    logErrorMessages(filePath + ", this snippet file is empty or not readable.");
                    return null;
                }
            } else {
                logErrorMessages("The snippet file path is empty.");
                return null;
            }
        } catch (FileNotFoundException fnf) {
            logErrorMessages(filePath + ", this snippet file is not found.");
            return null;
        } catch (IOException io) {
            logErrorMessages(filePath + ", this snippet file could not be initialized.");
            return null;
        } catch (SecurityException se) {
            logErrorMessages(filePath + ", security denied access.");
            return null;
        } catch (Exception e) {
            logErrorMessages(filePath + ", this snippet file could not be initialized.");
            return null;
        }

   }

   /**
    * replace host, port and ssl in snippet code
    * @return snippetCode
    */
   private static String getReplacedSnippetCode(String snippetCode) {

        if (String.valueOf(dxcServerSSLEnabled).equalsIgnoreCase("false")) {
            snippetCode = snippetCode.replace(dxcServerSSLEnabledPattern, "http");
        } else {
            snippetCode = snippetCode.replace(dxcServerSSLEnabledPattern, "https");
        }
        // String.replace swaps every literal occurrence, and the braces carry no special meaning.
        snippetCode = snippetCode.replace(dxcServerHostReplacementPattern, dxcServerHost);
        snippetCode = snippetCode.replace(dxcServerPortReplacementPattern, String.valueOf(dxcServerPort));

        return snippetCode;

   }

    /**
     * get the extension of a file.
     */
    private static String getExtension(File file) {

        if (file == null) {
            return null;
        }

        String name = file.getName();
        // Uses the text after the last dot. "a.tar.basnippet" gives "basnippet", "name." gives an
        // empty string, and a name with no dot gives null.
        int index = name.lastIndexOf('.');
        if (index == -1) {
            // there is no extension
            return null;
        } else {
            return name.substring(index + 1);
        }

    }

    /**
     * remove all snippet properties and listener and initialize its instance variables
     * called when auto injection is disabled
     */
    private void removeSnippetProperties(){
        // Unregisters the snippet listener so change events stop rebuilding the lists while
        // auto-injection is off.
        if (configListener != null)
        {
            fAgent.removeConfigurationListener(configListener);
            configListener = null;
        }
        appGroupKeys = null;
        snippetString = null;
        // New objects are assigned instead of clearing the old ones, so callers holding earlier
        // lists keep them unchanged. The empty map makes the next findSnippetProperties see a
        // difference.
        snippetPropertiesMap = new HashMap();
        initializeSnippetList = false;
        snippetLocationList = new ArrayList();
        snippetCodeList = new ArrayList();
        includeURLsRegexList = new ArrayList();
        compiledPatternList = new ArrayList();
        snippetCodeWithCorrelationList = new ArrayList();
    }
    /**
     * get snippet properties and listen property, initialize lists
     */
    private void initializeSnippetProperties()
    {

        // The listener is created only when none exists, so repeated enables do not register it
        // twice.
        if (configListener == null)
        {
            configListener = new IConfigurationListener()
            {
                /**
                 * {@inheritDoc}
                 *
                 * @see com.dorratra.util.IConfigurationListener#onChange(IndexedProperties)
                 */
                public void onChange(IndexedProperties props)
                {
                    // Events that arrive while auto-injection is off are ignored. The lists are
                    // rebuilt only when findSnippetProperties flagged a change, and the flag is
                    // then cleared.
                    if (autoInjectionEnabled) {
                        findSnippetProperties(props);
                    if (initializeSnippetList)
                            {
                        initializeLists();
                        initializeSnippetList = false;
                        }
                    }
                }

            };
            fAgent.addConfigurationListener(configListener);
        }
    }

    private boolean setDXCServerSSLEnabled(IndexedProperties props){

        // Boolean.valueOf is true only for "true" in any case. "TRUE" gives true, while "yes", an
        // empty value or a missing property give false.
        String isSSLEnabled = props.getTrimmedProperty("introscope.agent.browseragent.ssl.enable");
        if (isSSLEnabled != null && isSSLEnabled.length() > 0 && (Boolean.valueOf(isSSLEnabled).booleanValue() | !Boolean.valueOf(isSSLEnabled).booleanValue())) {
            return Boolean.valueOf(isSSLEnabled).booleanValue();
        } else {
            return false;
        }
    }

    private String setDXCServerHost(IndexedProperties props){
        // A missing or empty host falls back to "localhost".
        String host = props.getTrimmedProperty("introscope.agent.browseragent.dxchost");
        if (host != null && host.length() > 0) {
            return host;
        } else {
            return "localhost";
        }
    }

  /**
  * Gets port property.
  * If changed, printout the message. If not appropriate, set to the default value 80.
  * This is a port property opened for user to set, so we will set to default if it is not appropriate.
  *
  * @return dxcServerPort integer.
  */
    private int setDXCServerPort(IndexedProperties props){
      String port = props.getTrimmedProperty("introscope.agent.browseragent.dxcport");
      // Starts from the current port, which is returned unchanged when the property is null or
      // matches a value already seen.
      int portValue = dxcServerPort;

      // The value is parsed only when it differs from both the current port and the last raw value
      // seen. The memo is updated before parsing, so a bad value is warned about once.
      if (port != null && !String.valueOf(dxcServerPort).equals(port)&&!dxcServerPortInPreviousProfile.equals(port)){
        dxcServerPortInPreviousProfile = port;
        try{
           // A non-numeric value becomes 0, so it fails the range check below.
           portValue = Integer.parseInt(port);
         } catch(NumberFormatException e){
           portValue = 0;
         }
        // "8080" is accepted and logged. "0", "abc" and "70000" all become 80 with a warning.
        if (portValue > 0 && portValue <= MAX_PORT_NUMBER){
          StringBuilder sb = new StringBuilder();
          sb.append("introscope.agent.browseragent.dxcport").append(" is set to ").append(portValue);
          logInfoMessages(sb.toString());
        } else{
          portValue = 80;
          StringBuilder sb = new StringBuilder();
          sb.append("introscope.agent.browseragent.dxcport").append(" must be set between 0 and ").append(MAX_PORT_NUMBER)
                                              .append(". This property will be set to the default value ").append(80);
          logWarnMessages(sb.toString());
        }
      }
      // The result is returned, not stored. findSnippetProperties assigns dxcServerPort only when
      // its property map has changed.
      return portValue;
    }

    private void initializeLists(){

        // These locals shadow the static lists. They are built completely and published only at
        // the end, so no published list is ever seen half-filled.
        List snippetLocationList = new ArrayList();
        List snippetCodeList = new ArrayList();
        List includeURLsRegexList = new ArrayList();
        List compiledPatternList = new ArrayList();
        List snippetCodeWithCorrelationList = new ArrayList();

        // appGroupKeys is copied once, so the token list cannot change partway through the loop.
        String groupKeys = appGroupKeys;
        if (groupKeys != null && groupKeys.length() > 0) {
            // Splits and trims the same way as findSnippetProperties. The derived property names
            // therefore match the keys stored in snippetPropertiesMap.
            String[] strtok = groupKeys.split(",");
            for (int i=0; i < strtok.length; ++i){

            	// each group key can contain spaces before and after
                String key = strtok[i].trim();

                String prefixWithKey = appGroupPrefix + propSeparator + key;
                String appGroupSnippetLocationProp = prefixWithKey + propSeparator + snippetLocationSuffix;
                String appGroupIncludeURLsRegexProp = prefixWithKey + propSeparator + includeURLsRegexSuffix;

                String appGroupSnippetLocation = null;
                String appGroupIncludeURLsRegex = null;

                // The values come from snippetPropertiesMap, not from the live properties, so
                // findSnippetProperties must run first.
                final Object appGroupSnippetLocationfromProps = snippetPropertiesMap.get(appGroupSnippetLocationProp);
                if (appGroupSnippetLocationfromProps instanceof String) {
                    appGroupSnippetLocation = (String) appGroupSnippetLocationfromProps;
                }

                final Object appGroupIncludeURLsRegexfromProps = snippetPropertiesMap.get(appGroupIncludeURLsRegexProp);
                if (appGroupIncludeURLsRegexfromProps instanceof String) {
                    appGroupIncludeURLsRegex = (String) appGroupIncludeURLsRegexfromProps;
                }

                // The lists are built here from empty, so add at index i is the same as
                // an append. All five lists stay parallel, and entry i in each belongs to the i-th
                // comma-separated token of appGroupKeys. Tokens that failed the letter-and-digit
                // check, or that have no properties, still take a slot filled with nulls, so
                // indexes never shift. For "a, b" every list gets two entries, even if b has no
                // snippet.
                includeURLsRegexList.add(i, appGroupIncludeURLsRegex);
                snippetLocationList.add(i, appGroupSnippetLocation);

                // A missing regex leaves a null pattern in this slot, as does one that fails to
                // compile.
                if (appGroupIncludeURLsRegex == null) {
                    logWarnMessages("Value for the property " + appGroupIncludeURLsRegexProp + " is not provided or invalid");
                    compiledPatternList.add(i, null);
                } else {
                    try {
                        Pattern compiledPattern = Pattern.compile(appGroupIncludeURLsRegex);
                        compiledPatternList.add(i, compiledPattern);
                    } catch (PatternSyntaxException e) {
                        logErrorMessages("PatternSyntaxException is thrown for " + appGroupIncludeURLsRegexProp + ", check your syntax. Pattern will be ignored");
                        compiledPatternList.add(i, null);
                    }
                }

                // snippetString takes precedence over files. It is used as is, with no {host},
                // {port} or {protocol} substitution, and every group receives the same snippet.
                if (snippetString != null) {
                    snippetCodeList.add(i, snippetString);
                    snippetCodeWithCorrelationList.add(i, getSnippetCodeWithCorrelationReplacement(snippetString));
                } else if (appGroupSnippetLocation == null) {
                    logWarnMessages("Value for the property " + appGroupSnippetLocationProp + " is not provided or invalid");
                    snippetCodeList.add(i, null);
                    snippetCodeWithCorrelationList.add(i, null);
                } else {
                    // A file that cannot be read, or reads empty, leaves null in both code slots
                    // for this group.
                    String snippetCode = getSnippetCode(appGroupSnippetLocation);
                    if (snippetCode == null) {
                        logWarnMessages("Value for the property " + appGroupSnippetLocationProp + " is not provided or invalid");
                        snippetCodeList.add(i, null);
                        snippetCodeWithCorrelationList.add(i, null);
                    } else {
                        snippetCodeList.add(i, snippetCode);
                        snippetCodeWithCorrelationList.add(i, getSnippetCodeWithCorrelationReplacement(snippetCode));
                    }
                }

            }
        }

        // Each field is replaced by a single reference assignment, in this order, after all five
        // lists are complete.
        BTThreadLocalAdministrator.snippetLocationList = snippetLocationList;
        BTThreadLocalAdministrator.snippetCodeList = snippetCodeList;
        BTThreadLocalAdministrator.includeURLsRegexList = includeURLsRegexList;
        BTThreadLocalAdministrator.snippetCodeWithCorrelationList = snippetCodeWithCorrelationList;
        BTThreadLocalAdministrator.compiledPatternList = compiledPatternList;
    }

    /**
     * check if the given string contains only alphabet and number, return true otherwise return false.
     * @param key
     */
    private static boolean onlyContainsLetterAndNumber(String key) {

        // The pattern is compiled on each call. "app1" matches, and "app_1" fails and is logged as
        // a warning.
        Pattern p = Pattern.compile(APP_ID_KEY_PATTERN);
        if (p.matcher(key).matches()) {
            return true;
        }

        logWarnMessages(new StringBuilder().append(key).append(" is invalid for ")
                                           .append("introscope.agent.browseragent.autoInjection.appID")
                                           .append(", the value only allows numbers and letters").toString());
        return false;
    }

    /**
     * Set browser agent jar location property if it finds a browser agent extension jar.
     */
    private void setBAExtJarLocation() {

        //do not keep AgentPlugin reference, use the String instead
        IPlugin[] plugins = fAgent.IAgent_getExtensionAdministrator().getAgentPluginsByType("tracer");

        // The first tracer plugin whose name equals "BRTM Tracer", ignoring case, supplies the
        // location.
        for (IPlugin plugin : plugins) {
            if (extensionJarTracerName.equalsIgnoreCase(plugin.IPlugin_getName())) {
            	jarLocation = plugin.IPlugin_getOwningExtension().IExtension_getSource();
                break;
            }
        }

        if (jarLocation == null) {
            logInfoMessages("Can not find the browser agent extension jar.");
        } else {
            logInfoMessages("Found the browser agent extension jar in " + jarLocation);
        }

    }

    /**
     * Get the browser agent extension jar location
     * @return String the location of the browser agent extension jar
     */
    public String getBAExtJarLocation() {
        return jarLocation;
    }

    /**
     * Check if AutoInjection property is enabled which mean the configuration is valid for BA enabling.
     * @return boolean
     */
    public boolean isAutoInjectionEnabled() {
        return autoInjectionEnabled;
    }

    /**
     * Check if Response Decoration is enabled which mean the cookie configuration is valid for BA enabling.
     * @return boolean
     */
    public Boolean isResponseDecorationEnabled() {
        // The field is boxed to a Boolean on return.
        return responseDecorationEnabled;
    }

    /**
     * Check if Response Decoration APMData is enabled which mean the cookie APMData configuration is valid for BA enabling.
     * @return boolean
     */
    //True only if both ResponseDecoration and responseDecorationAPMDataEnabled are set to true
    public Boolean isResponseDecorationAPMDataEnabled() {
        return (apmDataResponseDecorationEnabled && responseDecorationEnabled);
    }

    /**
     * Get the snippetCode list
     * @return List snippetCodelist
     */
    public List getSnippetCodeList() {
        // Returns the published list itself. A rebuild replaces the reference, so a reader's list
        // stays consistent while it holds it.
        return snippetCodeList;
    }

    /**
     * Get the snippetCode list with correlation replacement
     * @return List snippetCodeWithCorrelationlist
     */
    public List getSnippetCodeWithCorrelationList() {
        return snippetCodeWithCorrelationList;
    }

    /**
     * Get the compiledPattern list
     * @return List compiledPattern list
     */
    public List getCompiledPatternList() {
        return compiledPatternList;
    }

    /**
     * Get the compiledPattern for response decoration includeURLsRegex property
     * @return Pattern
     */
    public Pattern getResponseDecorationIncludeURLsRegexPattern() {
        return responseDecorationIncludeURLsRegexPattern;
    }

    /**
     * Get the time that the property "introscope.agent.browseragent.response.decoration.cookie.expirationTime" is set to
     * @return int, the time that the response cookie expires
     */
    public static int getResponseCookieExpirationTime() {
      return responseCookieExpirationTime;
    }

    /**
     * Get the snippetCode with correlation replacement
     * @return String snippetCodeWithCorrelation
     */
    private static String getSnippetCodeWithCorrelationReplacement(String source) {
        if (source != null) {
            // replaceAll is case-sensitive and hits every "<script". '<script src="a.js">' becomes
            // '<script x-apm-ba-response-bt="<correlation>"  src="a.js">', with two spaces, and
            // the literal "<correlation>" text is left in place.
            source = source.replaceAll(SCRIPT_TAG_START, SNIPPET_CORRELATION_STRING);
        }
        return source;
    }

    /**
   *  a property to enable corguid for snippet
   */
  static final class CorguidEnabledProperty extends BooleanConfigurationProperty {
    /**
     * Construct the property.
     *
     * @param agent
     *            The IAgent
     */
    private CorguidEnabledProperty(IAgent agent) {
      // Defaults to false. Its set only stores the flag, with no metric and no log message.
      super(PROPERTYNAME_CORGUIDENABLED, Boolean.FALSE, "Enables/Disables sending corguid for Browser Agent", true, false, agent
          .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
     */
    public void set(Object newValue) {
      corguidEnabled = ((Boolean) newValue).booleanValue();

    }

  }

  /**
   * @return boolean to indicate whether corguid is enabled
   */
  public boolean isCorguidEnabled(){
    return corguidEnabled;
  }

  /**
   * Cookie content type property for response decoration
   *
   */
   final static class CookieContentTypeProperty extends ConfigurationProperty {
      /**
       * Construct the property
       * @param agent The IAgent
       */
      private CookieContentTypeProperty(IAgent agent) {
          // The default is whatever cookieContentType holds when the property is built,
          // "text/html" at initialization.
          super(COOKIE_CONTENTTYPE_PROPERTY, cookieContentType, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());

      }
      /**
       * {@inheritDoc}
       *
       * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
       */
      public void set(Object newValue){
      // The value is trimmed. ".*" clears the array, and anything else is split on commas, so
      // "text/html, application/json" gives "text/html" and " application/json".
      cookieContentType = ((String) newValue).trim();

          logDebugMessages (new StringBuffer().append(COOKIE_CONTENTTYPE_PROPERTY)
              .append(" is set to ").append(cookieContentType).toString());

      if(cookieContentType != null && ".*".equalsIgnoreCase(cookieContentType))
      {
        cookieContentTypeArray = null;
      }else{

        cookieContentTypeArray = cookieContentType.split(",");
      }
      if( sustainabilityMetricsOn){

        // A null type is published as an empty string.
        fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator( kSustainabilityBaseMetricName + ":" + COOKIE_CONTENTTYPE_PROPERTY)
        .IStringEveryEventDataAccumulator_addString(cookieContentType == null ? "" : cookieContentType);

      }

      }

    }

  public String[] getCookieContentTypeArray() {
    return cookieContentTypeArray;
  }

  /**
   * a property to running autoInjection location check
   */
  static final class AutoInjectionDeepCheckProperty extends BooleanConfigurationProperty {

      /**
       * Construct the property
       *
       * @param agent
       *            The IAgent
       */
      private AutoInjectionDeepCheckProperty(IAgent agent) {
          super(AUTOINJECTION_DEEP_CHECK_PROPERTY, Boolean.FALSE, "Enables/Disables Auto Snippet Injection Deep Location Check for Browser Agent", true, false, agent
                  .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
      }

      /**
       * {@inheritDoc}
       *
       * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
       */
      public void set(Object newValue) {
        // Only stores the flag, logs it and reports a metric. It does not flag reinitialization.
        autoInjectionDeepCheck = ((Boolean) newValue).booleanValue();

          if (autoInjectionDeepCheck){
            if (sustainabilityMetricsOn) {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":" + AUTOINJECTION_DEEP_CHECK_PROPERTY)
                            .IIntegerCounterDataAccumulator_setValue(1);
            }
            logInfoMessages("Auto Snippet Injection Deep Location Check is enabled");
          }else{
              if (sustainabilityMetricsOn) {
                  fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":" + AUTOINJECTION_DEEP_CHECK_PROPERTY)
                            .IIntegerCounterDataAccumulator_setValue(0);
              }
              logInfoMessages("Auto Snippet Injection Location Check is disabled");
          }
      }

  }

  /**
   * Check if AutoInjection Deep Check is enabled. If it is enabled, the deep logic will be used.
   * @return boolean
   */
  public boolean isAutoInjectionDeepCheckEnabled() {
      return autoInjectionDeepCheck;
  }

  /**
   * if ai deep check is not enabled, output a warning once
   */
  public void enableAutoInjectionDeepCheckEnabledProperty() {
      // Warns only while the deep check is off, and only once per process, because the flag is set
      // right after the warning.
      if(!enableAutoInjectionDeepCheckLogWarned && !autoInjectionDeepCheck){
          logWarnMessages( new StringBuffer().append("Please enable the ").append(AUTOINJECTION_DEEP_CHECK_PROPERTY)
              .append(" property if the auto snippet injection is not working.").toString());
          enableAutoInjectionDeepCheckLogWarned = true;
      }
  }

  /**
   * After finding all snippet properties, compare them with the previous map
   * If any change is detected, update all properties and set initializeSnippetList to true
   * @param props
   */
  private void findSnippetProperties(IndexedProperties props)
  {

      // A fresh map is built for each event, so keys of groups removed from appID disappear and
      // the comparison sees the difference.
      Map localPropertiesMap = new HashMap();

      String localDxcServerHost = setDXCServerHost(props);

      // setDXCServerPort also updates the raw-port memo, even when the map turns out unchanged.
      int localDxcServerPort = setDXCServerPort(props);

      boolean localDxcServerSSLEnabled = setDXCServerSSLEnabled(props);

      String localSnippetString = getSnippetStringProperty(props);

      String localAppGroupKeys = props.getTrimmedProperty("introscope.agent.browseragent.autoInjection.appID");
      // An empty appID is treated the same as an absent one.
      if (localAppGroupKeys != null && localAppGroupKeys.length() == 0) {
          localAppGroupKeys = null;
      }

      // The port and SSL values are boxed as Integer and Boolean, and HashMap.equals compares them
      // by value.
      localPropertiesMap.put("introscope.agent.browseragent.dxchost", localDxcServerHost );
      localPropertiesMap.put("introscope.agent.browseragent.dxcport", localDxcServerPort );
      localPropertiesMap.put("introscope.agent.browseragent.ssl.enable", localDxcServerSSLEnabled );
      localPropertiesMap.put("introscope.agent.browseragent.snippetString", localSnippetString );
      localPropertiesMap.put("introscope.agent.browseragent.autoInjection.appID", localAppGroupKeys );

      //appGroupKeys properties
      if (localAppGroupKeys == null)
      {
        logWarnMessages("introscope.agent.browseragent.autoInjection.appID is not provided");
      }
      else
      {
        // Every token gets entries. For "a, b" the map gains
        // "introscope.agent.browseragent.autoInjection.a.snippetLocation", "...a.includeURLsRegex"
        // and the same two keys for b.
        String[] strtok = localAppGroupKeys.split(",");
        for (int i = 0; i < strtok.length; ++i) {
          // each group key can contain spaces before and after
          String key = strtok[i].trim();

          String prefixWithKey = appGroupPrefix + propSeparator + key;
          String appGroupSnippetLocationProp = prefixWithKey + propSeparator + snippetLocationSuffix;
          String appGroupIncludeURLsRegexProp = prefixWithKey + propSeparator + includeURLsRegexSuffix;

          String appGroupSnippetLocation = null;
          String appGroupIncludeURLsRegex = null;
          // Only letter-and-digit keys are looked up. Invalid keys still get both map entries, set
          // to null.
          if (onlyContainsLetterAndNumber(key))
          {
          appGroupSnippetLocation = props.getTrimmedProperty(appGroupSnippetLocationProp);
          appGroupIncludeURLsRegex = props.getTrimmedProperty(appGroupIncludeURLsRegexProp);
          }
          // Empty values are stored as null, so an empty property and a missing one compare equal.
          if (appGroupSnippetLocation != null && appGroupSnippetLocation.length() == 0) {
              appGroupSnippetLocation = null;
          }
          if (appGroupIncludeURLsRegex != null && appGroupIncludeURLsRegex.length() == 0) {
              appGroupIncludeURLsRegex = null;
          }
          localPropertiesMap.put( appGroupSnippetLocationProp, appGroupSnippetLocation);
          localPropertiesMap.put( appGroupIncludeURLsRegexProp, appGroupIncludeURLsRegex);
        }
      }
      //compare whether the new properties is the same as preObj
      //if not the same, lists initialize flag needs to be true because one of the property is different,
      //the whole group of properties will be reinitialized.
      if (!snippetPropertiesMap.equals(localPropertiesMap))
      {
       // DXC reloc properties
       dxcServerHost = localDxcServerHost;
       // Values are committed together only when the map differs. The first event always differs,
       // because the stored map starts empty and the new one has at least five keys.
       dxcServerPort = localDxcServerPort;
       dxcServerSSLEnabled = localDxcServerSSLEnabled;
      //snippetString
       snippetString = localSnippetString;
       //appGroupKey property
       appGroupKeys = localAppGroupKeys;

        snippetPropertiesMap = localPropertiesMap;
         // The snippet listener consumes this flag right after this method returns, rebuilding the
         // lists and clearing it.
         initializeSnippetList = true;

      }

      // The appID metric is published on every event, whether or not anything changed.
      if (sustainabilityMetricsOn) {
          fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.autoInjection.appID")
                                                   .IStringEveryEventDataAccumulator_addString(appGroupKeys == null ? "" : appGroupKeys);
      }

  }

  /**
   * read snippetString property
   */
  private String getSnippetStringProperty(IndexedProperties props){
      // Reads the value from the agent's indexed properties.
      String snippet = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(PROPERTYNAME_SNIPPETSTRING);
      if (snippet != null && snippet.length() > MINIMUM_SNIPPETSTRING_LENGTH){
          // A changed value is logged at info level. The same value on later events is returned
          // without logging.
          if(!snippet.equals(snippetString)){
              logInfoMessages("Value for the property "+ PROPERTYNAME_SNIPPETSTRING +" is set to "+ snippet);
          }
          return snippet;
      }
      else{
          return null;
      }
    }

}
