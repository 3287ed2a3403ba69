package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This rule is of MARK category i.e. if a condition is true for
 * a given execution of the Rule then it MUST mark candidate entry-point.
 * It checks if the package of the given trace element matches one of
 * the application packages passed to the constructor.
 */


public class IsAppClassRule extends AbstractRule
{
	private Set<Pattern> appPackagePatterns = new HashSet<Pattern>();

	public IsAppClassRule( String appPackageRegex )
	{	 
		this(appPackageRegex, true);
	}
	
	public IsAppClassRule( String appPackage, boolean isRegex )
	{	
	    String regex = appPackage;
	    if (!isRegex)
	    {
	        regex = Utils.convertToPackageRegex( appPackage );
	    }
		// The single-package constructor keeps the pattern only if it has more than two
		// dot-separated labels. Otherwise the rule holds no pattern and never matches. The set
		// constructors skip this check.
		if ( Utils.validateAppDomainPackage( regex ) )
		{
			appPackagePatterns.add( Pattern.compile(regex, Pattern.CASE_INSENSITIVE) );
		}
	}
	
	public IsAppClassRule( Set<String> appPackageRegexprs )
	{
		this(appPackageRegexprs, true);
	}
	
	public IsAppClassRule( Set<String> appPackages, boolean isRegexBased )
	{
		for( String pkg : appPackages )
		{
		    if (!isRegexBased)
            {
		        pkg = Utils.convertToPackageRegex( pkg );
            }
			// Matched without regard to case, and the whole package name must match.
			appPackagePatterns.add( Pattern.compile( pkg, Pattern.CASE_INSENSITIVE ) );
		}
	}
	
	@Override
	public boolean doExecute( int currentElementIndex, IndexAwareTraceElement[] trace,
			ExecutionStatus sessionHolder)
	{
        boolean passes = false;

        // The field is always initialized. An empty pattern set makes the rule return false for
        // every element.
        if ( appPackagePatterns != null )
        {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            for ( Pattern appPackagePattern : appPackagePatterns )
            {
                if ( appPackagePattern.matcher( traceElement.getPackageName() )
                        .matches() )
                {
                    passes = true;
                    break;
                }
            }
        }
        return passes;
	}
	
	@Override
	public String toString()
	{		
		return Utils.formatStringRep( this.getClass().getSimpleName() +
		                              ", appPackagePatterns:" + appPackagePatterns );
	}
}
