package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.introscope.agent.urlgroup.URLMatchResult;
import com.dorratra.introscope.agent.urlgroup.URLRegExPreprocessor;
import com.dorratra.introscope.agent.util.URLMaskingEnablingConfiguration;
import com.dorratra.introscope.agent.util.URLQueryMaskingEnablingConfiguration;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IConcurrentMap;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds the URL grouping rules and the front-end URL clamp. All state is static and shared by
 * every request thread.
 */
public class UrlGroupingProvider
{
	private static final Module kModule = new Module("UrlGroupingProvider"); //$NON-NLS-1$
	private static IStringLocalizer localizer;

	// Indexed Properties
	private static IndexedProperties fProps;

	// Module Feedback Channel
	private static IModuleFeedbackChannel feedback;

	/**
	 * Transaction Trace Node Identifier for URLs Grouping Node
	 */
	public static final String kURLsNodeString = "|URLs|"; //$NON-NLS-1$

	/**
	 * Internal key for InvocationData where normalized URL for an invocation are stored.  Does
	 * not have the ':' replaced with '%'
	 */
	private static final String kNormalizedURLKey = "introscope.agent.HttpServletTracer.normalizedURL"; //$NON-NLS-1$

	/**
	 * Internal key for InvocationData where the URLMatchResult is stored.
	 */
	private static final String kURLMatchResultKey = "introscope.agent.HttpServletTracer.URLMatchResult"; //$NON-NLS-1$

	/**
	 * Root property for URL groups
	 */
	private static final String kURLGroupPrefix = "introscope.agent.urlgroup"; //$NON-NLS-1$

	/**
	 * Root property for URL group keys
	 */
	private static final String kURLGroupKeysKey = kURLGroupPrefix + ".keys"; //$NON-NLS-1$

	/**
	 * Property for a url group
	 */
	private static final String kURLGroupKeyPrefix = kURLGroupPrefix + ".group."; //$NON-NLS-1$
	private static final String kURLGroupPathPrefixSuffix = ".pathprefix"; //$NON-NLS-1$
	private static final String kURLGroupFormatSuffix = ".format"; //$NON-NLS-1$
	private static final String kURLGroupCharEncodingSuffix = ".charEncoding"; //$NON-NLS-1$
	
	/**
	 * Property path for the preprocessor applied to URL paths before matching against groups.
	 */
	private static final String kUrlGroupPathPreprocessorKey = kURLGroupPrefix + ".preprocessor.path"; //$NON-NLS-1$
	
	/**
	 * Property for whether url group path preprocessing is enabled.
	 */
	private static final String kUrlGroupPathPreprocessorEnabledKey = kURLGroupPrefix + ".preprocessor.enabled"; //$NON-NLS-1$
	

	/**
	 * A negative value turns clamping off. The hot property below replaces it.
	 */
	private static int									fFrontendURLClamp 				= -1;
	/**
	 * This list is swapped for a new one on every property change and never changed in place, so
	 * readers hold a stable list.
	 */
	private static ArrayList<String>					fFrontendUrlResourcesList		= new ArrayList<String>();
	private static IConcurrentMap						fFrontendUrlGroupMap;
	private static IGuaranteedCounter					fFrontendUrlCounter;

	/**
	 * Marker for whether the url groups have been initialized.
	 */
	private static volatile boolean sUrlGroupsInitialized = false;

	/**
	 * Rule container for url groups.  Not final because it is reinitialized when url groups change
	 */
	protected static volatile URLGroupRuleContainer sRuleContainer = null;
	
	/**
	 * Path preprocessor applied to URL paths before url group matching.
	 */
	protected static volatile URLRegExPreprocessor sUrlPathPreprocessor;

	private static URLConfigurationListener sConfigListener;

	public static void initialize(IAgent agent)
	{
		feedback = agent.IAgent_getModuleFeedback();
		localizer = agent.IAgent_getStringLocalizer();
		fProps = agent.IAgent_getIndexedProperties();
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		fFrontendUrlGroupMap = (IConcurrentMap)agent.IAgent_getConcurrentMapFactory().getConcurrentMap("FrontendUrlGroups");

		fFrontendUrlCounter = agent.IAgent_getGuaranteedCounter();

		// MAX URL MATCH - The agent performs work to match metric URLs to configured mapping rules
		// the repeated comparisons to Resource extensions and repeated effort by the expensive work of evaluating URL
		// parameters can be avoided if the absolute maximum number of unique URLs is set once the sustainable threshold
		// is reached.
		configManager.add(new ConfigurationProperty("introscope.agent.urlgroup.frontend.url.clamp", "20", "Hot_Property_Configuration_Property", null, true, false, feedback, kModule, localizer) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// An empty string keeps the previous clamp. A non-numeric value makes parseInt throw.
			public final void set(Object value) {
				if(value instanceof String && ((String)value).length() > 0)
					fFrontendURLClamp = Integer.parseInt((String)value);
			}
		});

