/*
 * Rewrites SQL text with regex substitutions configured through agent properties, for use as an
 * ISqlNormalizer. A static initializer reads a comma-separated key list and, for each key, a
 * pattern, a replacement format, a replace-all flag and a case-sensitivity flag, all stored in
 * five parallel static lists indexed by key position. A configuration listener rebuilds or patches
 * those lists under fLock when properties change. normalize copies the lists under the same lock,
 * then applies the entries in key order. It stops after the first matching entry unless
 * fall-through is enabled, and returns null when nothing matched.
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

public class RegexSqlNormalizer implements ISqlNormalizer {

	// This implementation uses regex matching and replacement patterns for doing the normalization
	private static final String fRegexGroupPrefix = "introscope.agent.sqlagent.normalizer.regex";
	/**
	 * Holds a comma-separated list of group keys, for example "a, b"; each trimmed key selects one
	 * group of regex properties under fRegexGroupPrefix.
	 */
	private static final String fRegexGroupKeys = "introscope.agent.sqlagent.normalizer.regex.keys";
    /**
     * When true, normalize keeps applying later groups to the already rewritten text after a
     * match; when false, the first group that matches ends the loop.
     */
    private static final String fRegexMatchFallThrough = "introscope.agent.sqlagent.normalizer.regex.matchFallThrough";
    
    /**
     * Appended to "prefix.key." to form per-group property names, such as
     * introscope.agent.sqlagent.normalizer.regex.a.pattern for key "a".
     */
    private static final String fRegexCaseSensitiveSuffix = "caseSensitive";
    private static final String fPatternMatchSuffix = "pattern";
    private static final String fReplaceAllSuffix = "replaceAll";
    private static final String fReplaceFormatSuffix = "replaceFormat";
	private static final String fPropSeparator = ".";

	/**
	 * Set once in the static initializer; normalize, the listener and the helpers all read it for
	 * properties and feedback logging.
	 */
	private static IAgent fAgent;
	
	/**
	 * The four value lists and fCompiledPatternList keep one entry per key at the same index, so
	 * index i across them always describes the same group.
	 */
	private static List<String> fPatternMatchList = new ArrayList<String>(); 
	private static List<Boolean> fReplaceAllModeList = new ArrayList<Boolean>();
	private static List<String> fReplaceFormatList = new ArrayList<String>();
	private static List<Boolean> fIsMatchCaseSensitiveList = new ArrayList<Boolean>();
	
	/**
	 * Holds null where the pattern property is blank or fails to compile; normalize skips those
	 * indexes.
	 */
	private static List<Pattern> fCompiledPatternList = new ArrayList<Pattern>();
	
	private static boolean fShouldMatchFallThrough = false;

	// initialize regex expressions and groups only once per key set
	private static String fGroupKeys;
	/**
	 * Guards every replacement of the shared lists and the fall-through flag by the listener, and
	 * the snapshot taken in normalize.
	 */
	private static Object fLock = new Object();
	private static IConfigurationListener fListener;

	static {
    	// Runs during class initialization, which the JVM serializes, so the first population of
    	// the lists needs no lock.
    	try {
			fAgent = AgentShim.getAgent();
			
	    	initializeProperties();
			initializeRegexGroups();
			
			// On each configuration change, compares the new key list with fGroupKeys and picks
			// one of three paths: clear the lists, rebuild them from scratch, or patch values for
			// an unchanged key set.
			fListener = new IConfigurationListener() {
		        public void onChange(IndexedProperties props) {
		        	// Read before taking the lock; only the comparison and assignment happen while
		        	// holding it.
		        	boolean changedMatchFallThrough = props.getBooleanProperty(fRegexMatchFallThrough, false);
		            synchronized (fLock) {            	
			        	if (changedMatchFallThrough != fShouldMatchFallThrough ) {
			            	fShouldMatchFallThrough = changedMatchFallThrough;			            	
			            	fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + fRegexMatchFallThrough + " has changed ");
			            }
		            	String changedGroupKeys = props.getTrimmedProperty(fRegexGroupKeys);
		            	// A blank key list is treated the same as an absent one, matching
		            	// initializeProperties.
		            	if (changedGroupKeys != null && changedGroupKeys.length() == 0) {
		            		changedGroupKeys = null ;
		            	}
		            	// Keys removed: the lists are emptied, so normalize finds no entries and
		            	// returns null for every input until keys are set again.
		            	if (changedGroupKeys == null && fGroupKeys != null) {
		            		fGroupKeys = changedGroupKeys ;
		            		reInitializeLists();
		            		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + fRegexGroupKeys + " has changed ");
		            		// add warning for keys being blank
		            		fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value of property " +fRegexGroupKeys + " was not set "); 
		            	} else if (changedGroupKeys != null && fGroupKeys == null) {
		            		// Keys newly set: reInitializeLists must run first because
		            		// initializeRegexGroups appends to the current lists and would
		            		// otherwise add to stale entries.
		            		fGroupKeys = changedGroupKeys;
		            		reInitializeLists();
		            		initializeRegexGroups();
		            		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + fRegexGroupKeys + " has changed ");
		            	}
		            	else if (changedGroupKeys != null && fGroupKeys != null ) {
		            		// A different key string can change the count or order of groups, so
		            		// indexes no longer line up and a full rebuild is needed.
		            		if (!changedGroupKeys.equals(fGroupKeys)) {
		            			fGroupKeys = changedGroupKeys ;
		            			reInitializeLists();
		            			initializeRegexGroups();
		            			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + fRegexGroupKeys + " has changed ");
		            		} else {
			            		// Same key string means the same groups at the same indexes, so
			            		// per-index comparison against the current lists is valid.
			            		reEvaluateRegexLists(changedGroupKeys, props);			            			
		            		}	
		            	}
		            }
		        }
		    };  
		    // Registered only after the initial load succeeds; any exception before this line
		    // leaves the normalizer without live updates.
		    fAgent.addConfigurationListener(fListener);
		    
    	} catch (AgentNotAvailableException e) {
    		// agent not available: no configuration listener is registered
    	} catch (Exception e) {
    		// Other initialization failures are logged at info with the stack trace at debug, and
    		// class loading still completes.
    		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: an exception was thrown while initializing " + e.getMessage());
    		fAgent.IAgent_getModuleFeedback().debug(e);
        }
    }
	
	/**
	 * Applies the configured groups to rawSql in key order and returns the rewritten text cut to
	 * maxLength, or null when no group matched.
	 */
	public String normalize(String rawSql, int maxLength) {
		ArrayList<String> patternMatchList; 
		ArrayList<Boolean> replaceAllModeList;
		ArrayList<String> replaceFormatList;
		ArrayList<Pattern> compiledPatternList;
		String patternString;
		String replaceString;
		boolean replacedAtleastOnce=false;
		boolean shouldMatchFallThrough ;
		// removing warnings of the form - may be uninitialized
		replaceString = null;
		patternString = null;

		// copy the shared lists so that matching runs outside the lock
		synchronized(fLock){
			// Shallow copies taken under the lock give this call one consistent set of lists even
			// if the listener swaps them meanwhile; the Pattern objects are shared, which is fine
			// because matchers are created per call.
			patternMatchList = (ArrayList<String>)((ArrayList<String>)fPatternMatchList).clone(); 
			replaceAllModeList = (ArrayList<Boolean>)((ArrayList<Boolean>)fReplaceAllModeList).clone();
			replaceFormatList = (ArrayList<String>)((ArrayList<String>)fReplaceFormatList).clone();
			compiledPatternList = (ArrayList<Pattern>)((ArrayList<Pattern>)fCompiledPatternList).clone();
			shouldMatchFallThrough = fShouldMatchFallThrough;
		}
		
		// With fall-through on, each later pattern sees the output of earlier replacements, so key
		// order affects the result.
		for (int i=0;i<patternMatchList.size();i++) {
			try {
				Pattern myPattern = compiledPatternList.get(i);
				patternString = (String)patternMatchList.get(i);
				replaceString = (String)replaceFormatList.get(i);
				// skip entries without a compiled pattern or a replace format
				if (myPattern == null || replaceString == null) {
					continue;
				}
				Matcher myMatcher = myPattern.matcher(rawSql);
				
				// find locates a match anywhere in the text; only then is a replacement done and
				// the call counted as a success.
				if (myMatcher.find()) {
					// The replacement string follows Matcher replacement syntax, so "$1" inserts
					// the first captured group and a literal "$" or "\" must be escaped.
					if (replaceAllModeList.get(i).booleanValue()==true) {	
						rawSql = myMatcher.replaceAll(replaceString);
					} else {	
						rawSql = myMatcher.replaceFirst(replaceString);
					}
					replacedAtleastOnce = true;
					// break out of the loop if configured to do so
					if (!shouldMatchFallThrough) {
						break;
					}
					
				}				
			} catch (Exception e) {
				// A failing replacement, such as a format naming a group the pattern lacks, is
				// logged and the loop moves on to the next group.
				fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: exception was thrown for the pattern " + patternString + " and replace format " + replaceString + ", check the syntax. Pattern will be ignored");
				fAgent.IAgent_getModuleFeedback().debug(e);
			}
		}	
		
		// Callers receive null rather than the input text, so they can tell an unmatched statement
		// from a rewritten one.
		if (!replacedAtleastOnce) {
			// no regex group matched, return null
			fAgent.IAgent_getModuleFeedback().debug("RegexSqlNormalizer: none of the configured regex patterns matched for input sql " + rawSql);
			return null;
		}
		// Truncation happens only after replacement; for example "SELECT * FROM T" (15 chars) with
		// maxLength 10 becomes "SELECT * F".
		if (rawSql.length() > maxLength) {
			rawSql = rawSql.substring(0, maxLength);
		}		
		
		return rawSql;
	}
	
	/**
	 * Loads the fall-through flag and the key list from the agent properties; a blank key list is
	 * stored as null and logged as a warning.
	 */
	private static void initializeProperties() {
    	fShouldMatchFallThrough = fAgent.IAgent_getIndexedProperties().getBooleanProperty(fRegexMatchFallThrough, false);		    	
    	fGroupKeys = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(fRegexGroupKeys);
    	if (fGroupKeys != null && fGroupKeys.length() == 0) {
    		fGroupKeys = null;
    	}
    	if (fGroupKeys == null ) {
    		fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value of property " + fRegexGroupKeys + " was not set ");    		
    	}    	
	}
	
	/**
	 * Replaces each list with a new empty instance rather than clearing it, so the next
	 * initializeRegexGroups call starts at index 0.
	 */
	private static void reInitializeLists(){
		fPatternMatchList = new ArrayList<String>(); 
		fReplaceAllModeList = new ArrayList<Boolean>(); 
		fReplaceFormatList = new ArrayList<String>(); 
		fIsMatchCaseSensitiveList = new ArrayList<Boolean>(); 
		fCompiledPatternList = new ArrayList<Pattern>(); 
	}
	
    // re-reads the regex groups for an unchanged key set; only the lists whose values
	// changed are swapped in
	private static void reEvaluateRegexLists(String groupKeys, IndexedProperties props) {
		// Fresh lists are filled for every key; only the categories found changed are assigned to
		// the static fields at the end.
		ArrayList<String> patternMatchList = new ArrayList<String>(); 
		ArrayList<Boolean> replaceAllModeList = new ArrayList<Boolean>(); 
		ArrayList<String> replaceFormatList = new ArrayList<String>(); 
		ArrayList<Boolean> isMatchCaseSensitiveList = new ArrayList<Boolean>(); 
		ArrayList<Pattern> compiledPatternList = new ArrayList<Pattern>(); 
		List[] regexLists = new List[] {patternMatchList, replaceAllModeList, replaceFormatList,
				isMatchCaseSensitiveList, compiledPatternList};
		boolean changedPattern = false;
		boolean changedReplaceAllMode = false;
		boolean changedReplaceFormat = false;
		boolean changedCaseSensitivity = false;
		
		if (groupKeys != null && groupKeys.length() > 0) {
			String[] strtok = null;
			String replaceString;
			// For "a, b" this yields "a" and " b"; each token is trimmed when the property prefix
			// is built.
			strtok = groupKeys.split(",");		
			for (int i=0; i< strtok.length; i++) {
				String prefixWithKey = fRegexGroupPrefix + fPropSeparator + strtok[i].trim();				
		    	String myMatchString = prefixWithKey + fPropSeparator + fPatternMatchSuffix;
		    	String replaceAllString = prefixWithKey + fPropSeparator + fReplaceAllSuffix;
		    	String replaceFormatString = prefixWithKey + fPropSeparator + fReplaceFormatSuffix;
		    	String caseSensitiveString = prefixWithKey + fPropSeparator + fRegexCaseSensitiveSuffix;
		    	String patternString;
		    	patternString = props.getTrimmedProperty(myMatchString);
		    	if (patternString != null && patternString.length() == 0) {
		    		patternString = null;
		    	}
		    	if(patternString == null) {
		    		// Index i is valid in the current lists because the key string, and with it
		    		// the group count, is unchanged on this path.
		    		if( fPatternMatchList.get(i) != null) {
		    			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + myMatchString + " has changed");
		    			fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + myMatchString + " was not set. This is a non-optional property when the regex key is set");
		    			changedPattern = true;	    			
		    		}
		    	}
		    	else {
		    		if (! patternString.equals((String)fPatternMatchList.get(i))){
		    			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + myMatchString + " has changed");
		    			changedPattern = true;
		    		}
		    	}
		    		    	
		    	replaceString = props.getTrimmedProperty(replaceFormatString);
		    	if (replaceString != null && replaceString.length() == 0) {
		    		replaceString = null;
		    	}
		    	if(replaceString == null) {
		    		if( fReplaceFormatList.get(i) != null) {
		    			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + replaceFormatString + " has changed");
		    			fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + replaceFormatString + " was not set. This is a non-optional property when the regex key is set");
		    			changedReplaceFormat = true;	    			
		    		}
		    		
		    	}
		    	else {
		    		if (! replaceString.equals((String)fReplaceFormatList.get(i))){
		    			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + replaceFormatString + " has changed");
		    			changedReplaceFormat = true;
		    		}
		    	}  
		    	// Boolean flags default to false, so a missing replaceAll means replace-first and
		    	// a missing caseSensitive means case-insensitive matching.
		    	boolean replaceAllMode = props.getBooleanProperty(replaceAllString, false);
		    	boolean caseSensitivityMode = props.getBooleanProperty(caseSensitiveString, false);
		    	if (replaceAllMode != fReplaceAllModeList.get(i).booleanValue()) {
	    			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + replaceAllString + " has changed");
	    			changedReplaceAllMode = true;		    			
		    	}

		    	if (caseSensitivityMode != fIsMatchCaseSensitiveList.get(i).booleanValue()) {
	    			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + caseSensitiveString + " has changed");
	    			changedCaseSensitivity = true;		    			
		    	}
		    	
	    		// Values are recorded for every index whether or not they changed, so a swapped-in
	    		// list stays complete and aligned with the others.
	    		patternMatchList.add(i, patternString);
	    		replaceAllModeList.add(i, Boolean.valueOf(props.getBooleanProperty(replaceAllString, false)));
	    		replaceFormatList.add(i, replaceString);
	    		isMatchCaseSensitiveList.add(i, Boolean.valueOf(props.getBooleanProperty(caseSensitiveString, false)));	 
	    		
	    		boolean caseSensitiveness;
	    		// Once a case-sensitivity change has been seen at this or an earlier index, the
	    		// new flag is used; indexes before that point had unchanged flags, so both sources
	    		// agree there.
	    		if (changedCaseSensitivity) {
	    			caseSensitiveness = isMatchCaseSensitiveList.get(i).booleanValue();
	    		}
	    		else {
	    			caseSensitiveness = fIsMatchCaseSensitiveList.get(i).booleanValue();
	    		}
	    		if(patternString != null) {
		    		try{	
		    			Pattern compiledPattern;
		    			if (caseSensitiveness) {
		    				compiledPattern = Pattern.compile(patternString);
		    			}
		    			else {
		    				compiledPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
		    			}
		    			compiledPatternList.add(i, compiledPattern);
		    		}catch (PatternSyntaxException e) {
		    			fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: PatternSyntaxException was thrown for " + patternString + ", check your syntax. Pattern will be ignored");
		    			fAgent.IAgent_getModuleFeedback().debug(e);
		    			compiledPatternList.add(i, null);
		    		}
	    		}
	    		else {
	    			compiledPatternList.add(i, null);
	    		}		    	
			}		
			// The compiled list follows the pattern list because compiled entries depend on the
			// pattern text; replace-format and replace-all changes leave compiled patterns in
			// place.
			if (changedPattern) {
				fPatternMatchList = patternMatchList;
				fCompiledPatternList = compiledPatternList;
			}
	    	if (changedReplaceFormat) {
	    		fReplaceFormatList = replaceFormatList;
	    	}
	    	if (changedReplaceAllMode) {
	    		fReplaceAllModeList = replaceAllModeList;
	    	}
	    	// Case sensitivity is part of each compiled Pattern, so a change in it also requires
	    	// installing the recompiled list.
	    	if (changedCaseSensitivity) {
	    		fIsMatchCaseSensitiveList = isMatchCaseSensitiveList;
				fCompiledPatternList = compiledPatternList;
	    	}
		}
	}
	
	/**
	 * Reads each group's properties from the agent and appends one entry per key to all five
	 * lists; callers must start from empty lists to keep indexes aligned.
	 */
	private static void initializeRegexGroups() {
		// Works from fGroupKeys, so the listener assigns the new key string before calling this
		// method.
		String groupKeys = fGroupKeys;
		if (groupKeys != null && groupKeys.length() > 0) {
			String[] strtok = null;
			strtok = groupKeys.split(",");
			for (int i=0; i< strtok.length; i++) {
				String prefixWithKey = fRegexGroupPrefix + fPropSeparator + strtok[i].trim() ;
		    	String myMatchString = prefixWithKey + fPropSeparator + fPatternMatchSuffix;
		    	String replaceAllString = prefixWithKey + fPropSeparator + fReplaceAllSuffix;
		    	String replaceFormatString = prefixWithKey + fPropSeparator + fReplaceFormatSuffix;
		    	String caseSensitiveString = prefixWithKey + fPropSeparator + fRegexCaseSensitiveSuffix;
		    	String patternString = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(myMatchString);
		    	String replaceString = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(replaceFormatString);
		    	if (patternString != null && patternString.length() == 0) {
		    		patternString = null;
		    	}
		    	if (replaceString != null && replaceString.length() == 0) {
		    		replaceString = null;
		    	}
		    	
		    	// Adding at index i is an append here because the lists start empty and i rises by
		    	// one per key.
		    	fPatternMatchList.add(i, patternString);
		    	fReplaceAllModeList.add(i, Boolean.valueOf(fAgent.IAgent_getIndexedProperties().getBooleanProperty(replaceAllString,false)));
		    	fReplaceFormatList.add(i, replaceString);
		    	fIsMatchCaseSensitiveList.add(i, Boolean.valueOf(fAgent.IAgent_getIndexedProperties().getBooleanProperty(caseSensitiveString,false)));	 
		    	// A missing pattern keeps a placeholder entry, so later groups keep their indexes;
		    	// normalize skips this index because its compiled pattern is null.
		    	if(patternString == null) {
		    		fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + myMatchString + " was not set. This is a non-optional property when the regex key is set");
	    			fCompiledPatternList.add(i, null);
		    	}
		    	else {
		    		boolean caseSensitiveness = fIsMatchCaseSensitiveList.get(i).booleanValue();
		    		try{
		    			Pattern compiledPattern;
		    			if (caseSensitiveness) {
		    				compiledPattern = Pattern.compile(patternString);
		    			}
		    			else {
		    				compiledPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
		    			}
		    			fCompiledPatternList.add(i, compiledPattern);
		    		}catch (PatternSyntaxException e) {
		    			fAgent.IAgent_getModuleFeedback().error("RegexSqlNormalizer: PatternSyntaxException was thrown for " + patternString + ", check your syntax. Pattern will be ignored");
		    			fAgent.IAgent_getModuleFeedback().debug(e);
		    			fCompiledPatternList.add(i, null);
		    		}
		    	}
		    	// The entry is kept even without a replace format; normalize skips it because
		    	// replaceString is null.
		    	if(replaceString == null) {
		    		fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + replaceFormatString + " was not set. This is a non-optional property when the regex key is set");
		    	}
			}	
		}
	}		   
}
