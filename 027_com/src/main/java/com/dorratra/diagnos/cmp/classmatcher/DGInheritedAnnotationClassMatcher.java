/*
 * Matches a modeled class that carries a given annotation directly. Otherwise it hands the class
 * to the thread's deep-inheritance helper as a shallow annotation match request and returns the
 * helper's answer. A direct hit is reported to the helper as an annotation root. Unlike the deep
 * variant there is no overhead-mode check, and name-only matching is unsupported.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.introscope.agent.transformer.dynamic.IOldDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGInheritedAnnotationClassMatcher extends AImmutableClassMatcher 
{
	private final IClassName fAnnotationClassName;
	
	public DGInheritedAnnotationClassMatcher(IClassName className)
	{
		fAnnotationClassName = className;
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		//.. first level is a direct lookup
		boolean result = cls.containsAnnotation(fAnnotationClassName);
		
		if (result)
		{
			IOldDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
			// Without a helper the direct hit still matches; only the root notice is skipped.
			if (helper != null)
			{
				helper.noticeFoundAnnotationRoot(cls.getClassName(), fAnnotationClassName);
			}
			return result;
		}
		
		//.. save the request for later
		IOldDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
		if (helper != null)
		{
			// The shallow request differs from the deep variant's addAnnotationMatchRequest; how
			// far up the hierarchy it looks is left to the helper.
			return helper.addAnnotationShallowMatchRequest(cls, fAnnotationClassName);
		}
		return false;
	}

	public boolean IClassMatcher_supportsNameMatching() 
	{
		return false;
	}
	
	public boolean IClassMatcher_matches(IClassName className)
	{
		return false;
	}
	
	public IClassName getClassName()
	{
		return fAnnotationClassName;
	}
	
	public int hashCode()
	{
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result, fAnnotationClassName);
		
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof DGInheritedAnnotationClassMatcher)
		{
			DGInheritedAnnotationClassMatcher m = (DGInheritedAnnotationClassMatcher) obj;
			return fAnnotationClassName.equals(m.fAnnotationClassName);
		}
		return false;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}	
}
