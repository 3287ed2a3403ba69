/*
 * Matches a modeled class that is, extends or directly implements a target class, and defers
 * deeper hierarchy checks to the thread's deep-inheritance helper. The public match first honours
 * an overhead mode of "none". It then runs executeMatches and, on success, records the target name
 * and skip cause 4096 in the current log-details session. Name-only matching is unsupported, so
 * the name overload always returns false.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.introscope.agent.transformer.dynamic.IOldDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.autoprobe.OverheadManagementHelper;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGDeepInheritedClassMatcher extends AImmutableClassMatcher implements IDynamicClassMatcher
{
	private final IClassName fClassName;
	
	public DGDeepInheritedClassMatcher(IClassName className)
	{
		fClassName = className;
	}
	
	/**
	 * Checks the cheapest evidence first: the class's own name, then its direct superclass name,
	 * then its direct interfaces, and only then the helper.
	 */
	private boolean executeMatches(IModeledClass cls)
	{ 			
		//.. first level is a direct lookup
		if (ClassFileUtilities.looselyMatches(fClassName, cls.getClassName()))
		{
			// Only a match on the class itself is reported to the helper as a root; superclass and
			// interface hits are not.
			IOldDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
			if (helper != null)
			{
				helper.noticeFoundRoot(fClassName);
			}
			return true;
		}
		
		
		//.. second level is direct super lookup
		if (cls.hasSuperClass())
		{
			if (ClassFileUtilities.looselyMatches(fClassName, cls.getSuperClassName()))
			{
				return true;
			}
		}
		
		//.. third level is a direct interface lookup
		if (cls.inheritsDirectlyFromInterface(fClassName))
		{
			return true;
		}
		
		//.. save the request for later
		IOldDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
		if (helper != null)
		{
			// The helper's answer is returned as is, so its bookkeeping decides matches that need
			// ancestors beyond the direct level.
			return helper.addInheritanceMatchRequest(cls, fClassName);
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
		return fClassName;
	}
	
	public int hashCode()
	{
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result, fClassName);
		
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof DGDeepInheritedClassMatcher)
		{
			DGDeepInheritedClassMatcher m = (DGDeepInheritedClassMatcher) obj;
			return fClassName.equals(m.fClassName);
		}
		return false;
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		String overheadMode = OverheadManagementHelper.getOverheadMode();
		if (overheadMode != null)
		{
			if (overheadMode.equalsIgnoreCase("none"))
			{
				return false;
			}
		}		
		
		boolean result = executeMatches(cls);
		
		if (result)
		{
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent(); 
			current.setInheritedClassName(fClassName);
			current.setSkipCause(4096);
		}
		
		return result;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}
	
}
