/*
 * Matches methods that the modeled method reports as remote, and records skip cause 262144 in the
 * current compiler log details on a match. It has no state, so every instance equals every other
 * and hashes the same fixed string.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public class RemoteMethodMatcher implements IMethodMatcher {

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod input) {
		boolean result = input.isRemote();
		// Nothing is logged when the method is not remote.
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(262144);
		}
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[RemoteMethodMatcher]";
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof RemoteMethodMatcher);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
