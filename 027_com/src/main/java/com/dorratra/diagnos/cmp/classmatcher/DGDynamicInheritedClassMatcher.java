/*
 * Matches classes that are instances of a seed type: modeled classes through isInstanceOf, and
 * names through reflection on a class already known to the thread's class helper. Equality,
 * hashing and keys come from DGExactClassMatcher.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGDynamicInheritedClassMatcher extends DGExactClassMatcher implements IDynamicClassMatcher
{
	public DGDynamicInheritedClassMatcher(IClassName seed)
	{
		super(seed);
	}

	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		return cls.isInstanceOf(fClassName);
	}

	public boolean IClassMatcher_matches(IClassName className) 
	{
		try
		{
			Class actualClass = getClass(className);
			if (actualClass != null)
			{
				// Loading the seed through the candidate's own loader, without initializing it,
				// lets isAssignableFrom compare types from the same loader's view.
				Class seedClass = Class.forName(fClassName.getReflectionFriendlyQualifiedNameString(), false, actualClass.getClassLoader());
				if (seedClass != null)
				{
					return seedClass.isAssignableFrom(actualClass);
				}
				else
				{
					return false;
				}
			}
			
			// No loaded class is known for this name, so it falls back to the inherited loose
			// exact-name match.
			return super.IClassMatcher_matches(className);
		}
		catch (ClassNotFoundException e)
		{
			//.. ignore this, failure to load class means failure to match
			return false;
		}
	}
	
	private Class getClass(IClassName className)
	{
		return ThreadLocalClassHelper.getClass(className);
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