		// RESOURCES LIST - comma separated list of resources that are not included in the URL group clamp.
		configManager.add(new ConfigurationProperty("introscope.agent.urlgroup.frontend.url.resources.list", "", "Hot_Property_Configuration_Property", null, true, false, feedback, kModule, localizer) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		{
			public final void set(Object value) {
				if (value != null) {
					// Entries are not trimmed, so "a, b" yields "a" and " b". An empty value
					// yields a list holding one empty string.
					fFrontendUrlResourcesList = new ArrayList<String>(Arrays.asList(((String)value).split(","))); //$NON-NLS-1$
				}
			}
		});

		sConfigListener = new URLConfigurationListener(agent.IAgent_getModuleFeedback());
		agent.addConfigurationListener(sConfigListener);
		
		// Checked again inside the synchronized initializer, which also sets the flag.
		if (!sUrlGroupsInitialized)
		{
			initializeURLGroups(agent);
			sUrlGroupsInitialized = true;
		}

	}

	private static void initializeURLGroups(IAgent agent)
	{
		initializeURLGroups(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback());
	}

	private static synchronized void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback)
	{
		initializeURLGroups(props, feedback, false);
	}
	
	/**
	 * With force false this returns at once once initialized. The config listener passes true to
	 * rebuild after a property change.
	 */
	private static synchronized void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback, boolean force)
	{
		// Skip if the url groups are already initialized, unless forced
		if ((force == false) && (sUrlGroupsInitialized == true))
			return;

		try
		{
			URLGroupRuleContainer container = new URLGroupRuleContainer();
			URLRegExPreprocessor preprocessor = new URLRegExPreprocessor(props, kUrlGroupPathPreprocessorKey, props.getBooleanProperty(kUrlGroupPathPreprocessorEnabledKey, true),
				kModule, feedback, localizer);
			// A comma-separated list of group names. StringTokenizer skips empty tokens, so "a,,b"
			// gives "a" and "b". Names are not trimmed.
			String keys = props.getProperty(kURLGroupKeysKey);
			
			// When keys is missing or empty, the container stays empty and no URL is grouped.
			if (keys != null && keys.length() > 0)
			{
				StringTokenizer strtok = new StringTokenizer(keys, ",", false); //$NON-NLS-1$
				String currentKey;

				String currentPathPrefix, currentFormat, currentCharEncoding;
				
				while (strtok.hasMoreTokens())
				{
					currentKey = strtok.nextToken();
					String propPrefix = kURLGroupKeyPrefix + currentKey;
					String prefixPropKey = propPrefix + kURLGroupPathPrefixSuffix;
					String formatPropKey = propPrefix + kURLGroupFormatSuffix;
					String charEncodingPropKey = propPrefix + kURLGroupCharEncodingSuffix;
					
					currentPathPrefix = props.getProperty(prefixPropKey);
					if (currentPathPrefix == null || currentPathPrefix.length() <= 0)
					{
						// Only this group is skipped. The remaining keys are still processed.
						feedback.warn(kModule, "Mis-configured agent properties: " + currentPathPrefix + " -- it must be non-null and non-empty");
						continue;
					}

					currentFormat = props.getProperty(formatPropKey);
					if (currentFormat == null || currentFormat.length() <= 0)
					{
						feedback.warn(kModule, "Mis-configured agent properties: " + currentPathPrefix + ", " + currentFormat + " (both must be non-null and non-empty)");
						continue;
					}

					// Char Encoding may be null
					currentCharEncoding = props.getProperty(charEncodingPropKey);
					if (feedback.isDebugEnabled())
						feedback.debug(kModule, "initializeURLGroups: Added url group: " + currentPathPrefix + ", " + currentFormat + ", " + currentCharEncoding);
					container.add(currentPathPrefix, currentFormat, currentCharEncoding);
				}
			}

			// The new container is published only after the loop finishes, so readers never
			// see a partly filled one.
			sRuleContainer = container;
			sUrlPathPreprocessor = preprocessor;
		}
		catch (Exception e)
		{
			// A failure while reporting the error is swallowed, except ThreadDeath, which must
			// propagate.
			try
			{
				feedback.error("HttpServletTracer: Could not initialize URL groupings"); //$NON-NLS-1$
				feedback.verbose(e);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable e1)
			{
			}
		}

		// Set the initialized flag
		sUrlGroupsInitialized = true;
	}

	private static class URLConfigurationListener implements IConfigurationListener
	{
		private IModuleFeedbackChannel feedback;

		private URLConfigurationListener(IModuleFeedbackChannel feedback)
		{
			this.feedback = feedback;
		}

		public void onChange(IndexedProperties props)
		{
			// Compared against the snapshot from the previous call. fProps is replaced whether or
			// not anything changed.
			boolean hasChanged = checkForChange(fProps, props);
			if (hasChanged)
			{
				// The transaction structure is aged out only when the rules before the change were
				// absent or default.
				boolean wasDefault = (sRuleContainer == null);
				if (wasDefault == false)
					wasDefault = sRuleContainer.isNotDefault() == false;
				initializeURLGroups(props, this.feedback, true);
				if (wasDefault)
				{
					// Age out the existing transaction structure so the new groups take effect.
					WilyTransactionStructure.getInstance().ageAllImmediately();
				}
			}
			fProps = props;
		}
		
		private boolean checkForChange(IndexedProperties props1, IndexedProperties props2)
		{
			HashSet<String> allKeys = new HashSet<String>(props1.getAllKeys());
			allKeys.addAll(props2.getAllKeys());
			
			for(String key : allKeys)
			{
				// indexOf matches any key containing the prefix, not only keys starting with it.
				if (key.indexOf(kURLGroupPrefix) < 0)
					continue;
				// Trimmed values, so whitespace-only edits do not trigger a rebuild.
				String key1Value = props1.getTrimmedProperty(key);
				String key2Value = props2.getTrimmedProperty(key);
				if (key1Value == null)
				{
					if (key2Value == null) continue;
					feedback.info("Url grouping: properties have changed, groups will be re-initialized");
					return true;
				}
				if (key2Value == null || key1Value.equals(key2Value) == false)
				{
					feedback.info("Url grouping: properties have changed, groups will be re-initialized");
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns the URL unchanged when it is already counted or is "Resources". Returns "Default"
	 * once the clamp refuses new URLs.
	 */
	private static String applyURLGroupClamp(String normalizedUrl,  IModuleFeedbackChannel feedback)
	{
		String result 		= normalizedUrl;
		String urlGroupKey= "";
			 
		// sanity
		if (result.equals("Resources"))
		{
			return result;
		}

		// Quick get for high use case (most URLs NOT new!)
		if (fFrontendUrlGroupMap.containsKey(result))
		{
			return result;
		}
		
		// On success this has already taken a counter slot for this URL.
		if (checkUrlGroupClamp(feedback) == false)
		{
			result = "Default";
			return result;
		}

		// put this URL in the map if it does not already exist
		urlGroupKey = (String)fFrontendUrlGroupMap.putIfAbsent(result, "");

		// only perform conditional operations if the url did not already exist in the map
		if (urlGroupKey != null)
		{
			// undo increment since this url maps to an existing clamp URL group
			fFrontendUrlCounter.prev();
		}
		else
		{
			// Record number of unique URL Group Clamp
			SustainabilityMetricsHelper.reportFrontendURLGroupsMatched(fFrontendUrlCounter.peek());
		}
		return result;
	}
	
	private static boolean checkUrlGroupClamp(IModuleFeedbackChannel feedback)
	{
		// Check URL Group Limit
		if (fFrontendURLClamp >= 0)
		{
			// The counter is shared across threads, so each URL takes a slot before it is known to
			// be new.
			int urlCount = fFrontendUrlCounter.next();

			// Make sure we don't pass the limit
			if (urlCount >= fFrontendURLClamp)
			{
				// Report only on the first time the limit is reached
				if (urlCount == fFrontendURLClamp)
				{
					feedback.info("Absolute URL metric clamp of " + fFrontendURLClamp + " reached, All metics will now report under the Default group."); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				
				// Undo increment
				fFrontendUrlCounter.prev();
				return false;
			}
		}
		return true;
	}

	/**
	 * Masks URL qs parameter values by replacing the URL with the Normalized URL, if present.
	 * 
	 * @param result - a map that holds the trace parameter.
	 * @see URLMaskingEnablingConfiguration
	 */

	public static void checkAndApplyURLTraceParamMasking(Map result){
		
		// Check to see if the Masking is enabled.
		
		if(URLMaskingEnablingConfiguration.isEnabled()){
			
			// Only replace when a Normalized URL exists.
			
			if(result.get("Normalized URL")!=null){
				
				// Overwrites the raw "URL" entry, query string included, with the normalized form.
				String normalizedURL = (String)result.get("Normalized URL");
				result.put("URL",normalizedURL);	
			}
		}
	}

	
	/**
	 * Masks the URL Query trace parameter value.
	 * 
	 * @param result - a map that holds the trace parameter.
	 * @see URLQueryMaskingEnablingConfiguration
	 */

	public static void checkAndApplyURLQueryTraceParamMasking(Map result){
		
		// Check to see if the Masking is enabled.
		
		if(URLQueryMaskingEnablingConfiguration.isEnabled()){
			// Only an existing entry is masked. An absent key is not added.
			if(result.containsKey("URL Query")){
				String val = "**********";
				result.put("URL Query",val);	
			}
		}
	}

	
	/**
	 * Plain static fields updated without locking from request threads.
	 */
	private static int sNormalizationErrorCount = 0;
	private static final int sConsecutiveErrorThreshold = 100;
	private static boolean sHaveGivenUpGettingComponents = false;
	
	/**
	 * The result is cached in the InvocationData, so repeated calls for one invocation match only
	 * once.
	 */
	public static URLMatchResult doURLMatch(IAgent agent, Map parameterMap, IHttpRequestHelper helper, Object request, InvocationData data, String charEncoding)
	{
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		if (feedback.isTraceEnabled())
			feedback.trace(kModule, "doURLMatch: URL=" + getURL(agent, helper, request) + ", charEncoding=" + charEncoding);
	
		URLMatchResult result = (URLMatchResult)data.get(kURLMatchResultKey);
		if (result != null)
			return result;
		// After 100 consecutive failures, matching stops for good and every request is unmatched.
		if (sHaveGivenUpGettingComponents)
		{
			result = URLMatchResult.kNotMatched;
		}
		else if (sRuleContainer == null ||  sRuleContainer.size() == 0)
		{
			// No URL Group definitions, no match possible
			result = URLMatchResult.kNotMatched;
		}
		else
		{
			URLComponents comps;
			try
			{
				// Only parse the URL Parameters if defined.
				if (sRuleContainer.hasQueryParams() && parameterMap.isEmpty())
				{
					// Fetch the request parameters
					parameterMap.putAll(helper.getParameterMap(request, charEncoding));
				}
				
				comps = new URLComponents(helper.getProtocol(request),
						helper.getServerName(request),
						helper.getServerPort(request),
						sUrlPathPreprocessor.apply(helper.getRequestURI(request)), /** URL preprocessing is only done to path. */
						parameterMap);
				// A success resets the count, so only consecutive failures lead to giving up.
				sNormalizationErrorCount = 0;
				sHaveGivenUpGettingComponents = false;
				result = sRuleContainer.matchFirstRule(comps, fFrontendUrlResourcesList);
				if (feedback.isTraceEnabled())
					feedback.trace(kModule, "doURLMatch: matchFirstRule(" + comps + ") -> " + (result == null ? result : result.getFormatted() + ", " + result.getCharEncoding()));
			}
			catch(Exception e)
			{
				sNormalizationErrorCount++;
				
				if (sNormalizationErrorCount >= sConsecutiveErrorThreshold)
				{
					sHaveGivenUpGettingComponents = true;
				}
			}
		}

		data.put(kURLMatchResultKey, result);
		return result;
	}

	/**
	 * Cached without the ':' replacement. The replacement is applied on every return, so "/a:b"
	 * comes back as "/a%b".
	 */
	public static String getNormalizedURL(IAgent agent, Map parameterMap, IHttpRequestHelper helper, Object request, InvocationData data, String charEncoding)
	{
		String result = (String)data.get(kNormalizedURLKey);
		if (result == null)
		{
			URLMatchResult matchResult = (URLMatchResult)data.get(kURLMatchResultKey);
			if (matchResult == null)
			{
				matchResult = doURLMatch(agent, parameterMap, helper, request, data, charEncoding);
			}
			if (matchResult != null)
			{
				result = matchResult.getFormatted();
			}
			if (result == null)
			{
				// Falls back to the raw request URI, or "UnknownURL" after repeated failures.
				result = getURL(agent, helper, request);
			}

			// Apply URL Group Clamping when a clamp is configured
			if (fFrontendURLClamp >= 0)
				result = applyURLGroupClamp(result, agent.IAgent_getModuleFeedback());
			
			data.put(kNormalizedURLKey, result);
		}
		
		if (result != null)
			result = result.replace(':', '%');
		
		return result;
	}

	private static int sGetURLErrorCount = 0;
	private static final int sGetURLConsecutiveErrorThreshold = 100;
	private static boolean sHaveGivenUpGettingURL = false;
	/**
	 * Returns "UnknownURL" on failure. After 100 consecutive failures, the helper is never called
	 * again.
	 */
	public static String getURL(IAgent agent, IHttpRequestHelper helper, Object request)
	{
		String result = "UnknownURL"; //$NON-NLS-1$
		if (sHaveGivenUpGettingURL == false)
		{
			try
			{
				result = helper.getRequestURI(request);
				sGetURLErrorCount = 0;
				sHaveGivenUpGettingURL = false;
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t)
			{
				sGetURLErrorCount++;
				if (sGetURLErrorCount >= sGetURLConsecutiveErrorThreshold)
				{
					sHaveGivenUpGettingURL = true;
				}
				agent.IAgent_getModuleFeedback().verbose(t);
			}
		}
		
		return result;
	}

}
