/*
 * Rewrites SQL statement text with an ordered set of regex rules read from agent properties,
 * returning the rewritten text or null when no rule matched. The static initializer reads the
 * fall-through flag and the comma-separated group keys, then fills five parallel static lists
 * where entry i holds the pattern, replace-all flag, replacement, case flag and compiled Pattern
 * for the i-th key. It also registers a configuration listener that clears, rebuilds or
 * selectively refreshes those lists when properties change. All of this shared state is swapped
 * under fLock, and normalize copies it under the same lock before matching.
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
 * Instances hold no state of their own; every instance reads the same static rule lists, so the
 * empty constructor is enough.
 */
public class RegexSqlNormalizer implements ISqlNormalizer 
{
    /**
     * Obtained once in the static initializer and used for reading properties, logging feedback
     * and registering the listener.
     */
    private static IAgent fAgent;
    
    private String fPatternRegex;
    private String fReplacementRegex;
    /**
     * Per-key property names are built as prefix + "." + key + "." + suffix, so key "a" reads
     * introscope.agent.sqlagent.normalizer.regex.a.pattern, .replaceAll, .replaceFormat and
     * .caseSensitive.
     */
    private static final String fRegexGroupPrefix = "introscope.agent.sqlagent.normalizer.regex"; 
    /**
     * Comma-separated group keys; their order fixes the index of each rule in the parallel lists
     * and the order normalize tries them.
     */
    private static final String fRegexGroupKeys = "introscope.agent.sqlagent.normalizer.regex.keys";
    /**
     * When true, normalize keeps applying later rules after a match, each to the already rewritten
     * text, instead of stopping at the first match.
     */
    private static final String fRegexMatchFallThrough = "introscope.agent.sqlagent.normalizer.regex.matchFallThrough"; 
    private static final String fRegexCaseSensitiveSuffix = "caseSensitive";
    private static final String fPatternMatchSuffix = "pattern"; 
    private static final String fReplaceAllSuffix = "replaceAll";
    private static final String fReplaceFormatSuffix = "replaceFormat"; 
    private static final String fPropSeparator = "."; 
    
    /**
     * Five parallel lists indexed by the key's position in the group-keys value; a null pattern,
     * replacement or compiled Pattern at index i makes normalize skip rule i.
     */
    private static List fPatternMatchList = new ArrayList();
    private static List fReplaceAllModeList = new ArrayList();
    private static List fReplaceFormatList = new ArrayList();
    private static List fIsMatchCaseSensitiveList = new ArrayList();
    /**
     * Holds null where the pattern was unset or failed to compile, so indices stay aligned with
     * the other lists.
     */
    private static List fCompiledPatternList = new ArrayList();
    private static boolean fShouldMatchFallThrough =  false;
    /**
     * Last seen trimmed keys value, kept null when unset or empty so the listener can tell added,
     * removed and edited keys apart.
     */
    private static String fGroupKeys;
    /**
     * Guards replacement of the lists, the keys and the flag; normalize only holds it while
     * copying.
     */
    private static Object fLock = new Object();

