package com.dorratra.introscope.agent.externalId;

import com.google.gson.stream.JsonWriter;
import com.dorratra.introscope.agent.externalId.model.MetricExternalIdDefinition;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class stores information and provide methods for creating external ids for
 * a particular metricExternalId regex, based on the metricExternalIdDefinition json file.
 *
 */
public class ExternalIdExtractor {

    /*
     * Values in curly braces are used as placeholers, which need
     * to be replaced with values before building an externalId
     */
    private static final String REGEX_PLACE_HOLDER = "\\{([^}]+)\\}";  

    /*
     *  A regex to make sure only one element from metric path is included 
     *  in a metricExternalIds definition. Represents one definition that 
     *  pulls one element from metric path and replaces it in an externalId element.
     *  e.g. {1}
     */
    private static final String REGEX_GROUP_BETWEEN_PIPE = "([^|]+)";

    /*
     * A regex to match everything, represents the metric name placeholder.
     * e.g. {metricName}
     */
    private static final String REGEX_GROUP_ALL = "(.*)";

    /*
     *  A regex to make sure the rest of the path before colon is ignored.
     *  Represents metric path suffix placeholder.
     */
    private static final String REGEX_GROUP_BEFORE_COLON = "(?:\\|[^:]+)?";

    /*
     *  A regex to set up a group after ignoring everything before colon.
     *  Represents * in metric path.
     */
    private static final String REGEX_GROUP_METRIC_SUFFIX = "(?:\\|[^:]+)?:(.*)";

    private final MetricExternalIdDefinition externalIdDefinition;
    private final Pattern metricPathPatternRegex;
    /**
     * Set by matchMetricPath and read by generateExternalId and addMetricAttributes(JsonWriter).
     * Those calls must follow a successful match for the same path, one path at a time per
     * instance.
     */
    private Matcher metricPathMatcher;
    private Map<String, Map<String, String>> metricVariableMap;
    private Map<String, String> variableMap;
    private String extensionType;
    private Map<String, String> metricAttributesMap;

    public ExternalIdExtractor(final MetricExternalIdDefinition externalIdDefinition, IndexedProperties properties) {
        this.externalIdDefinition = externalIdDefinition;
        this.metricPathPatternRegex = getMetricPathRegexPattern();
        this.extensionType = externalIdDefinition.getMetricExtensionType();
        this.metricVariableMap = new HashMap<>();
        this.variableMap = new HashMap<>();
        // Attributes are resolved once, here. Later changes to agent properties or environment
        // variables are not seen.
        addMetricAttributes(properties);
    }

    /**
     * Write all the static and dynamic attributes from the attribute map into the appendix,
     * replacing group placeholders with metric path segments.
     * e.g. TS.SystemName=Mattress
     * @param writer: JsonWriter object to append externalId in the appendix
     * @throws IOException 
     */
    public void addMetricAttributes(final JsonWriter writer) throws IOException {
        if (metricAttributesMap != null && !metricAttributesMap.isEmpty()) {           
            for (Map.Entry<String, String> entry: metricAttributesMap.entrySet()) {
                String value = entry.getValue();
                // Check if the value of an attribute is variable to be replaced
                if (value != null && value.startsWith("{") && value.endsWith("}")) {
                    String placeHolder = value.substring(1, value.length() - 1);
                    // Only numeric placeholders are replaced; other braced values are written
                    // unchanged. With three groups, "{2}" writes group 2, while "{0}" or "{4}"
                    // writes null, so the whole path (group 0) is never written.
                    if (isInteger(placeHolder)) {
                        int groupIndex = Integer.parseInt(placeHolder);
                        // metricPathMatcher must come from a successful match. Otherwise reading a
                        // group throws IllegalStateException.
                        value = groupIndex > 0 && groupIndex <= metricPathMatcher.groupCount()
                                ?  metricPathMatcher.group(groupIndex) : null;
                    }
                }
                writer.name(entry.getKey()).value(value);
            }
        }
    }

