/*
 * Matches class names against a glob pattern held in a Glob instance, testing the name's
 * container, package and name string. On a hit the current log-details session records skip cause
 * 2048. Equality and hash use the glob's pattern string, and toString shows the glob.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.Glob;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IModeledClass;

public class DGGlobClassMatcher extends AImmutableClassMatcher
{
    private Glob   fGlob;

    public DGGlobClassMatcher(String classPattern)
    {
        String mutant = classPattern.replace('.','/');

        fGlob = new Glob(mutant.trim());
    }
    
    public DGGlobClassMatcher(String originalClassPattern, IClassSchemaPolicy classSchemaPolicy)
    {
       // The policy decides how the pattern is rewritten; unlike the other constructor, no
       // replacement or trimming happens here.
       String theGlobPart = classSchemaPolicy.getPatternMatchingFriendlyName(originalClassPattern);

       fGlob = new Glob(theGlobPart);
    }

    /**
     * Same as the constructor taking a schema policy.
     */
    public static DGGlobClassMatcher getInstance(String originalClassPattern, IClassSchemaPolicy classSchemaPolicy)
    {
        return new DGGlobClassMatcher(originalClassPattern, classSchemaPolicy);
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
		boolean result = matches(className.getContainerAndPackageAndNameString());
		
		if (result)
		{
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent(); 			
			current.setSkipCause(2048);
		}
		
		return result; 
	}
		
	public String toString()
	{
		return fGlob.toString();
	}
	
    /**
     *  @param    name the name to test
     *
     *  @return   true if the matcher's pattern matches 
     */
    private boolean matches(String name)
    {
        return fGlob.matches(name);
    }

    /**
     * Command-line check in which the first argument is the pattern and the second is the name;
     * with fewer than two arguments it throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args)
    {
        String pattern = args[0];
        String name    = args[1];

        // Uses the dot-to-slash constructor and tests the name exactly as given, bypassing the
        // class-name overload and its logging.
        DGGlobClassMatcher m = new DGGlobClassMatcher(pattern);

        System.out.println(m.matches(name) ? "matches" : "does not match");
    }

	public int hashCode()
	{
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result, fGlob.getPattern());
		
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof DGGlobClassMatcher)
		{
			DGGlobClassMatcher m = (DGGlobClassMatcher) obj;
			return fGlob.getPattern().equals(m.fGlob.getPattern());
		}
		return false;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}
}