    private static IConfigurationListener fListener;
    /**
     * Runs once when the class loads; initializeProperties must set fGroupKeys before
     * initializeRegexGroups reads it. If the agent is not available, the lists stay empty and no
     * listener is registered, so no rule can match.
     */
    static 
    {        
        try 
        {
            fAgent = AgentShim.getAgent();         
            initializeProperties();
            initializeRegexGroups();
            fListener = new IConfigurationListener() 
            {

            	// Updates the flag, then handles the keys in four cases: removed (lists emptied),
            	// newly set or changed text (full rebuild from the agent's indexed properties), or
            	// unchanged text (each key's settings compared against the current lists using
            	// props).
            	public void onChange(IndexedProperties props)
        		{
        		    // matchFallThrough can be set to "true" or "false"
            		boolean changedMatchFallThrough = props.getBooleanProperty(RegexSqlNormalizer.fRegexMatchFallThrough, false);
            		
            		// Assigns and logs only when the value really differs from the current one.
            		if(changedMatchFallThrough != fShouldMatchFallThrough)
            		{
            			synchronized ( fLock )
            			{
            				fShouldMatchFallThrough = changedMatchFallThrough;
            			}
            				
            			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
            					RegexSqlNormalizer.fRegexMatchFallThrough + " has changed ");
            		}
            		
            		String changedGroupKeys =props.getTrimmedProperty(RegexSqlNormalizer.fRegexGroupKeys);
            		
            		// An empty keys value is treated like a missing one, matching how
            		// initializeProperties stores it as null.
            		if(changedGroupKeys!= null && changedGroupKeys.length() == 0)
            		{
            		   changedGroupKeys = null;	
            		}
            		
            		// Keys were removed: the lists become empty, so normalize finds no rule and
            		// returns null for every statement.
            		if(changedGroupKeys == null && fGroupKeys != null )
            		{
            			synchronized ( fLock )
            			{
            				fGroupKeys = changedGroupKeys;
            				reInitializeLists();
            			}
            			
            			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
            					RegexSqlNormalizer.fRegexGroupKeys + " has changed ");
            			fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value of property " + 
            					RegexSqlNormalizer.fRegexGroupKeys + " was not set ");
            		}
            		
            		else if(changedGroupKeys != null && fGroupKeys == null )
            		{
            			synchronized ( fLock )
            			{
            				fGroupKeys = changedGroupKeys;
            				reInitializeLists();
            				initializeRegexGroups();
            			}
            			
            			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
            					RegexSqlNormalizer.fRegexGroupKeys + " has changed ");
            		}
            		
            		else if(changedGroupKeys != null && fGroupKeys != null )
            		{
            			// Any textual difference, including reordering or extra spaces such as
            			// "a,b" versus "a, b", triggers a full rebuild.
            			if(!changedGroupKeys.equals(fGroupKeys))
            			{
            				synchronized ( fLock )
                			{
            					fGroupKeys = changedGroupKeys;
            					reInitializeLists();
            					initializeRegexGroups();
            				}
            				
            				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
                					RegexSqlNormalizer.fRegexGroupKeys + " has changed ");
            			}
            			
