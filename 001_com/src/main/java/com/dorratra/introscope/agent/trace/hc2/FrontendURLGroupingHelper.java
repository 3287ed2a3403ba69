package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.introscope.agent.urlgroup.URLMatchResult;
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
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide singleton. It holds URL grouping rules read from agent properties and caps the
 * number of distinct frontend URL groups at the configured clamp.
 */
public class FrontendURLGroupingHelper {
    /**
     * urlGroupsInitialized is initially set to false.
     * It is set to true in the initializeURLGroups
     * method after we get the initial set of URL grouping properties.
     * When we get changed URL grouping properties, that method is
     * invoked again to get the changed set of URL grouping properties.
     */
	private static volatile boolean urlGroupsInitialized = false;
	
	/**
	 *  URL groups prefixes and format
	 */
	private static final String URL_GROUP_PREFIX="introscope.agent.urlgroup"; 
    private static final String URL_GROUP_KEYS_KEY=URL_GROUP_PREFIX+".keys"; 
    /**
     * With keys "a,b" the properties read are introscope.agent.urlgroup.group.a.pathprefix,
     * .format and .charEncoding, then the same for b.
     */
    private static final String URL_GROUP_KEY_PREFIX=URL_GROUP_PREFIX+".group."; // we add the key value to get specific properties
    private static final String URL_GROUP_PATH_PREFIX_SUFFIX=".pathprefix";
    private static final String URL_GROUP_FORMAT_SUFFIX=".format";
    private static final String URL_GROUP_CHARENCODING_SUFFIX=".charEncoding";
    
	/**
	 * Replaced as a whole, never edited. Because it is volatile, readers see either the old rules
	 * or the new ones.
	 */
	private static volatile   URLGroupRuleContainer ruleContainer;
	private static volatile IndexedProperties indexedProperties;
	private static final Module module = new Module("FrontendURLGroupingHelper");
	private final IConcurrentMap frontendUrlGroupMap;
	private final IGuaranteedCounter frontendUrlCounter;
	private volatile static IAgent fAgent;
	
	
	/**
	 *  Absolute metrics control
	 */
	private volatile int frontendURLClamp = -1;
	
	/**
	 * Replaced with a new list on each change rather than mutated.
	 */
	private static volatile ArrayList<String> fFrontendUrlResourcesList = new ArrayList<String>();
	private volatile static String userConfiguredAppName = null;
	private static URLConfigurationListener configListener;
	
	/**
	 * Holds the single helper. Only the caller whose compareAndSet succeeds publishes it.
	 */
	private final static AtomicReference<FrontendURLGroupingHelper> urlGroupPropertyHelperRef = new AtomicReference<FrontendURLGroupingHelper>();
	private static volatile FrontendURLGroupingHelper instance;

	private FrontendURLGroupingHelper(IAgent agent) {
		fAgent = agent;
		indexedProperties = agent.IAgent_getIndexedProperties();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
	    IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
	    ConfigurationManager cm = agent.IAgent_getConfigurationManager();
	    frontendUrlGroupMap = (IConcurrentMap) agent.IAgent_getConcurrentMapFactory().getConcurrentMap("FrontendUrlGroups");
	    frontendUrlCounter = agent.IAgent_getGuaranteedCounter();
	    
	    cm.add( new ConfigurationProperty("introscope.agent.urlgroup.frontend.url.clamp",
                "20",
                "Hot_Property_Configuration_Property",
                null,
                true,
                false,
                feedback,
                module,
                localizer) {
            public final void set( Object value ) {
            	if(value instanceof String && ((String)value).length() > 0) {
            		// A non-numeric value throws NumberFormatException. An empty or non-String
            		// value leaves the clamp unchanged. A negative value turns the clamp off.
            		frontendURLClamp = Integer.parseInt((String) value);	
            	}	
            }
         });
	    
	    cm.add( new ConfigurationProperty("introscope.agent.urlgroup.frontend.url.resources.list",
                "",
                "Hot_Property_Configuration_Property",
                null,
                true,
                false,
                feedback,
                module,
                localizer) {
            public final void set( Object value ) {
            	if (value != null) {
            	// Entries are split on commas without trimming. An empty value gives a list
            	// holding one empty string.
            	fFrontendUrlResourcesList = new ArrayList<String>(Arrays.asList(((String)value).split(",")));
            	}
            }
         });
	    
	    cm.add( new ConfigurationProperty("introscope.agent.application.name",
                "",
                "Hot_Property_Configuration_Property",
                null,
                true,
                false,
                feedback,
                module,
                localizer) {
            public final void set( Object value ) {
            	// An empty value is ignored, so once set, the name cannot be cleared back to empty
            	// through this property.
            	if(value instanceof String && ((String)value).length() > 0) {
            		userConfiguredAppName = (String) value;
            	}
            }
         });
		
		initializeURLGroups(indexedProperties, fAgent.IAgent_getModuleFeedback(), false);
	}

