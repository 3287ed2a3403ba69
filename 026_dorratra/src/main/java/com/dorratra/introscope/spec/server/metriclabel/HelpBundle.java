/*
 * Supplies the syntax help for metric label templates as a ResourceBundle with one entry. getKeys
 * lists only kHelp, and handleGetObject builds the text in a StringWriter.
 * MetricLabelGenerator.writeSyntaxHelpMessage loads this class by name through
 * ResourceBundle.getBundle and appends the result.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class HelpBundle extends ResourceBundle
{   
    public static final String kHelp = "help"; //$NON-NLS-1$

    @Override
    public Enumeration<String> getKeys()
    {
        // ResourceBundle.containsKey and keySet rely on this set, and kHelp is the only key it
        // lists.
        return Collections.enumeration(Collections.singleton(kHelp));
    }
    
    @Override
    protected Object handleGetObject(String key)
    {
        // The key is not checked, so any key gets the same text. getObject calls this method on
        // every lookup, so the text is rebuilt each time.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.println("This field holds the template pattern for displaying metrics.  You can use"); //$NON-NLS-1$
        out.println("variables to substitute segments of the metric into the format string,"); //$NON-NLS-1$
        out.println("including:"); //$NON-NLS-1$
        out.println();
        out.println("  $domain"); //$NON-NLS-1$
        out.println("  $host"); //$NON-NLS-1$
        out.println("  $agentname"); //$NON-NLS-1$
        out.println("  $proc - process part of agent"); //$NON-NLS-1$
        out.println("  $agent - full agent spec: host, process, agent"); //$NON-NLS-1$
        out.println("  $metric - the part of the metric to the right of the ':'"); //$NON-NLS-1$
        out.println("  $path - everything after the agent, up to the ':'"); //$NON-NLS-1$
        // These indices follow PathExtractor: they count from 1, a negative index counts back from
        // the end, and an index of zero is rejected.
        out.println("  $path[n] - the indexed segment of the path, starting at 1"); //$NON-NLS-1$
        out.println("  $path[-m] - the indexed segment counting from the end"); //$NON-NLS-1$
        out.println("  $path[m:n] - the part of the path from segment m up to and including segment n"); //$NON-NLS-1$
        out.println();
        out.println("Advanced Options:"); //$NON-NLS-1$
        out.println();
        // Both $regex forms match against the metric URL without its domain. The one-argument form
        // reaches RegexExtractor through LegacyRegexExtractor, and the two-argument form reaches
        // RegexReplacementExtractor.
        out.println("$regex['pattern'] - The part of the full metric URL which matches the given"); //$NON-NLS-1$
        out.println("regular expression. If the pattern has a group, then only extract that group."); //$NON-NLS-1$
        out.println("Otherwise extract whatever is matched."); //$NON-NLS-1$
        out.println();          
        out.println("$regex['pattern','replacement'] - Replace the part of the full metric URL which"); //$NON-NLS-1$
        out.println("matches the given regular expression pattern with the given substitution pattern."); //$NON-NLS-1$
        out.println("Any capturing groups in pattern can be inserted into replacement using $"); //$NON-NLS-1$
        // print, not println, so the help ends without a line separator and anything appended
        // afterwards follows it directly.
        out.print("variables, where $1 is the first group, $2 is the second, etc."); //$NON-NLS-1$
        out.flush();
        return sw.toString();
    }
}
