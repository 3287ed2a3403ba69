/*
 * Matches classes whose name string starts with "_sk_" or "_st_", recording that name and skip
 * cause 512 in the current log-details session. The modeled-class overload just checks the class's
 * name, so both overloads behave the same. All instances are equal to each other.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGCorbaClassMatcher extends AImmutableClassMatcher 
{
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
		String unqualified = className.getNameString();
		// startsWith is case-sensitive and anchored at the start, so _SK_Foo does not match and
		// neither does Foo_sk_.
		boolean result = (unqualified.startsWith("_sk_") || unqualified.startsWith("_st_"));
		
		if (result)
		{
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
			current.setCorbaName(unqualified);					
			current.setSkipCause(512);
		}
		return result;
	}

	public int hashCode() 
	{
		return 17;
	}

	public boolean equals(Object obj) 
	{
		if (!(obj instanceof DGCorbaClassMatcher)) return false;		

		return true;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}

}