    /**
     * Add metrics attributes into metricVariableMap
     * @param pathIdentifier: metric path prefix that represents a dynamic metric path
     * @param attributeKey: metric attribute key
     * @param attributeValue: metric attribute value
     */
    public void addMetricAttributes(String pathIdentifier, String attributeKey, String attributeValue) {
        // If pathIdentifier is empty, set it as |
        if (StringUtils.isEmpty(pathIdentifier)) {
            // Null and empty identifiers share this one key.
            pathIdentifier = "|";
        }

        Map<String, String> attributeMap = metricVariableMap.get(pathIdentifier);

        if (attributeMap == null) {
            attributeMap = new HashMap<>(); 
            metricVariableMap.put(pathIdentifier, attributeMap);
        }

        // A repeated key for the same identifier overwrites the earlier value.
        attributeMap.put(attributeKey, attributeValue);
    }

    /**
     *  Get the extension used to recognize the external ids created by this ExternalIdExtractor
     * @return String: extension type
     */
    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Check if a metric path matched this ExternalIdExtractor
     * @param metricPath: metric path for matching
     * @return true or false: if this ExternalIdExtractor can match the metric 
     */
    public boolean matchMetricPath(final String metricPath) {
        // Replaced even when the match fails, so a failed call leaves a matcher whose groups
        // cannot be read.
        metricPathMatcher = metricPathPatternRegex.matcher(metricPath);
        return metricPathMatcher.matches();
    }

    /**
     * Create externalIds for a metric data according to the metricExternalId template defined
     * in the json.
     * @param metricPath: metric path
     * @param sourceToModelIDMapping: agent details
     * @param metricVariables: variables and their values defined in the externalId template
     * @return List<String> externalIds that match the metric path
     */
    public List<String> generateExternalId(final String metricPath,
                                           final String sourceToModelIDMapping,
                                           final Map<String, String> metricVariables) {

        // Add variables and their values to the variableMap
        addVariablesToMap(metricPath, sourceToModelIDMapping, metricVariables);
        List<String> externalIds = new ArrayList<>();
        for (int i = 0; i < externalIdDefinition.getExternalIds().size(); i++) {

            // Extract the metricExternalId template from the list
            String externalId = externalIdDefinition.getExternalIds().get(i);
            String newExternalId = externalId;

            // Replace a placeholder with the value specified in the definition
            for (String externalIdPlaceholder : extractPlaceholders(externalId)) {
                String replacement = externalIdPlaceholder;
                // If it is a integer placeholder, replace it with metric path segment.
                if (isInteger(externalIdPlaceholder)) {
                    // The index must not exceed groupCount, or group() throws
                    // IndexOutOfBoundsException.
                    replacement = metricPathMatcher.group(Integer.parseInt(externalIdPlaceholder));        
                }
                // If it is a variable placeholder, replace it with the variable value.
                if (variableMap.containsKey(externalIdPlaceholder)) {
                    // A variable with the same name as a number takes precedence over the metric
                    // path group.
                    replacement = variableMap.get(externalIdPlaceholder);
                }
                // Replace the externalId template value
                newExternalId = newExternalId.replace("{" + externalIdPlaceholder + "}", replacement);
            }

            // Combine all the externalIds
            externalIds.add(newExternalId);
        }
        return externalIds;
    }

    /**
     * Dynamic attributes are added after static ones, so a key present in both takes the dynamic
     * value.
     */
    private void addMetricAttributes(final IndexedProperties properties) {
        metricAttributesMap = new HashMap<>();
        addStaticAttributes();
        addDynamicAttributes(properties);
    }

    /**
     * Add all the static attributes into the metricAttributesMap
     * e.g. attributeKey=C:\\changelog.txt 
     */
    private void addStaticAttributes() {
        Map<String, String> staticAttributes =
                externalIdDefinition.getStaticAttributes();
        if (staticAttributes != null && !staticAttributes.isEmpty()) {
            metricAttributesMap.putAll(staticAttributes);
        }
    }

