/*
 * Rewrites backend HTTP paths into configured group names and limits how many distinct groups are
 * reported. The constructor and onChange build a URLGroupRuleContainer from the indexed
 * properties, then publish it through a volatile field. getNormalizedPath matches a path against
 * the first applicable rule and passes the result through applyURLGroupClamp. The clamp value, the
 * map of groups already seen and the counter are static, so every instance shares them.
 * checkUrlGroupClamp reserves a counter slot before putIfAbsent records a group; if another caller
 * recorded the group first, the slot is given back.
 */
package com.dorratra.introscope.agent.trace.backend.http.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.introscope.agent.urlgroup.URLMatchResult;
import com.dorratra.util.adt.IConcurrentMap;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.PropertyGroupListner;

import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;

public class BackendUrlGroupPropertyHandler implements PropertyGroupListner, BackendProtocolsConstants {
    
    /**
     * Replaced as a whole by initializeUrlGroups rather than changed in place, so a reader sees
     * either the old rule set or the new one.
     */
    private volatile URLGroupRuleContainer urlGroupRuleContainer = new URLGroupRuleContainer();
    
    /**
     * True only when the last successful load found at least one key with both a non-empty
     * pathprefix and a non-empty format.
     */
    private volatile boolean isNormalizationEnabled = false;
    
    private final IModuleFeedbackChannel feedback;

    /**
     * Tags the warnings and errors sent from getNormalizedPath.
     */
    private static final Module module = new Module("BackendURLGroupPropertyHandler");
    // Backend URL Group Variables
    private static int fBackendUrlClamp = -1;

    /**
     * Cache of all backend URL groups
     */
    private static IConcurrentMap fBackendUrlGroupMap;

    /**
     * The counter is used to get a count of how many URLs are currently being
     * added.
     */
    private static IGuaranteedCounter fBackendUrlCounter;

    /**
     * Every property that initializeUrlGroups reads starts with this prefix: the ".keys" list and
     * each ".group.<key>" entry.
     */
    public String getKeyGroupPrefix() {
        return "introscope.agent.backendpathgroup";//$NON-NLS-1$
    }
    
    /**
     * Loads the rules before registering the clamp property; until that property's set is called,
     * the clamp stays at -1 and no clamping happens.
     */
    public BackendUrlGroupPropertyHandler(IAgent agent) {
        this.feedback = agent.IAgent_getModuleFeedback();
        initializeUrlGroups(agent);

        // The shared group map is only replaced when the factory returns an IConcurrentMap,
        // because applyURLGroupClamp needs putIfAbsent. Otherwise the static field keeps its
        // previous value, which may be null.
        final Map map = agent.IAgent_getConcurrentMapFactory().getConcurrentMap(
                "BackendUrlGroups"); //$NON-NLS-1$
        if (map instanceof IConcurrentMap) {
            fBackendUrlGroupMap = (IConcurrentMap) map;
        }

        // Each new instance replaces the shared static counter, which starts the clamp count over
        // with this counter.
        fBackendUrlCounter = agent.IAgent_getGuaranteedCounter();

        // Registers a hot property with a default of "5". Each new value arrives as a String and
        // is parsed into the shared clamp.
        agent.IAgent_getConfigurationManager().add(
                new ConfigurationProperty(
                        "introscope.agent.urlgroup.backend.url.clamp", //$NON-NLS-1$
                        "5",
                        "Hot_Property_Configuration_Property",
                        null,
                        true,
                        false,
                        this.feedback,
                        agent.IAgent_getModule(),
                        agent.IAgent_getStringLocalizer()
                        ) {
                    // A negative value turns clamping off, because both getNormalizedPath and
                    // checkUrlGroupClamp test for values of 0 or more.
                    public final void set(Object value) {
                        fBackendUrlClamp = Integer.parseInt((String) value);
                    }
                });     
    }
    
    /**
     * Aging comes first so that data gathered under the old groupings is flushed before the new
     * rules take effect.
     */
    @Override
    public void onChange(IndexedProperties props) {
        // Age all current transaction data since the group rules change
        WilyTransactionStructure.getInstance().ageAllImmediately();
        // Re-initialize the group rules from the new properties
        initializeUrlGroups(props);
    }
    
    /**
     * With no rules loaded, the path is returned straight from inside the try, so neither matching
     * nor the clamp applies.
     */
    public String getNormalizedPath(String path) {     
        try { 
          if (!isNormalizationEnabled) {
            return path;
          }
          // Only the path is supplied; the other components are null, zero or an empty map, so
          // rules can only match on the path.
          URLComponents urlComps = new URLComponents(null, null, 0, path, Collections.EMPTY_MAP);
          URLMatchResult matchResult = urlGroupRuleContainer.matchFirstRule(urlComps);      
          // A match counts only if its formatted text is non-empty; otherwise the original path is
          // kept and a warning is logged.
          if (matchResult != null && matchResult.getFormatted()!= null && !matchResult.getFormatted().isEmpty()) {
              path = matchResult.getFormatted();
          } else {
              feedback.warn(module, "Could not get the normalized url path for:"+path);     
          }
        } catch (Exception e) {
            // After a failure, the unmodified path still goes on to the clamp step below.
            feedback.error(module,"There is an error while doing the normalization:"+e.getMessage());
        }
        // Apply Backend clamp
        if (fBackendUrlClamp >= 0) {
            // For example, with a clamp of 5, a sixth unseen group is reported as "Default", while
            // groups already in the map keep their names.
            path = applyURLGroupClamp(path, feedback);
        }
        return path;
    }
    
