/*
 * Matches methods that the modeled method reports as static, and records skip cause 1048576 in the
 * current compiler log details on a match. It has no state, so every instance equals every other
 * and hashes the same fixed string.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public class StaticMethodMatcher implements IMethodMatcher {

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod input) {
		boolean result = input.isStatic();
		// Nothing is logged when the method is not static.
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(1048576);
		}
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[StaticMethodMatcher]";
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof StaticMethodMatcher);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
