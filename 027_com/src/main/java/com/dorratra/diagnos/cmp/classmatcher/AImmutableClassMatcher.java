/*
 * Base for matchers that are already immutable, so generating an immutable matcher simply returns
 * this same instance.
 */
package com.dorratra.diagnos.cmp.classmatcher;

public abstract class AImmutableClassMatcher implements IClassMatcher
{	
	public final IClassMatcher IClassMatcher_generateImmutableMatcher()
	{
		return this;
	}
}