    /**
     * Add all the dynamic attributes into the metricAttributesMap
     * e.g. attributeKey={env:JAVA_HOME}
     * @param properties: APM Agent property
     */
    private void addDynamicAttributes(final IndexedProperties properties) {
        Map<String, String> dynamicAttributes =
                externalIdDefinition.getDynamicAttributes();
        if (dynamicAttributes != null && !dynamicAttributes.isEmpty()) {
            for (Map.Entry<String, String> entry: dynamicAttributes.entrySet()) {
                String replacement = entry.getValue();
                // Values must be wrapped in braces, e.g. "{prop:a.b}" gives ["prop", "a.b"]. Only
                // the part after the first colon is used. Other kinds keep the raw text, so "{3}"
                // stays and is later replaced by group 3 when written.
                String placeHolder = replacement.substring(1, replacement.length() - 1);
                String ValueAndType[] = placeHolder.split(":");

                switch (ValueAndType[0]) {
                    // Extract value of the property if the value is prop
                    case "prop":
                        // Null when the property is absent. The null is still stored under the
                        // key.
                        replacement = properties.getProperty(ValueAndType[1]); 
                        break;
                    // Extract value of the environment variable if the value is env
                    case "env":
                        replacement = System.getenv(ValueAndType[1]);
                        break;
                }

                // Add it if has a value or set it as null
                metricAttributesMap.put(entry.getKey(), replacement);
            }
        }
    }

    private Map<String, String> getVariableMap(final String metricPath) {
        for (Map.Entry<String, Map<String, String>> entry : metricVariableMap.entrySet()) {
            String key = entry.getKey();
            // The separator check stops "Host" from matching "Host2|...", while "Host|Agent:x"
            // does match. The first match in HashMap order wins.
            if (metricPath.startsWith(key + "|") || metricPath.startsWith(key + ":")) {
                return entry.getValue();
            }
        }
        return new HashMap<String, String>();
    }

    private Map<String, String> addVariablesToMap(final String metricPath,
                                                  final String sourceToModelIDMapping,
                                                  final Map<String, String> metricVariables) {
        int groupCount = metricPathMatcher.groupCount();
        // With no colon, lastIndexOf gives -1 and the whole path is used, e.g. "A|B:Count" gives
        // "Count".
        String metricName = metricPath.substring(metricPath.lastIndexOf(":") + 1);
        variableMap = new HashMap<>(getVariableMap(metricPath));

        if (groupCount > 0) {
            // Needs at least four pipe-separated parts, e.g. "x|h|n|p" gives agentHost=h,
            // agentName=n, agentProcess=p.
            String[] agentSource = sourceToModelIDMapping.split("\\|");
            variableMap.put("metricName", metricName);
            variableMap.put("agentHost", agentSource[1]);
            variableMap.put("agentProcess", agentSource[3]);
            variableMap.put("agentName", agentSource[2]);
            // Caller variables override the built-in names above.
            variableMap.putAll(metricVariables);
        }

        return variableMap;
    }

    /**
     * Signed values such as "+2" and "-1" count as integers; values outside the int range do not.
     */
    private static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Generate a regex for the metric path, in order to realize matching
     * @return Pattern object for metric path
     */
    private Pattern getMetricPathRegexPattern() {
        String metricPathRegex = externalIdDefinition.getMetricPathRegex();
        // Replace * with a regex that ignores the rest of the path before colon and captures the metric name
        metricPathRegex = metricPathRegex.replaceFirst("\\*", REGEX_GROUP_METRIC_SUFFIX);
        metricPathRegex = metricPathRegex.replaceAll("\\|", "\\\\|");
        // If only one element in the metric path is included,
        // setup the element as a group which make it possible to be replaced in externalId template
        metricPathRegex = metricPathRegex.replaceAll("\\{\\d+\\}",
                                                     REGEX_GROUP_BETWEEN_PIPE);
        // Replace {metricPathSuffix} for regex to make sure it always ignore everthing before colon
        metricPathRegex = metricPathRegex.replaceAll("\\{metricPathSuffix\\}",
                                                     REGEX_GROUP_BEFORE_COLON);
        metricPathRegex = metricPathRegex.replaceAll("\\{metricName\\}", REGEX_GROUP_ALL);
        return Pattern.compile(metricPathRegex);
    }

    private List<String> extractPlaceholders(String value) {
        // Compiled again on every call.
        Pattern pattern = Pattern.compile(REGEX_PLACE_HOLDER);
        Matcher matcher = pattern.matcher(value);
        List<String> valuePlaceholders = new ArrayList<>();
        // "{a}{b}" yields a and b. A repeated placeholder is listed twice.
        while (matcher.find()) {
            valuePlaceholders.add(matcher.group(1));
        }
        return valuePlaceholders;
    }
}
