/*
 * Matches every class and every class name unconditionally, recording skip cause 128 in the
 * current log-details session on each call. Every instance is equal to every other and they share
 * one fixed hash.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGAllClassMatcher extends AImmutableClassMatcher 
{
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		CompilerLogDetailsSession.getCurrent().setSkipCause(128);
		return true;
	}

	/**
	 * Name matching is supported, so compound matchers also consult the name overload of this
	 * matcher.
	 */
	public boolean IClassMatcher_supportsNameMatching() 
	{
		return true;
	}
	
	public boolean IClassMatcher_matches(IClassName className)
	{
		CompilerLogDetailsSession.getCurrent().setSkipCause(128);
		return true;
	}

	public int hashCode() 
	{
		return 17;
	}

	public boolean equals(Object obj) 
	{
		if (!(obj instanceof DGAllClassMatcher)) return false;		

		return true;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}

}
