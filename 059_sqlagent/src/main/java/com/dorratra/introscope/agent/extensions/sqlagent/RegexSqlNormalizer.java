/*
 * Rewrites SQL statement text using an ordered list of regular-expression rules read from agent
 * properties. Each rule pairs a pattern with a replacement format, a replace-all flag and a
 * case-sensitivity flag. A static initializer loads the rules once into five parallel lists
 * indexed by rule position, then registers a listener that rebuilds or swaps those lists under a
 * shared lock when the configuration changes. normalize copies the lists under that lock, applies
 * the rules in key order and returns the rewritten text cut to a maximum length, or null when no
 * rule matched.
 */
package com.dorratra.introscope.agent.extensions.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ISqlNormalizer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Rules live only in static state, so every instance applies the same shared configuration, and
 * normalize reads no instance field.
 */
public class RegexSqlNormalizer implements ISqlNormalizer
{
    private String fPatternRegex;
    
    private String fReplacementRegex;

    /**
     * Obtained once in the static initializer. It is left unassigned if obtaining the agent
     * throws.
     */
    private static IAgent fAgent;

    /**
     * Full property names join this prefix, a key and a suffix with dots. For keys "a, b" the
     * second rule reads "...regex.b.pattern", "...regex.b.replaceFormat", "...regex.b.replaceAll"
     * and "...regex.b.caseSensitive".
     */
    private static final String fRegexGroupPrefix = "introscope.agent.sqlagent.normalizer.regex";
    
    /**
     * Comma-separated rule keys. Their order fixes both the index of each rule in the lists and
     * the order in which normalize tries the rules.
     */
    private static final String fRegexGroupKeys = "introscope.agent.sqlagent.normalizer.regex.keys";
    
    /**
     * When true, normalize keeps applying later rules after a match instead of stopping at the
     * first one. It defaults to false when absent.
     */
    private static final String fRegexMatchFallThrough = fRegexGroupPrefix + ".matchFallThrough";
    
    private static final String fRegexCaseSensitiveSuffix = "caseSensitive";
    
    private static final String fPatternMatchSuffix = "pattern";
    
    private static final String fReplaceAllSuffix = "replaceAll";
    
    private static final String fReplaceFormatSuffix = "replaceFormat";
    
    private static final String fPropSeparator = ".";
    
    /**
     * Element i of this and the next four lists all belong to the i-th key in fGroupKeys, so the
     * lists must be filled and replaced together to keep indexes aligned. This list holds null for
     * a missing or empty pattern.
     */
    private static List fPatternMatchList = new ArrayList();
    
    /**
     * Boolean per rule: true rewrites every match with replaceAll, false only the first with
     * replaceFirst.
     */
    private static List fReplaceAllModeList = new ArrayList();
    
    /**
     * Replacement format per rule, or null when unset. normalize skips rules whose format is null.
     */
    private static List fReplaceFormatList = new ArrayList();
    
    /**
     * Boolean per rule that decides whether its pattern is compiled with or without
     * CASE_INSENSITIVE.
     */
    private static List fIsMatchCaseSensitiveList = new ArrayList();
    
    /**
     * Compiled Pattern per rule, or null when the pattern is unset or failed to compile. normalize
     * skips null entries.
     */
    private static List fCompiledPatternList = new ArrayList();
    
    private static boolean fShouldMatchFallThrough = false;
    
    /**
     * Trimmed key list currently in force, or null when unset or empty. The listener compares new
     * values against it to choose between clearing, rebuilding and re-evaluating the rules.
     */
    private static String fGroupKeys;
    
    /**
     * Guards the listener's updates of the lists and the fall-through flag, and the snapshot that
     * normalize takes of them.
     */
    private static Object fLock = new Object();
    
    private static IConfigurationListener fListener;
    