            			else
            			{
            				// Same key list: only per-key settings may have changed, and
            				// reEvaluateRegexLists publishes just the list kinds that differ.
            				synchronized ( fLock )
                			{
            					RegexSqlNormalizer.reEvaluateRegexLists(changedGroupKeys, props);
            				}
            				
            			}          			
            		}
            		
        		}               
            };
            
            fAgent.addConfigurationListener(fListener);
        }
        catch (AgentNotAvailableException e) {}
        catch ( Exception e )
        {
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: an exception was thrown while initializing " + e.getMessage());
            fAgent.IAgent_getModuleFeedback().debug(e);
        }
    }
    
	public RegexSqlNormalizer() 
    {
    }

	/**
	 * Tries rules in index order on rawSql. With rules [r0, r1] and fall-through off, a match by
	 * r0 ends the loop and r1 is never tried; with fall-through on, r1 runs on r0's output.
	 * Returns null when no rule matched, otherwise the result cut to maxLength characters.
	 */
	public String normalize(String rawSql, int maxLength) 
    {        
        /*
         * We need to acquire a lock when reading the patterns.
         * We make a quick copy of the configured lists and release 
         * the global lock before matching.
         */
		
		ArrayList patternMatchList;
		ArrayList replaceAllModeList;
		ArrayList replaceFormatList;
		ArrayList compiledPatternList;
		boolean shouldMatchFallThrough;
		boolean replacedAtleastOnce;
		String patternString =null;
		String replaceString = null;
		
		// The clones are shallow, which is enough because the elements (String, Boolean, Pattern)
		// are immutable; the listener replaces the static lists rather than editing these copies.
		synchronized ( fLock )
		{
		    patternMatchList = (ArrayList) ((ArrayList) fPatternMatchList).clone();
		    replaceAllModeList = (ArrayList) ((ArrayList) fReplaceAllModeList).clone();
		    replaceFormatList = (ArrayList) ((ArrayList) fReplaceFormatList).clone();
		    ArrayList isMatchCaseSensitiveList = (ArrayList) ((ArrayList) fIsMatchCaseSensitiveList).clone();
		    compiledPatternList = (ArrayList) ((ArrayList) fCompiledPatternList).clone();
		    shouldMatchFallThrough = fShouldMatchFallThrough;
		    replacedAtleastOnce = false;
		}
		
        // Loop length comes from the pattern list; the other lists are read at the same index i.
        for (int i = 0; i < patternMatchList.size(); i++)
        {
          try
		   {	
        	  Pattern myPattern = (Pattern) compiledPatternList.get(i);
			  patternString = (String) patternMatchList.get(i);
     		  replaceString = (String) replaceFormatList.get(i);
			  
     		  // A rule with an unset or invalid pattern, or with no replaceFormat, is skipped and
     		  // never counts as a match.
     		  if (myPattern != null && replaceString != null)
			  {
				  Matcher myMatcher = myPattern.matcher(rawSql);
				  // find gates the replacement so only a real match sets replacedAtleastOnce;
				  // replaceAll and replaceFirst reset the matcher and scan again from the start.
				  if (myMatcher.find())
				  {   
					  // Per-rule flag, false by default, so only the first occurrence is replaced
					  // unless replaceAll is set. In the replacement, $n refers to capture groups
					  // and $ or \ must be escaped to be literal.
					  if (((Boolean) replaceAllModeList.get(i)).booleanValue())
					  {
						  rawSql = myMatcher.replaceAll(replaceString);
					  }
					  else
					  {
						  rawSql = myMatcher.replaceFirst(replaceString);
					  }
					  replacedAtleastOnce = true;
				      // Without fall-through, the first rule that matches is the only one applied.
				      if(!shouldMatchFallThrough)
					  {
				    	  break;
					  }
				  }
			  }
		   }
		   catch (Exception e)
		   {
		       // A failing rule, for example one whose replacement names a group the pattern
		       // lacks, is logged and the loop moves on to the next rule.
		       fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: exception was thrown for the pattern " + 
		                patternString  + " and replace format " +  replaceString + ", check the syntax. " + "Pattern will be ignored"  );
			   fAgent.IAgent_getModuleFeedback().debug(e);
		   }
        }

        // An unmatched statement yields null rather than the original text.
        if (!replacedAtleastOnce){
        	fAgent.IAgent_getModuleFeedback().debug("RegexSqlNormalizer: none of the configured regex patterns matched for input sql " + rawSql );
        	return null;
        }
        
        // Truncation comes after rewriting, so the limit applies to the normalized text; for
        // example, a 120-character result with maxLength 100 keeps characters 0 to 99.
        if (rawSql.length() > maxLength)
            rawSql = rawSql.substring(0, maxLength);
        
        return rawSql;
    }
    
    
	
	/**
	 * Reads the flag with a default of false and the trimmed keys; an empty keys value is stored
	 * as null and logged as a warning.
	 */
	private static void initializeProperties()
	{
		fShouldMatchFallThrough =
			fAgent.IAgent_getIndexedProperties().getBooleanProperty(fRegexMatchFallThrough, false);
		
		fGroupKeys = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(fRegexGroupKeys);
		
		if(fGroupKeys == null || fGroupKeys != null && fGroupKeys.length() == 0)
		{
		    fGroupKeys = null;
		    fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value of property " +
             	RegexSqlNormalizer.fRegexGroupKeys + " was not set ");
		}
		
	}
	
	/**
	 * Assigns fresh empty lists rather than clearing the old ones; callers hold fLock so normalize
	 * never sees a mix of old and new lists.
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
	 * Builds new lists for every key from props and compares each key's values with the current
	 * entry at the same index. Only list kinds with a difference are published; for example, if
	 * only key a's replaceAll changed from false to true, only fReplaceAllModeList is replaced.
	 */
	private static void reEvaluateRegexLists(String groupKeys,IndexedProperties props)
	{
		ArrayList patternMatchList = new ArrayList();
        ArrayList replaceAllModeList = new ArrayList();
        ArrayList replaceFormatList = new ArrayList();
        ArrayList isMatchCaseSensitiveList = new ArrayList();
        ArrayList compiledPatternList = new ArrayList();
        
        boolean changedPattern = false;
        boolean changedReplaceAllMode = false;
        boolean changedReplaceFormat = false ;
        boolean changedCaseSensitivity = false;
        
        List[] lists = new List[]{patternMatchList,replaceAllModeList,replaceFormatList,isMatchCaseSensitiveList,compiledPatternList};
     
        if(groupKeys != null && groupKeys.length() > 0)
		{
			String[] strtok = groupKeys.split(",");
			
            for ( int i = 0; i < strtok.length; i++ )
            {
                String patternMatchProp, replaceAllProp, replaceFormatProp;
                String prefixWithKey, caseSensitiveProp;
                
                // Each key is trimmed, so "a, b" yields keys "a" and "b".
                prefixWithKey = fRegexGroupPrefix + "." + strtok[i].trim();
                
                patternMatchProp = prefixWithKey + fPropSeparator + fPatternMatchSuffix;
                replaceAllProp = prefixWithKey + fPropSeparator + fReplaceAllSuffix;
                replaceFormatProp = prefixWithKey + fPropSeparator + fReplaceFormatSuffix;
                caseSensitiveProp = prefixWithKey + fPropSeparator + fRegexCaseSensitiveSuffix;
                
                String patternString = props.getTrimmedProperty(patternMatchProp);
                
                if (patternString != null && patternString.length() == 0)
                    patternString = null;

                // A pattern that is now unset while the current entry is set counts as a change,
                // and the warning notes the pattern is required.
                if(patternString == null)
                {
                	if(fPatternMatchList.get(i)!= null)
                	{
                		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
             				patternMatchProp + " has changed");
                		fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " +
                        				patternMatchProp + " was not set. This is a non-optional property when the regex key is set");
                		changedPattern = true;
                	}
                }
                else if(!patternString.equals((String)fPatternMatchList.get(i)))
                {
                	fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
         				patternMatchProp + " has changed");
                	changedPattern = true;
                }
                                
                String replaceString = props.getTrimmedProperty(replaceFormatProp);
                
                if (replaceString != null && replaceString.length() == 0)
                    replaceString = null;
                
                if(replaceString == null)
                {
                	if(fReplaceFormatList.get(i)!= null)
                	{
                		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
             				replaceFormatProp + " has changed");
                		fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " +
                				replaceFormatProp + " was not set. This is a non-optional property when the regex key is set");
                	
                		changedReplaceFormat = true;
                	}
                }
                
                else if(!replaceString.equals((String)fReplaceFormatList.get(i)))
                {
                	fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
         				replaceFormatProp + " has changed");
                	changedReplaceFormat = true;
                }
                                
                // Both flags default to false when their property is absent.
                boolean replaceAllMode = props.getBooleanProperty(replaceAllProp, false);
                boolean caseSensitivityMode = props.getBooleanProperty(caseSensitiveProp,false);
             
                if(replaceAllMode != ((Boolean)fReplaceAllModeList.get(i)).booleanValue())
                {
                	fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
         				replaceAllProp + " has changed");
                	changedReplaceAllMode = true;
                }
                
                if(caseSensitivityMode != ((Boolean)fIsMatchCaseSensitiveList.get(i)).booleanValue())
                {
                	fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " +
         				caseSensitiveProp + " has changed");
                	changedCaseSensitivity = true;
                }
                                
                patternMatchList.add(i, patternString);
                replaceAllModeList.add(i, new Boolean(props.getBooleanProperty(replaceAllProp, false)));
                replaceFormatList.add(i, replaceString);
                isMatchCaseSensitiveList.add(i, new Boolean(props.getBooleanProperty(caseSensitiveProp, false)));
                
                Pattern compiledPattern = null;
                boolean caseSensitiveness;
                
                // changedCaseSensitivity stays true once any earlier key changed, but both
                // branches give the same value: when this key did not change, the stored flag
                // equals the newly read one.
                if(changedCaseSensitivity)
                {
                	caseSensitiveness = ((Boolean)isMatchCaseSensitiveList.get(i)).booleanValue();
                }
                else
                {
                  caseSensitiveness = ((Boolean)fIsMatchCaseSensitiveList.get(i)).booleanValue();	
                }
                
                // An unset or uncompilable pattern is stored as null so indices stay aligned and
                // normalize skips the rule.
                if(patternString != null)
                {
                    try
                    {
                        if(caseSensitiveness)
                        {
                            compiledPattern = Pattern.compile(patternString);
                        }
                        else
                        {
                            compiledPattern = Pattern.compile(patternString,Pattern.CASE_INSENSITIVE);
                        }
                        compiledPatternList.add(i, compiledPattern);
                    }
                    catch(PatternSyntaxException pse)
                    {
                        fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: PatternSyntaxException was thrown " +
                        		"for " + patternString + ", check your syntax. " +
                                "Pattern will be ignored" );  
                        fAgent.IAgent_getModuleFeedback().debug(pse);
                        compiledPatternList.add(i, null);
                    }
                }
                else
                {
                    compiledPatternList.add(i, null);
                }
            }
            
            // Filling out the pipeline and values only if the respective value was changed
            if(changedPattern)
            {
            	fPatternMatchList = patternMatchList;
            	fCompiledPatternList = compiledPatternList;
            }
            
            if(changedReplaceFormat)
            {
            	fReplaceFormatList = replaceFormatList;
            }
            
            if(changedReplaceAllMode)
            {
            	fReplaceAllModeList = replaceAllModeList;
            }
            
            if(changedCaseSensitivity)
            {
            	fIsMatchCaseSensitiveList = isMatchCaseSensitiveList;
            	fCompiledPatternList = compiledPatternList;
            }
            
		}
	}

	/**
	 * Appends one entry per key to the current static lists, read from the agent's indexed
	 * properties; it expects empty lists, as at startup or after reInitializeLists. Missing values
	 * are logged and stored as null rather than dropped, keeping every list the same length.
	 */
	private static void initializeRegexGroups()
	{
		
		String groupKeys = fGroupKeys;
        
		if(groupKeys != null && groupKeys.length() > 0)
		{
			// An empty segment, as in "a,,b", still gets an entry; its property names end in
			// "regex..pattern" and so on.
			String [] strtok = groupKeys.split(",");
			
			for ( int i = 0; i < strtok.length; i++ )
			{
				String patternMatchProp, replaceAllProp, replaceFormatProp;
				String prefixWithKey, caseSensitiveProp;
				prefixWithKey = fRegexGroupPrefix + "." + strtok[i].trim();
			
				patternMatchProp = prefixWithKey + fPropSeparator + fPatternMatchSuffix;
				replaceAllProp = prefixWithKey + fPropSeparator + fReplaceAllSuffix;
				replaceFormatProp = prefixWithKey + fPropSeparator + fReplaceFormatSuffix;
				caseSensitiveProp = prefixWithKey + fPropSeparator + fRegexCaseSensitiveSuffix;
			
				String patternString =
					fAgent.IAgent_getIndexedProperties().getTrimmedProperty(patternMatchProp);
			
				String replaceString =
					fAgent.IAgent_getIndexedProperties().getTrimmedProperty(replaceFormatProp);
			
				if (patternString != null && patternString.length() == 0)
					patternString = null;
			
				if (replaceString != null && replaceString.length() == 0)
					replaceString = null;
			
				fPatternMatchList.add(i, patternString);
				fReplaceAllModeList.add(i, new Boolean(
			    	fAgent.IAgent_getIndexedProperties().getBooleanProperty(replaceAllProp, false)));           
				fReplaceFormatList.add(i, replaceString);           
				fIsMatchCaseSensitiveList.add(i, new Boolean(
			    	fAgent.IAgent_getIndexedProperties().getBooleanProperty(caseSensitiveProp, false)));
			
				Pattern compiledPattern = null;
			 
				if(patternString == null)
				{
				   fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " +
	                patternMatchProp + " was not set. This is a non-optional property when the regex key is set");
				   fCompiledPatternList.add(i, null);
				}
				else
				{
					// Reads back the case flag just added at index i; false, the default, compiles
					// with CASE_INSENSITIVE.
					boolean caseSensitiveness = ((Boolean)fIsMatchCaseSensitiveList.get(i)).booleanValue();
				
					try
				    {
						if(caseSensitiveness)
					    {
					 	  compiledPattern = Pattern.compile(patternString);
					    }
						else
					    {
					 	  compiledPattern = Pattern.compile(patternString,Pattern.CASE_INSENSITIVE);
					    }
						fCompiledPatternList.add(i, compiledPattern);
				    }
					catch(PatternSyntaxException pse)
				    {
						fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: PatternSyntaxException was thrown " +
			    		"for " + patternString + ", check your syntax. " +
							"Pattern will be ignored" );
						fAgent.IAgent_getModuleFeedback().debug(pse);
						fCompiledPatternList.add(i, null);
					}
				}
				
				// The rule is kept, but normalize skips it while it has no replaceFormat.
				if (replaceString == null)
				{
					fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " +
		               replaceFormatProp + " was not set. This is a non-optional property when the regex key is set");         
			   }
			}
		}
	}
}
