/*
 * Matches a class whose name loosely matches a fixed class name, as decided by
 * ClassFileUtilities.looselyMatches. The modeled-class overload forwards the class's name, so both
 * paths share one check, and on a hit they record skip cause 1024 and the pattern in the current
 * log-details session. Hash and equality follow the stored name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGExactClassMatcher extends AImmutableClassMatcher
{
	/**
	 * Protected so that the dynamic subclasses can reuse it in their own matching.
	 */
	protected final IClassName fClassName;
	
	public DGExactClassMatcher(IClassName className)
	{
		fClassName = className;
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		return IClassMatcher_matches(cls.getClassName());
	}

	public boolean IClassMatcher_supportsNameMatching() 
	{
		return true;
	}
	
	public boolean IClassMatcher_matches(IClassName className)
	{
		boolean result = ClassFileUtilities.looselyMatches(fClassName, className);
			
		if (result)
		{
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent(); 			
			current.setSkipCause(1024);
			current.setExactClassMatcherPattern(fClassName);
		}
		
		return result;
	}
	
	public int hashCode()
	{
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result, fClassName);
		
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof DGExactClassMatcher)
		{
			DGExactClassMatcher m = (DGExactClassMatcher) obj;
			return fClassName.equals(m.fClassName);
		}
		return false;
	}
	
	/**
	 * The single key comes from the package-and-name string, unlike matchers that return the
	 * shared kAllKeys.
	 */
	public String[] getMatcherKeys()
	{
		return new String[] {
			CompilerSettingsUtility.getKeyFromString(fClassName.getPackageAndNameString())
		};
	}
	
}