    /**
     * Runs once at class load, which the JVM serializes, so the initial load takes no lock.
     * initializeProperties must come first because initializeRegexGroups reads the fGroupKeys it
     * sets.
     */
    static
    {
        try
        {
            // If AgentNotAvailableException is thrown here, the empty catch below leaves all lists
            // empty and registers no listener.
            fAgent = AgentShim.getAgent();
            initializeProperties();
            initializeRegexGroups();
            
            // The fall-through flag is checked on its own. The key list then takes one of three
            // paths: keys removed clears all rules, keys added or changed rebuilds them from
            // scratch, and unchanged keys re-evaluate each rule's settings.
            fListener = new IConfigurationListener()
            {

                public void onChange(IndexedProperties props)
                {
                    //look for the fShouldMatchFallThrough property
                    boolean changedMatchFallThrough = props.getBooleanProperty(
                            fRegexMatchFallThrough, false);
                    // Only a real change of the flag is written and logged. The write happens
                    // under the lock so normalize reads the flag together with the lists.
                    if (changedMatchFallThrough != fShouldMatchFallThrough)
                    {
                        synchronized (fLock)
                        {
                            fShouldMatchFallThrough = changedMatchFallThrough;
                        }
                        fAgent
                                .IAgent_getModuleFeedback()
                                .info(
                                        "Statement Normalizer Extension: value of property "
                                                + fRegexMatchFallThrough
                                                + " has changed ");
                    }

                    String changedGroupKeys = props
                            .getTrimmedProperty(fRegexGroupKeys);
                    // An empty value counts as unset, as in initializeProperties, so an empty and
                    // a missing property compare equal.
                    if (changedGroupKeys != null
                            && changedGroupKeys.length() == 0)
                        changedGroupKeys = null;

                    // Keys were removed. The lists become empty, so normalize finds no rule and
                    // returns null.
                    if (changedGroupKeys == null && fGroupKeys != null)
                    {
                        //reinitialize
                        synchronized (fLock)
                        {
                            fGroupKeys = changedGroupKeys;
                            reInitializeLists();
                        }
                        fAgent.IAgent_getModuleFeedback().info(
                                "Statement Normalizer Extension: value of property "
                                        + fRegexGroupKeys + " has changed ");
                        fAgent
                                .IAgent_getModuleFeedback()
                                .warn(
                                        "Statement Normalizer Extension: value of property "
                                                + fRegexGroupKeys
                                                + " was not set ");
                    } else if (changedGroupKeys != null && fGroupKeys == null)
                    {
                        //load it again into the lists
                        synchronized (fLock)
                        {
                            // Keys newly set. The lists are replaced with empty ones first because
                            // initializeRegexGroups adds at index i and needs them to start empty.
                            // Note that it reads the agent's current properties, not props.
                            fGroupKeys = changedGroupKeys;
                            reInitializeLists();
                            initializeRegexGroups();
                        }
                        fAgent.IAgent_getModuleFeedback().info(
                                "Statement Normalizer Extension: value of property "
                                        + fRegexGroupKeys + " has changed ");
                    } else if (changedGroupKeys != null && fGroupKeys != null)
                    {
                        // Changed key text, such as "a,b" becoming "b,a", means old indexes no
                        // longer match the new rules. The rules are therefore rebuilt rather than
                        // compared entry by entry.
                        if (!(changedGroupKeys.equals(fGroupKeys)))
                        {
                            //fGroupKeys has changed, so reinitialize
                            synchronized (fLock)
                            {
                                fGroupKeys = changedGroupKeys;
                                reInitializeLists();
                                initializeRegexGroups();
                            }
                            fAgent.IAgent_getModuleFeedback().info(
                                    "Statement Normalizer Extension: value of property "
                                            + fRegexGroupKeys + " has changed ");
                        } else
                        {
                            //re evaluate the regex lists
                            synchronized (fLock)
                            {
                                // Same keys, so each rule's four settings are compared by index
                                // with the current lists, and only lists that changed are swapped.
                                reEvaluateRegexLists(changedGroupKeys, props);
                            }
                        }
                    }
                }
            };

            // Reached only when the initial load did not throw, so the listener is registered only
            // after the rules have been loaded.
            fAgent.addConfigurationListener(fListener);

        }
        //	catch it if there is no agent instance
        catch (AgentNotAvailableException ane)
        {
        }
        catch (Exception e)
        {
            // Other failures are logged and swallowed so class loading does not fail. Rules
            // appended before the failure stay in the lists.
            fAgent
                    .IAgent_getModuleFeedback()
                    .info(
                            "Statement Normalizer Extension: an exception was thrown while initializing "
                                    + e.getMessage());
            fAgent.IAgent_getModuleFeedback().debug(e);

        }
    }

