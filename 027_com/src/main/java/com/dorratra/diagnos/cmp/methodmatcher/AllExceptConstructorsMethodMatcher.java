/*
 * Matches every modeled method that is neither an instance constructor nor a class constructor,
 * and on a match writes skip cause 8192 into the current compiler log details. Instances hold no
 * state, so any two compare equal.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public class AllExceptConstructorsMethodMatcher implements IMethodMatcher {

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod input) {
		// Both checks must be false, so a method flagged as either kind of constructor is rejected
		// and leaves the log details untouched.
		boolean result = !input.isInstanceConstructor() && !input.isClassConstructor();
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(8192);
		}
		return result;
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof AllExceptConstructorsMethodMatcher);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[AllExceptConstructorsMethodMatcher]";
	}
}
