/*
 * Groups a flag name, a class matcher, an enabled switch and a set of method-matcher entries, and
 * answers whether any entry matches a modeled method. Entries accumulate through
 * addMethodMatcherInfo, and matchesMethod stops at the first matcher that accepts the method.
 * equals compares flag name, enabled state and class matcher, and hashCode uses only the first
 * two. The method-matcher set plays no part in either.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FlagMatcher
{
	private String				fFlagName;
	private IClassMatcher		fClassMatcher;
	/**
	 * Raw HashSet, so duplicate entries collapse according to MethodMatcherInfo's own equals and
	 * hashCode.
	 */
	private Set					fMethodMatcherInfos	= new HashSet();
	private boolean				fIsEnabled;

	public FlagMatcher(String flagName, IClassMatcher classMatcher, boolean isEnabled)
	{
		fFlagName = flagName;
		fClassMatcher = classMatcher;
		fIsEnabled = isEnabled;
	}

	public String getFlagName()
	{
		return fFlagName;
	}

	public IClassMatcher getClassMatcher()
	{
		return fClassMatcher;
	}

	public void addMethodMatcherInfo(MethodMatcherInfo matcherInfo)
	{
		fMethodMatcherInfos.add(matcherInfo);
	}

	public Set getMethodMatcherInfo()
	{
		// Returns the live set, so a caller's additions or removals change this matcher.
		// getClonedMethodMatcherSet returns a shallow copy instead.
		return fMethodMatcherInfos;
	}

	public Set getClonedMethodMatcherSet()
	{
		return (Set) ((HashSet) fMethodMatcherInfos).clone();
	}

	public boolean isEnabled()
	{
		return fIsEnabled;
	}

	public boolean matchesMethod(IModeledMethod modeledMethod)
	{
		Iterator methodMatcherItr = fMethodMatcherInfos.iterator();

		while (methodMatcherItr.hasNext())
		{
			MethodMatcherInfo methodMatcherInfo = (MethodMatcherInfo) methodMatcherItr.next();
			IMethodMatcher methodMatcher = methodMatcherInfo.getMethodMatcher();
			// An empty set makes the method return false.
			if (methodMatcher.IMethodMatcher_matches(modeledMethod)) { return true; }
		}

		return false;
	}

	public boolean equals( Object obj )
	{
		// obj is cast without a type check, so equals expects another FlagMatcher.
		FlagMatcher other = (FlagMatcher) obj;

		if (!other.getFlagName().equals(fFlagName)) { return false; }

		if (other.isEnabled() != fIsEnabled) { return false; }

		if (!other.getClassMatcher().equals(fClassMatcher)) { return false; }

		return true;
	}

	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("Flag Matcher for flag [").append(fFlagName).append("]");
		str.append(" is Enabled :").append(fIsEnabled);
		return str.toString();
	}

	public int hashCode()
	{
		// Uses a subset of the fields equals checks, so matchers equal under equals always produce
		// the same hash.
		return HashCodeUtils.accumulateHashCode(fFlagName.hashCode(), fIsEnabled);
	}
}