    /**
     * Applies the rules in key order. With fall-through off, the first matching rule wins. With it
     * on, each later rule works on the output of earlier ones: for example, rule 1 turning "id =
     * 5" into "id = ?" before rule 2 runs on that result. maxLength must not be negative once a
     * rule has matched, since substring would then throw.
     */
    public String normalize(String rawSql, int maxLength)
    {
        //grab a local copy of the lists
        ArrayList patternMatchList;
        ArrayList replaceAllModeList;
        ArrayList replaceFormatList;
        ArrayList compiledPatternList;
        boolean shouldMatchFallThrough; 
        // Shallow copies taken under the lock form one consistent set. The listener installs new
        // list objects rather than mutating the copied ones, so the loop can run without holding
        // the lock.
        synchronized (fLock)
        {
            patternMatchList = (ArrayList) ((ArrayList) fPatternMatchList).clone();
            replaceAllModeList = (ArrayList) ((ArrayList)fReplaceAllModeList).clone();
            replaceFormatList = (ArrayList)((ArrayList)fReplaceFormatList).clone();
            ArrayList isMatchCaseSensitiveList = 
                (ArrayList)((ArrayList)fIsMatchCaseSensitiveList).clone();
            compiledPatternList = (ArrayList)((ArrayList)fCompiledPatternList).clone();
            shouldMatchFallThrough = fShouldMatchFallThrough;
        }
        boolean replacedAtleastOnce = false;
        String patternString = null;
        String replaceString = null;
        // All five lists hold one entry per key, so index i addresses the same rule in each of
        // them.
        for ( int i =0 ; i < patternMatchList.size(); i++ )
        {
            try
            {
                Pattern myPattern = (Pattern) compiledPatternList.get(i);
                patternString = (String) patternMatchList.get(i);
                replaceString = (String) replaceFormatList.get(i);
                // Rules with no compiled pattern or no replacement format are skipped silently.
                if (myPattern != null && replaceString != null )
                {
                    Matcher myMatcher = myPattern.matcher(rawSql);
                    if (myMatcher.find())
                    {
                        boolean replaceAllMode = ((Boolean) replaceAllModeList
                                .get(i)).booleanValue();
                        // Matcher interprets the replacement format, so "$1" inserts group 1, and
                        // a literal "$" or "\" must be escaped. A bad group reference throws and
                        // is caught below.
                        if (replaceAllMode)
                            rawSql = myMatcher.replaceAll(replaceString);
                        else
                            rawSql = myMatcher.replaceFirst(replaceString);
                        replacedAtleastOnce = true;
                        // Without fall-through, the loop ends at the first rule that matched.
                        // Rules that find no match never stop the loop.
                        if (!shouldMatchFallThrough)
                            break;
                    }
                }
            } 
            catch(Exception e)
            {
                // The failing rule is logged and skipped. The loop continues with the next rule
                // and keeps any rewriting already done.
                fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: exception was thrown for the pattern " + 
                        patternString + " and replace format " + replaceString + ", check the syntax. Pattern will be ignored");
                fAgent.IAgent_getModuleFeedback().debug(e);
            }
        }
        // When no rule matched, the result is null, not the unchanged input.
        if (!replacedAtleastOnce)
        {
            fAgent.IAgent_getModuleFeedback().debug("RegexSqlNormalizer: none of the configured regex patterns matched for input sql " + rawSql);
            return null;
        } else if (rawSql.length() > maxLength)
        {
            // Example: with maxLength 10, a rewritten "SELECT * FROM t" becomes "SELECT * F".
            // Truncation is reached only when some rule matched.
            rawSql = rawSql.substring(0, maxLength);
        }
        return rawSql;
    }
    
    /**
     * Reads the fall-through flag and key list from the agent's current properties. An empty key
     * list becomes null and, like a missing one, produces a warning.
     */
    private static void initializeProperties()
    {
        fShouldMatchFallThrough = fAgent.IAgent_getIndexedProperties().getBooleanProperty(fRegexMatchFallThrough, false);
        fGroupKeys = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(fRegexGroupKeys);
        if (fGroupKeys != null && fGroupKeys.length() == 0)
            fGroupKeys = null;
        if (fGroupKeys == null)
        {
            fAgent.IAgent_getModuleFeedback().warn(
                    "Statement Normalizer Extension: " + "value of property "
                            + fRegexGroupKeys + " was not set ");
        }
    }
    
    /**
     * Installs new empty lists rather than clearing the old ones. The listener calls this under
     * the lock, before initializeRegexGroups fills the lists from index 0.
     */
    private static void reInitializeLists()
    {
        fPatternMatchList = new ArrayList();
        fReplaceAllModeList = new ArrayList();
        fReplaceFormatList = new ArrayList();
        fIsMatchCaseSensitiveList = new ArrayList();
        fCompiledPatternList = new ArrayList();
    }
    
    /**
     * Builds five new lists from props and compares each rule with the same index in the current
     * lists. This relies on groupKeys having the same key count as when those lists were built.
     * Only lists whose setting changed for some rule are published; the others keep their existing
     * objects.
     */
    private static void reEvaluateRegexLists(String groupKeys, IndexedProperties props)
    {
        //reevaluate all the lists
        ArrayList patternMatchList = new ArrayList();
        ArrayList replaceAllModeList = new ArrayList();
        ArrayList replaceFormatList = new ArrayList();
        ArrayList isMatchCaseSensitiveList = new ArrayList();
        ArrayList compiledPatternList = new ArrayList();
        List[] regexLists = { patternMatchList, replaceAllModeList,
                replaceFormatList, isMatchCaseSensitiveList, compiledPatternList };

        // Each flag records whether any rule changed that setting. A single changed rule causes
        // the whole list for that setting to be replaced.
        boolean changedPattern = false;
        boolean changedReplaceAllMode = false;
        boolean changedReplaceFormat = false;
        boolean changedCaseSensitivity = false;
        
        if (groupKeys != null && groupKeys.length() > 0)
        {
            // Splitting then trimming turns "a, b" into keys "a" and "b". An empty segment, as in
            // "a,,b", yields key "" and property names with a doubled dot such as
            // "...regex..pattern".
            String[] strtok = groupKeys.split(",");
            for (int i = 0; i < strtok.length; i++)
            {
                String prefixWithKey = fRegexGroupPrefix + fPropSeparator
                        + strtok[i].trim();
                String patternMatchProp = prefixWithKey + fPropSeparator
                        + fPatternMatchSuffix;
                String replaceAllProp = prefixWithKey + fPropSeparator
                        + fReplaceAllSuffix;
                String replaceFormatProp = prefixWithKey + fPropSeparator
                        + fReplaceFormatSuffix;
                String caseSensitiveProp = prefixWithKey + fPropSeparator
                        + fRegexCaseSensitiveSuffix;
                String patternString = props.getTrimmedProperty(patternMatchProp);
                if (patternString != null && patternString.length() == 0)
                    patternString = null;
                
                // A pattern that was set before but is now unset counts as a change, with a
                // warning that a listed key needs a pattern.
                if (patternString == null)
                {
                    if (fPatternMatchList.get(i) != null)
                    {
                        //the property has changed because it was not set now but was set earlier
                        fAgent.IAgent_getModuleFeedback().info( "Statement Normalizer Extension: " + 
                                "value of property " + patternMatchProp + " has changed"); 

                        fAgent
                        .IAgent_getModuleFeedback()
                        .warn(
                                        "Statement Normalizer Extension: value for the property "
                                                + patternMatchProp
                                                + " was not set. This is a non-optional property when the regex key is set");
                        changedPattern = true;
                    }
                } else if (!patternString.equals(fPatternMatchList.get(i)))
                {
                    fAgent.IAgent_getModuleFeedback().info( "Statement Normalizer Extension: " + 
                            "value of property " + patternMatchProp + " has changed"); 
                    changedPattern = true;
                }
                // Replacement formats follow the same rules as patterns: empty counts as unset,
                // and both removal and a new value count as a change.
                String replaceString = props.getTrimmedProperty(replaceFormatProp);
                if (replaceString != null && replaceString.length() == 0)
                    replaceString = null;
                if (replaceString == null)
                {
                    if (fReplaceFormatList.get(i) != null)
                    {
                        fAgent.IAgent_getModuleFeedback().info( "Statement Normalizer Extension: " + 
                                "value of property " + replaceFormatProp + " has changed"); 
    
                        fAgent
                        .IAgent_getModuleFeedback()
                        .warn(
                                "Statement Normalizer Extension: value for the property "
                                                + replaceFormatProp
                                                + " was not set. This is a non-optional property when the regex key is set");
                        changedReplaceFormat = true;
                    }
                } else if (!replaceString.equals(fReplaceFormatList.get(i)))
                {
                    fAgent.IAgent_getModuleFeedback().info( "Statement Normalizer Extension: " + 
                            "value of property " + replaceFormatProp + " has changed"); 
                    changedReplaceFormat = true;
                }

                boolean replaceAllMode = props.getBooleanProperty(replaceAllProp,false);
                boolean caseSensitivityMode = props.getBooleanProperty(caseSensitiveProp, false);
                // Both flags default to false, so a missing property compares equal to an explicit
                // false.
                if (replaceAllMode != ((Boolean)fReplaceAllModeList.get(i)).booleanValue() )
                {
                    fAgent.IAgent_getModuleFeedback().info( "Statement Normalizer Extension: " + 
                            "value of property " + replaceAllProp + " has changed"); 
                    changedReplaceAllMode = true;
                }
                if (caseSensitivityMode != ((Boolean)fIsMatchCaseSensitiveList.get(i)).booleanValue())
                {
                    fAgent.IAgent_getModuleFeedback().info( "Statement Normalizer Extension: " + 
                            "value of property " + caseSensitiveProp + " has changed");
                    changedCaseSensitivity = true;
                }
                patternMatchList.add(i, patternString);
                replaceAllModeList.add(i, new Boolean(props.getBooleanProperty(replaceAllProp,false)));
                replaceFormatList.add(i, replaceString);
                
                isMatchCaseSensitiveList.add(i, new Boolean(props.getBooleanProperty(caseSensitiveProp, false)));
                boolean caseSensitiveness = false;
                // The flag used for compiling comes from the new value once any rule so far
                // changed case sensitivity; otherwise it comes from the current list.
                if (changedCaseSensitivity)
                    caseSensitiveness = ((Boolean)isMatchCaseSensitiveList.get(i)).booleanValue();
                else
                    caseSensitiveness = ((Boolean)fIsMatchCaseSensitiveList.get(i)).booleanValue();
                // Every pattern is recompiled on each re-evaluation. A syntax error stores null,
                // so normalize skips that rule until its pattern is corrected.
                if (patternString != null)
                {
                    try
                    {
                        Pattern compiledPattern;
                        if (caseSensitiveness)
                            compiledPattern = Pattern.compile(patternString);
                        else
                            compiledPattern = Pattern.compile(patternString,
                                Pattern.CASE_INSENSITIVE);
                        compiledPatternList.add(i, compiledPattern);
                    } catch (PatternSyntaxException e)
                    {
                        fAgent
                                .IAgent_getModuleFeedback()
                                .error(
                                        "RegexSqlNormalizer: PatternSyntaxException was thrown for "
                                                + patternString
                                                + ", check your syntax. Pattern will be ignored");
                        fAgent.IAgent_getModuleFeedback().debug(e);
                        compiledPatternList.add(i, null);
                    }
                }
                else
                {
                    compiledPatternList.add(i, null);
                }
            }
            // A pattern change publishes both the text list and the compiled list, so the two stay
            // paired.
            if (changedPattern)
            {
                fPatternMatchList = patternMatchList;
                fCompiledPatternList = compiledPatternList;
            }
            if (changedReplaceFormat)
            {
                fReplaceFormatList = replaceFormatList;
            }
            if (changedReplaceAllMode)
            {
                fReplaceAllModeList = replaceAllModeList;
            }
            // A case-sensitivity change also publishes the compiled list, because the same pattern
            // text compiles to a different Pattern.
            if (changedCaseSensitivity)
            {
                fIsMatchCaseSensitiveList = isMatchCaseSensitiveList;
                fCompiledPatternList = compiledPatternList;
            }
        }        
    }

    /**
     * Appends one entry per key to each of the five lists, reading the agent's current properties.
     * The lists must be empty on entry so that the entry added at index i lands at position i.
     */
    private static void initializeRegexGroups()
    {
        String groupKeys = fGroupKeys;
        if (groupKeys != null && groupKeys.length() > 0)
        {
            String[] strtok = groupKeys.split(",");
            for (int i = 0; i < strtok.length; i++)
            {
                String prefixWithKey = fRegexGroupPrefix + fPropSeparator
                        + strtok[i].trim();
                String patternMatchProp = prefixWithKey + fPropSeparator
                        + fPatternMatchSuffix;
                String replaceAllProp = prefixWithKey + fPropSeparator
                        + fReplaceAllSuffix;
                String replaceFormatProp = prefixWithKey + fPropSeparator
                        + fReplaceFormatSuffix;
                String caseSensitiveProp = prefixWithKey + fPropSeparator
                        + fRegexCaseSensitiveSuffix;
                String patternString = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(
                        patternMatchProp);
                String replaceString = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(
                        replaceFormatProp);
                if (patternString != null && patternString.length() == 0)
                    patternString = null;
                if (replaceString != null && replaceString.length() == 0)
                    replaceString = null;
                // Every key adds an entry to every list, even when its pattern or format is
                // missing, so all five lists keep the same length.
                fPatternMatchList.add(i, patternString);
                fReplaceAllModeList.add(i, new Boolean(fAgent.IAgent_getIndexedProperties()
                        .getBooleanProperty(replaceAllProp, false)));
                fReplaceFormatList.add(i, replaceString);
                fIsMatchCaseSensitiveList.add(i, new Boolean(fAgent
                        .IAgent_getIndexedProperties().getBooleanProperty(caseSensitiveProp, false)));
                if (patternString == null)
                {
                    fAgent
                            .IAgent_getModuleFeedback()
                            .warn(
                                    "Statement Normalizer Extension: value for the property "
                                            + patternMatchProp
                                            + " was not set. This is a non-optional property when the regex key is set");
                    fCompiledPatternList.add(i, null);
                } else
                {
                    // Case sensitivity defaults to false, so a pattern matches case-insensitively
                    // unless its caseSensitive property is true.
                    boolean caseSensitiveness = ((Boolean) fIsMatchCaseSensitiveList
                            .get(i)).booleanValue();
                    try
                    {
                        Pattern compiledPattern;
                        if (caseSensitiveness)
                            compiledPattern = Pattern.compile(patternString);
                        else
                            compiledPattern = Pattern.compile(patternString,
                                    Pattern.CASE_INSENSITIVE);
                        fCompiledPatternList.add(i, compiledPattern);
                    } catch (PatternSyntaxException e)
                    {
                        fAgent
                                .IAgent_getModuleFeedback()
                                .error(
                                        "RegexSqlNormalizer: PatternSyntaxException was thrown for "
                                                + patternString
                                                + ", check your syntax. Pattern will be ignored");
                        fAgent.IAgent_getModuleFeedback().debug(e);
                        // A pattern that fails to compile is stored as null, which normalize
                        // skips, while the other rules stay active.
                        fCompiledPatternList.add(i, null);
                    }
                }
                // A missing format only produces a warning. The rule stays in the lists, but
                // normalize skips it because its format is null.
                if (replaceString == null)
                    fAgent.IAgent_getModuleFeedback().warn(
                            "Statement Normalizer Extension: "
                                    + "value for the property "
                                    + replaceFormatProp
                                    + " was not set. This is a non-optional property when the regex key is set");
            }
        }
        
    }
}
