/*
 * Exact-name matcher that is also an IDynamicClassMatcher; both overloads delegate unchanged to
 * DGExactClassMatcher, including its logging. Equality is inherited, so it equals a plain exact
 * matcher that holds the same name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGDynamicExactClassMatcher extends DGExactClassMatcher implements IDynamicClassMatcher
{
	public DGDynamicExactClassMatcher(IClassName seed)
	{
		super(seed);
	}

	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		return super.IClassMatcher_matches(cls);
	}

	public boolean IClassMatcher_matches(IClassName className) 
	{
		return super.IClassMatcher_matches(className);
	}
	
	public IClassName getClassName()
	{
		return fClassName;
	}

	public boolean IClassMatcher_supportsNameMatching() 
	{
		return true;
	}

}
