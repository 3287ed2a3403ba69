/*
 * Matches a modeled class when it carries a given annotation, and on a hit records the
 * annotation's name, a comment and skip cause 256 in the current log-details session. Name-only
 * matching is unsupported, so the name overload always returns false and compound matchers skip
 * it. Equality and hash follow the annotation class name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGAnnotationClassMatcher extends AImmutableClassMatcher
{
	private final IClassName fClassName;
	
	public DGAnnotationClassMatcher(IClassName className)
	{
		fClassName = className;
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		boolean result = cls.containsAnnotation(fClassName);
		
		// Logging happens only on a hit, so a miss leaves the session untouched.
		if (result)
		{
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent(); 
			current.setAnnotationName(fClassName.getContainerAndPackageAndNameString());			
			current.setComment("DGAnnotationClassMatcher detected the annotation name as annotation in the modelled class");		
			current.setSkipCause(256);
		}
		return result;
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
		if (obj instanceof DGAnnotationClassMatcher)
		{
			DGAnnotationClassMatcher m = (DGAnnotationClassMatcher) obj;
			return fClassName.equals(m.fClassName);
		}
		return false;
	}
	
	/**
	 * The single key is derived from the annotation's reflection-friendly qualified name, unlike
	 * matchers that return the shared kAllKeys.
	 */
	public String[] getMatcherKeys()
	{
		return new String[] {
			CompilerSettingsUtility.getKeyFromString(fClassName.getReflectionFriendlyQualifiedNameString())
		};
	}
	
}