	public static FrontendURLGroupingHelper getInstance() {
		return instance;
	}
	
	// Single entry point for creating the helper; only the first successful caller sets the instance.
	public static void initializeFrontendURLGroupingHelper(IAgent agent) {
	  // The constructor runs before compareAndSet. Each racing caller builds a helper, but only
	  // the one whose compareAndSet wins becomes the instance.
	  if (urlGroupPropertyHelperRef.get() == null
	      && urlGroupPropertyHelperRef.compareAndSet(null, new FrontendURLGroupingHelper(agent))) {
	    instance = urlGroupPropertyHelperRef.get();
	  }
	}
	
	/**
	 * Initializes URL grouping based on a set of properties
	 */
	private static void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback, boolean force) {
		// Unforced calls run once. The config listener passes force=true to rebuild after changes.
		if (!force && urlGroupsInitialized) {
		  return;
		}
		// The listener is registered only on the first run, not on forced rebuilds.
		if (!urlGroupsInitialized) {
	        configListener = new URLConfigurationListener(feedback);
	        fAgent.addConfigurationListener(configListener);
		}
		try{
			URLGroupRuleContainer container = new URLGroupRuleContainer();
			String keys = props.getProperty(URL_GROUP_KEYS_KEY);
			
			// With no keys, ruleContainer keeps its previous value (null at first, or the earlier
			// rules).
			if(keys != null && keys.length() > 0){
				StringTokenizer strtok = new StringTokenizer(keys, ",",false);
				while(strtok.hasMoreTokens()){
					String currentKey = strtok.nextToken();
					
					// create key for each property
					String propPrefix = URL_GROUP_KEY_PREFIX+currentKey;
					String prefixPropKey = propPrefix+URL_GROUP_PATH_PREFIX_SUFFIX;
					String formatPropKey = propPrefix+URL_GROUP_FORMAT_SUFFIX;
					String charEncodingPropKey = propPrefix+URL_GROUP_CHARENCODING_SUFFIX;
					
					// get group parameter values from properties file
					String currentPathPrefix = props.getProperty(prefixPropKey);
					String currentFormat = null;
					String currentCharEncoding = null;
					
					// A group needs both a non-empty pathprefix and a non-empty format, or it is
					// skipped with a warning. charEncoding may stay null.
					if((currentPathPrefix != null) && (currentPathPrefix.length()>0)){
						currentFormat = props.getProperty(formatPropKey);
						if((currentFormat != null) && (currentFormat.length()>0)){
							currentCharEncoding = props.getProperty(charEncodingPropKey);
							
							if(feedback.isDebugEnabled()){
								feedback.debug(module, "initializeURLGroups: Added url group: " + currentPathPrefix + ", " + currentFormat + ", " + currentCharEncoding);
							}
						}
						else{
							feedback.warn(module, "Mis-configured agent properties: " + currentPathPrefix + ", "+currentFormat + " (both must be non-null and non-empty)");
							continue;
						}
					}
					else{
						feedback.warn(module, "Mis-configured agent properties: " + currentPathPrefix + " -- it must be non-null and non-empty");
						continue;
					}
					
					container.add(currentPathPrefix,currentFormat,currentCharEncoding);
				}
				
				// switch groups
				ruleContainer = container;
			}
		}
		catch(Exception e){
			feedback.error("FrontendURLGroupingHelper: Could not initialize URL groupings",e);
		}
		
		// Set even after an exception, so later unforced calls do not retry.
		urlGroupsInitialized = true;
	}
	
	/**
	 * Returns the number of URL grouping definitions, or 0 if none exist
	 */
	public int getRuleContainerSize(){
		if(ruleContainer != null){
			return ruleContainer.size();
		}
		return 0;
	}
	
	/**
	 * Returns true, if any url grouping rule has query parameters.
	 */
	public boolean hasQueryParams(){
		if(ruleContainer != null){
			return ruleContainer.hasQueryParams();
		}
		return false;
	}
	
	public String getUserConfiuguredAppName(){
		return userConfiguredAppName;
	}
	
	/**
	 * ruleContainer is used without a null check, so this needs rules to have been configured.
	 */
	public URLMatchResult matchFirstRule(URLComponents comps){
		return ruleContainer.matchFirstRule(comps,fFrontendUrlResourcesList);
	}
	
	public boolean RuleContainerIsNotDefault(){
		// No container at all also counts as true here.
		return (ruleContainer == null || ruleContainer.isNotDefault());
	}
	
	public int getFrontendURLGroupClampValue(){
		return frontendURLClamp;
	}
	
	/**
	 * Apply the absolute limit clamp.
     *
     * @param  normalizedUrl The url that will be clamped.
     * @return The clamped url.
	 */
	public String applyURLGroupClamp(String normalizedUrl, IModuleFeedbackChannel feedback) {
        // A negative clamp passes every URL through unchanged and uncounted.
        if (frontendURLClamp >= 0) {
            String result = normalizedUrl;
            String urlGroupKey = "";
            
            // The "Resources" bucket never counts toward the clamp.
            if(result.equals("Resources")){
            	return result;
            }
            
            // check if url group key exists. if it does, return
			if(frontendUrlGroupMap.containsKey(result)){
				return result;
			}
			
			// checkUrlGroupClamp advances the counter. With a clamp of 20, a counter value of 20
			// is still admitted with an info log, while 21 is rolled back and the URL goes to
			// "Default".
			if(!checkUrlGroupClamp(feedback)){
	            // clamp reached. Bucket the url in
	            // the 'everything else' url group
				result = "Default";
				return result;
	        }
			else{ // we have not exceeded the clamp, so put it in the concurrent map & return the actual normalized url
			    
				// putIfAbsent returns the previous value 
				urlGroupKey = (String) frontendUrlGroupMap.putIfAbsent(result, "");
				
				// its null if not mapped
				if(urlGroupKey != null){
				  // We incremented the counter previously, so decrement because it was mapped (is not new)
					frontendUrlCounter.prev();
				} else {
				  // Report the number of frontend URL groups when a new frontendGroup is added
				  SustainabilityMetricsHelper.reportFrontendURLGroupsMatched(frontendUrlCounter.peek());
				}
			}
			
            return result;
        }

        return normalizedUrl;
    }
	
    private boolean checkUrlGroupClamp(IModuleFeedbackChannel feedback){
        if ( frontendURLClamp >= 0 ) {
            int urlCount = frontendUrlCounter.next();
            if ( urlCount >= frontendURLClamp) {
            	if ( urlCount == frontendURLClamp) {
                    feedback.info("Absolute URL metric clamp of " + frontendURLClamp + " reached, All metics will now report under the Default group.");
                    return true;
            	}
            	else {
                    // Rolling back keeps the counter at the clamp, so it does not grow with every
                    // rejected URL.
                    frontendUrlCounter.prev();  // Due to race conditions the counter may have gone too high
                    return false;
            	}
            }
        }
        return true;
    }
    
	private static class URLConfigurationListener implements IConfigurationListener {

	    private IModuleFeedbackChannel feedback;
	    
	    private URLConfigurationListener(IModuleFeedbackChannel feedback) {
	        this.feedback = feedback;
	    }

	    /**
	     * Synchronized so concurrent changes are compared and rebuilt one at a time against a
	     * consistent baseline.
	     */
	    public synchronized void onChange(IndexedProperties props) {
	        boolean hasChanged = checkForChange(indexedProperties, props);
	        if(hasChanged) {
	            // Taken before the rebuild. Transactions are aged only when moving away from no
	            // rules or default rules.
	            boolean wasDefault = (ruleContainer == null || !ruleContainer.isNotDefault());
	            FrontendURLGroupingHelper.initializeURLGroups(props, feedback, true);
	             if(wasDefault) {
	                 	WilyTransactionStructure.getInstance().ageAllImmediately();
	            }
	        }
	        // The baseline advances even when nothing relevant changed.
	        indexedProperties = props;
	    }

	    private boolean checkForChange(IndexedProperties props1, IndexedProperties props2) {
	        // The union of both key sets catches keys that were added as well as keys that were
	        // removed.
	        Set allKeys = new HashSet(props1.getAllKeys()); 
	        allKeys.addAll(props2.getAllKeys());  
	    	Iterator propIts = allKeys.iterator(); 
	    	while(propIts.hasNext()) {
	    	    String key = (String) propIts.next();
	    	    // This is a substring test, not a prefix test. The clamp and resources-list
	    	    // properties contain the prefix, so changing them also triggers a rebuild.
	    	    if(key.indexOf(URL_GROUP_PREFIX) < 0) {
	    	        continue;
	    	    }
		    	// Values are compared trimmed, so changes only in surrounding whitespace are not
		    	// counted.
		    	String key1Value = props1.getTrimmedProperty(key); //may be null
		    	String key2Value = props2.getTrimmedProperty(key); //may be null
		    	
		    	if ((key1Value == null))  {  //old key value is null
		                if (key2Value != null) { // no match, if the new key value is
		                    fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
		                    return true; 
		                }
		                continue;
		    	} else {//old key value is not null
		                if((key2Value == null) || (!key1Value.equals(key2Value))) { // no match, nether old nor new value matches
		                    fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
		                    return true; 
		                }
		                continue;
		    	}
	    	}
	    	return false; //does not have changes
	    }
	}
}
