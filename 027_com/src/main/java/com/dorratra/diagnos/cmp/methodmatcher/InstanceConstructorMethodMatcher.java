/*
 * Matches only instance constructors, as reported by the modeled method, and on a match writes
 * skip cause 65536 into the current compiler log details. The class holds no state, so all
 * instances are equal and share one hash.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public final class InstanceConstructorMethodMatcher implements IMethodMatcher {

	/**
	 * InstanceConstructorMethodMatcher constructor.
	 */
	public InstanceConstructorMethodMatcher() {
		super();
	}

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod input) {
		// Class constructors do not match here; only the instance constructor check decides the
		// result.
		boolean result = input.isInstanceConstructor();
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(65536);
		}
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[InstanceConstructorMethodMatcher]";
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof InstanceConstructorMethodMatcher);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
