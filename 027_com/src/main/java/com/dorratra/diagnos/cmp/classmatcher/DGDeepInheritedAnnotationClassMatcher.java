/*
 * Matches a modeled class that carries a given annotation directly; otherwise it defers the
 * decision to the thread's deep-inheritance helper. A direct hit is reported to the helper as an
 * annotation root. A miss is handed to the helper as a match request, and the helper's return
 * value becomes the result. Name-only matching is unsupported.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.introscope.agent.transformer.dynamic.IOldDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.autoprobe.OverheadManagementHelper;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGDeepInheritedAnnotationClassMatcher extends AImmutableClassMatcher 
{
	private final IClassName fAnnotationClassName;
	
	public DGDeepInheritedAnnotationClassMatcher(IClassName className)
	{
		fAnnotationClassName = className;
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		// An overhead mode of "none", in any letter case, disables matching before any helper is
		// consulted; a null mode does not.
		String overheadMode = OverheadManagementHelper.getOverheadMode();
		if (overheadMode != null)
		{
			if (overheadMode.equalsIgnoreCase("none"))
			{
				return false;
			}
		}
		
		//.. first level is a direct lookup
		boolean result = cls.containsAnnotation(fAnnotationClassName);
		
		if (result)
		{
			IOldDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
			// With no helper on this thread the direct hit still counts, but no root is noticed.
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
			return helper.addAnnotationMatchRequest(cls, fAnnotationClassName);
		}
		// With no helper, a class without the annotation cannot match.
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
		if (obj instanceof DGDeepInheritedAnnotationClassMatcher)
		{
			DGDeepInheritedAnnotationClassMatcher m = (DGDeepInheritedAnnotationClassMatcher) obj;
			return fAnnotationClassName.equals(m.fAnnotationClassName);
		}
		return false;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}
	
}
