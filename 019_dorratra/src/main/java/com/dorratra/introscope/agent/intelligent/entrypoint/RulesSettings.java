package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.detection.rules.CustomRulesFactory;
import com.dorratra.introscope.agent.intelligent.detection.rules.IsAppClassRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.IsInBottomNPercentRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.IsInterestingMethodNameRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.MatchesSourceFileExtRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipClassRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipMarkedForSkipInsRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipMethodRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipPackageRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipTopNPercentRule;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds different Rule settings.
 * 
 * This is a factory class for different type of rule-set, for the time being
 * this class only hold a single type of ruleset - DEFAULT Rule set
 */

public class RulesSettings 
{	
	/**
	 * Cached default rule set. It is built by the first getDefaultRulesSet call and shared by
	 * every later caller.
	 */
	private static volatile Set<Rule> defaultRules = null;			
	
	/**
	 * Creates default rule set 
	 * Rule order will change the output result, if more than one rule is placed in the chain.   
	 * @return ordered set of default rules
	 */
	private static Set<Rule> createDefaultRulesSet(IAgent agent)
	{
	    // The LinkedHashSet keeps insertion order, and that order is the order the rules run in
	    // the chain. Moving an add changes which elements end up as candidates.
	    Set<Rule> rules = new LinkedHashSet<Rule>(EntryPointDetectionConfiguration.getMaxRules());
	    
	    // add packages that are not interesting for entry-point selection.
	    Set<String> skipPkgs = EntryPointDetectionConfiguration.getEssentialPackagesToSkip();
	    // add additional packages if any
	    Set<String> additionalSkipPkgs = EntryPointDetectionConfiguration.getAdditionalPackagesToSkip();
	    // Additional packages are merged into the essential set, so a single SkipPackageRule
	    // covers both.
	    if (additionalSkipPkgs.size() > 0)
	    {
	        skipPkgs.addAll(additionalSkipPkgs);
	    }
	    // add package to the list of packages that are to be skipped
	    rules.add(new SkipPackageRule(skipPkgs, false));
	    	    
        // skip methods that are not suitable for being entry-points.
        Set<String> skipMethodRegexps = EntryPointDetectionConfiguration.getMethodsToSkip();
        rules.add(new SkipMethodRule(skipMethodRegexps));
        
        // skip anonymous inner class names.
        rules.add(new SkipClassRule(".*\\$\\d+.*"));
        
        // mark .java source file as candidates
        rules.add(new MatchesSourceFileExtRule(".java"));
        
        // If element is marked as skip, don't consider it as candidate.
        rules.add(new SkipMarkedForSkipInsRule(agent));
        
        // skip near-topmost elements of the stack-trace
        rules.add(new SkipTopNPercentRule(EntryPointDetectionConfiguration.getSkipTopPercentOfStackTrace()));
        
        // native methods are never candidates
        rules.add(CustomRulesFactory.createRuleToSkipNativeMethod());
                        
        // methods whose names match the configured interesting method names
        Set<String> methodNameRegexps = EntryPointDetectionConfiguration.getInterestingMethodNames();
        rules.add(new IsInterestingMethodNameRule(methodNameRegexps));
                        
        // find java packages that are from the application.
        Set<String> appPackages = EntryPointDetectionConfiguration.getApplicationPackages();
        // IsAppClassRule is added only when application packages are configured. With none
        // configured, the chain has no application-package check.
        if (appPackages.size() > 0)
        {
            rules.add(new IsAppClassRule(appPackages));
        }
                                                                        
        // select elements called directly by a "call" or "run" method
        rules.add(CustomRulesFactory.createRuleToSelectChildOfCall());
       
        // select the non-skipped element whose callers all reside in skipped packages
        rules.add(CustomRulesFactory.createRuleToSelectFirstNonJavaElement());
        
        // select elements that are the bottom-most N% of stack-trace.
        rules.add(new IsInBottomNPercentRule(EntryPointDetectionConfiguration.getIncludeBottomPercentOfStackTrace()));
        
        return rules;
    }
	
	/**
	 * Provides access to default rule-set that has been constructed. 
	 * @return set of rules that are organized for default rule-set
	 */
	public static Set<Rule> getDefaultRulesSet(IAgent agent)
	{
		// Only the first call builds the set. Later calls return the cached set and ignore the
		// agent they are given.
		if (defaultRules == null)
		{
			defaultRules = createDefaultRulesSet(agent);
		}
		return defaultRules;
	}
	
	/**
	 * Provides access to default rule-set that has been constructed.
	 * The difference b/w this API and getDefaultRulesSet is that this API makes a copy of existing default rules set.
	 * This API must be used any time you need to change DEFAULT rule set at runtime.   
	 * @return copy of set of rules that are organized for default rule-set
	 */
	public static Set<Rule> getCopyOfDefaultRulesSet(IAgent agent)
	{
        // A fresh LinkedHashSet keeps the rule order and lets the caller add or remove rules
        // without changing the cached default set. The Rule objects themselves are shared with it.
        Set<Rule> rules = new LinkedHashSet<Rule>();
	    rules.addAll(getDefaultRulesSet(agent));
		return rules;
	}
}