    private void initializeUrlGroups(IAgent agent) { 
       initializeUrlGroups(agent.IAgent_getIndexedProperties());
    }
    
    /**
     * For keys "a,b", this reads introscope.agent.backendpathgroup.group.a.pathprefix and
     * group.a.format, then the same pair for b. A key missing either value is skipped with a
     * warning.
     */
    private void initializeUrlGroups(IndexedProperties props) {
        try {
            URLGroupRuleContainer container = new URLGroupRuleContainer();
            final String keys = props.getProperty("introscope.agent.backendpathgroup.keys"); //$NON-NLS-1$
            boolean foundKey =false;
            if (keys != null && keys.length() > 0) {
                // Tokens are not trimmed, so a space after a comma becomes part of the key name.
                StringTokenizer strtok = new StringTokenizer(keys, ",", false);
                while (strtok.hasMoreTokens()) {
                    String currentKey = strtok.nextToken();
                    String propPrefix = new StringBuilder(
                            "introscope.agent.backendpathgroup.group.") //$NON-NLS-1$
                            .append(currentKey).toString();
                    String prefixPropKey = new StringBuilder(
                            propPrefix).append(".pathprefix").toString(); //$NON-NLS-1$
                    String formatPropKey = new StringBuilder(
                            propPrefix).append(".format").toString(); //$NON-NLS-1$
                    String currentPathPrefix = props.getProperty(prefixPropKey);
                    if (currentPathPrefix != null && currentPathPrefix.length() > 0) {
                        String currentFormat = null;
                        currentFormat = props.getProperty(formatPropKey);
                        if (currentFormat != null && currentFormat.length() > 0) {
                            foundKey = true;
                            container.add(currentPathPrefix, currentFormat);
                        } else {
                            feedback.warn("Mis-configured agent properties: "
                                    + prefixPropKey + " has value "
                                    + currentPathPrefix + ", " + formatPropKey
                                    + " has value " + currentFormat
                                    + " (both must be non-null and non-empty)");
                        }
                    } else {
                        feedback.warn("Mis-configured agent properties: "
                                + prefixPropKey + " has value "
                                + currentPathPrefix
                                + " -- it must be non-null and non-empty");
                    }
                }
            }
            // The new container is published even when it is empty, which drops the old rules; the
            // flag below then turns normalization off.
            urlGroupRuleContainer = container;
            if (foundKey){
                isNormalizationEnabled = true;
            }else{
                isNormalizationEnabled = false;
            }
        } catch (Exception e) {
            // If anything throws, the previous container and flag stay in place, because the
            // assignments above are never reached.
            try {
                this.feedback.error("BaseURINameFormatter: Could not initialize URL/Path groupings");
                this.feedback.verbose(e);
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so that stopping the thread still works; any other
                // failure while logging is ignored.
                throw td;
            } catch (Throwable t2) {
                // Ignore
            }
        }
    }

    /**
     * Apply the current URLGroup Clamp, if over the max allowable groups return
     * default.
     * 
     * @param normalizedUrl
     *            Normalized Url to apply clamp to.
     * @param feedback
     * @return Assuming not over allocated, the normalized url, Default if over
     *         allocated.
     */
    private static String applyURLGroupClamp(final String normalizedUrl,
            final IModuleFeedbackChannel feedback) {
        String result = normalizedUrl;
        String urlGroupKey = ""; //$NON-NLS-1$
        // Do not check url groups for resources
        if (result.equals("Resources")) { //$NON-NLS-1$
            return result;
        } else if (fBackendUrlGroupMap != null) {
            // Groups already recorded pass through without using a counter slot.
            if (fBackendUrlGroupMap.containsKey(result)) {
                return result;
            } else if (!checkUrlGroupClamp(feedback)) {
                // If over the allowable amount of groups, used the default
                result = "Default"; //$NON-NLS-1$
                return result;
            } else {
                // While in theory two threads could end up at this put call at
                // the same time, the map will only contain one entry for the
                // group; the duplicate count is taken back below.
                urlGroupKey = (String) fBackendUrlGroupMap.putIfAbsent(
                        result, ""); //$NON-NLS-1$
                if (urlGroupKey != null) {
                    fBackendUrlCounter.prev();
                } else {
                    // Return that a new group was added.
                    SustainabilityMetricsHelper
                            .reportBackendURLGroupsMatched(fBackendUrlCounter
                                    .peek());
                }
            }
        }
        return result;
    }

    /**
     * 
     * @param feedback
     *            MF channel
     * @return true if within the max allowable limit, false if over it
     */
    private static boolean checkUrlGroupClamp(
            final IModuleFeedbackChannel feedback) {
        // A negative clamp skips counting and always accepts.
        if (fBackendUrlClamp >= 0) {
            // With a clamp of 5: if next() returns 4, the group is accepted; if it returns 5, an
            // info message is logged and the group is accepted; if it returns 6, the slot is
            // released and the group is refused.
            final int urlCount = fBackendUrlCounter.next();
            if (urlCount >= fBackendUrlClamp) {
                if (urlCount == fBackendUrlClamp) {
                    feedback.info(new StringBuilder(
                            "Absolute URL metric clamp of ")
                            .append(fBackendUrlClamp)
                            .append(" reached, All metrics will now report under the Default group.")
                            .toString());
                    // The group that reaches the clamp is still accepted
                    return true;
                }
                fBackendUrlCounter.prev();
                return false;
            }
        }

        return true;
    }

}
