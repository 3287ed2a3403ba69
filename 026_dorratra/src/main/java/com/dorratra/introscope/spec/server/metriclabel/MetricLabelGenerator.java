/*
 * Turns a user template into a label for each metric. The constructor picks an extractor once, and
 * extractMatchedPattern applies it to each metric. Input wrapped in slashes, such as "/a/b/",
 * takes the legacy regex route; anything else, such as "$host", is parsed as a template.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;

import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricLabelGenerator
{
    private Extractor fExtractor;
    /**
     * The pattern needs at least two characters, so a lone "/" is read as a plain template.
     */
    private Pattern sRegexPattern = Pattern.compile("^/.*/$");

    public MetricLabelGenerator(String patternAndReplacement) throws InvalidRegexException {
        Matcher regexMatcher = sRegexPattern.matcher(patternAndReplacement);
        
        if (!regexMatcher.matches())
        {
            fExtractor = new SimpleExpressionExtractor(patternAndReplacement);
        }
        else
        {
            fExtractor = new LegacyRegexExtractor(patternAndReplacement);
        }
    }

    public String extractMatchedPattern(Metric metric) {
    	return (fExtractor.extract(metric));
    }
    
    /** Appends the syntax help text. */
    public static void writeSyntaxHelpMessage(StringBuffer errorMessage)
    {
        // HelpBundle extends ResourceBundle, so getBundle loads that class by its name.
        ResourceBundle helpBundle = ResourceBundle.getBundle(HelpBundle.class.getName());
        errorMessage.append(helpBundle.getObject(HelpBundle.kHelp));
    }
}
