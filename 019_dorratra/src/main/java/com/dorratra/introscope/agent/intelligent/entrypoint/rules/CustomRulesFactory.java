package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * For more information on all the custom rules, consult with their usages {@link RulesSettings}
 */
public class CustomRulesFactory
{
	/**
	 * Shared by all rules this factory creates. It is published once under the class lock, and
	 * volatile lets readers see it without locking.
	 */
	private static volatile Set<Pattern> patternsOfPackagesToSkip = null;	
	
    /**
     * This rule is of SELECT category. An element is selected when it does not reside
     * in a skipped package, is not itself a "call" or "run" method, and its caller is a
     * "call" or "run" method that does not reside in a skipped package.
     */
    public static Rule createRuleToSelectChildOfCall()
    {
        return new AbstractRule()
        {           
            // Each rule instance takes its own copy of the shared skip patterns.
            private Set<Pattern> skipPkgPatterns =
                new HashSet<Pattern>(getPatternsForEssentialPackagesToSkip());
            
            // Holds "call" and "run". Only method names are compared; class names are not.
            private Set<String> callerMethods = new HashSet<String>(getSpecialCallerMethodNames());
            
            /**
             * Main method to test for valid condition.
             * Checks the current element against the skipped packages and the special
             * caller methods, then consults the caller element.
             * @param currentElementIndex
             * @param trace
             * @param sessionHolder
             * @return indicates whether the situation is valid or not
             */
            public boolean doExecute( int currentElementIndex, IndexAwareTraceElement[] trace,
                    ExecutionStatus sessionHolder )
            {                       
                IndexAwareTraceElement traceElement = trace[currentElementIndex];
                // The element must be outside the skipped packages and must not itself be a call
                // or run method.
                if ( !Utils.doesElementPackageMatch( traceElement,
                                                     skipPkgPatterns )
                        && !callerMethods.contains( traceElement.getMethodName() ) )
                {
                    // The next higher index holds the caller, as for the parent in the rule below.
                    return isCallerSpecialMethod( currentElementIndex + 1, trace );
                }
                return false;
            }                       
           
            /**
             * Matches the method of caller element with the element in internal set, if there is
             * a match then this element must be marked as candidate.
             * @param callerIndex
             * @param trace
             * @return whether the caller is a special method outside the skipped packages
             */
            private boolean isCallerSpecialMethod( int callerIndex, IndexAwareTraceElement[] trace )
            {
                // The bottom element has no caller, so this rule never selects it.
                if ( callerIndex >= 0 && callerIndex < trace.length )
                {
                    IndexAwareTraceElement callerElement = trace[callerIndex];
                    // a caller residing in a skipped package disqualifies the element
                    if ( Utils.doesElementPackageMatch( callerElement, skipPkgPatterns ) )
                    {
                        return false;
                    }
                    else
                    {
                        if ( callerMethods.contains( callerElement.getMethodName() ) )
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
            
            @Override
            public String toString()
            {        
                return Utils.formatStringRep( "SelectChildOfNonJavaCallOrRunMethodRule"
                        + ", callerMethods:" + callerMethods );
            }
        };
    }
    
    /**
     * This rule is of SELECT Category.
     * An element that does not reside in a skipped package is selected when all
     * of its callers down to the bottom of the trace reside in skipped packages.
     */
    public static Rule createRuleToSelectFirstNonJavaElement()
    {
        return new AbstractRule()
        {               
            private Set<Pattern> skipPkgPatterns =
                new HashSet<Pattern>(getPatternsForEssentialPackagesToSkip());

            /**
             * Main method to test for valid condition.
             * @param currentElementIndex
             * @param trace
             * @param status
             * @return indicates whether the situation is valid or not
             */
            public boolean doExecute( int currentElementIndex, IndexAwareTraceElement[] trace,
                    ExecutionStatus status )
            {               
                // An element in a skipped package is never selected, whatever its callers are.
                IndexAwareTraceElement traceElement = trace[currentElementIndex];
                
                if ( !Utils.doesElementPackageMatch( traceElement,
                                                     skipPkgPatterns ) )
                {
                    return areAncestorsNonJavaElements( currentElementIndex, trace );
                }
                return false;
            }
                  
            /**
             * This method tests all the parent elements of the given element, and returns
             * true only if all of them reside in skipped packages
             * @param currentElementIndex
             * @param trace
             * @return whether all ancestors reside in skipped packages
             */
            private boolean areAncestorsNonJavaElements( int currentElementIndex,
                    IndexAwareTraceElement[] trace )
            {
                // get parent
                int parentIndex = currentElementIndex + 1;
                // Recursion goes one level deeper for each skipped caller, so depth grows with
                // trace length. When no parent is left, the result is true, so a bottom element
                // outside the skipped packages is always selected.
                if ( parentIndex < trace.length && parentIndex >= 0 )
                {
                    IndexAwareTraceElement parentElement = trace[parentIndex];
                    if ( Utils.doesElementPackageMatch( parentElement, skipPkgPatterns ) )
                    {
                        // if positive then recursive call to check its parent.
                        return areAncestorsNonJavaElements( parentIndex, trace );
                    }
                    else
                    {
                        // else get out
                        return false;
                    }
                }
                // when we are at the last index of trace, then select this index/element
                return true;
                
            }
            
            @Override
            public String toString()
            {               
                return Utils.formatStringRep( "SelectFirstNonJavaElementRule" +
                                              ", skipPkgPatterns:" + skipPkgPatterns );
            }
        };
    }

    /**
     * If the current element is a native method, then this rule disqualifies it from being
     * Candidate Entry point. See {@link RulesSettings} for further details.
     */
    public static Rule createRuleToSkipNativeMethod()
    {

        return new AbstractFailFastRule()
        {
            @Override
            public boolean doExecute( int currentElementIndex, IndexAwareTraceElement[] trace,
                    ExecutionStatus status )
            {
                // A fail-fast rule: a native element is un-marked and no later rule runs for it.
                return !trace[currentElementIndex].isNativeMethod();
            }
            
            @Override
            public String toString()
            {
                return Utils.formatStringRep( "SkipNativeMethodRule" );
            }
        };
    }
    
    private static Set<String> getSpecialCallerMethodNames()
    {
        Set<String> specialMethods = new HashSet<String>();
        String[] parts = "call,run".split(",");
        for(String name : parts)
        {
            specialMethods.add(name);
        }
        return specialMethods;
    }

    /**
     * Lazily creates and caches the case-insensitive patterns of the
     * essential packages to skip.
     * @return Set set of patterns
     */
    private static Set<Pattern> getPatternsForEssentialPackagesToSkip()
    {
        // Double-checked locking. A lock-free volatile read comes first, then the field is read
        // again under the lock, so only one thread builds the set.
        Set<Pattern> patterns = patternsOfPackagesToSkip;
        if ( patterns == null )
        {
            synchronized(CustomRulesFactory.class)
            {
                patterns = patternsOfPackagesToSkip;
                if ( patterns == null )
                {
                    Set<Pattern> packagesPatterns = new HashSet<Pattern>();
                    Set<String> packagesToSkip = EntryPointDetectionConfiguration.getEssentialPackagesToSkip();
                    // If the configuration returns null, the cache stays unset and an empty set
                    // is returned. A later call then tries again.
                    if ( packagesToSkip != null)
                    {
                        for(String pkg : packagesToSkip)
                        {
                            pkg = Utils.convertToPackageRegex( pkg );
                            // For example, "java.util" becomes "java\.util.*", matched without
                            // regard to case.
                            packagesPatterns.add( Pattern.compile( pkg,
                                                                   Pattern.CASE_INSENSITIVE ) );
                        }
                        // The set is fully filled before it is assigned, so lock-free readers
                        // never see a partial set.
                        patternsOfPackagesToSkip = packagesPatterns;
                        patterns = packagesPatterns;
                    }
                }
            }           
        }
        return (patterns != null) ? patterns : new HashSet<Pattern>();
    }

}
