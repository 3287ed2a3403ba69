/*
 * Matches a modeled method whose name loosely matches a fixed method name, as decided by
 * ClassFileUtilities.looselyMatches. On a match it records skip cause 131072 and the matcher's own
 * name in the current compiler log details. getInstance simply calls the constructor, and equality
 * follows the stored name.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

public final class NamedMethodMatcher implements IMethodMatcher {

	private final IMethodName fName;

	/**
	 * NamedMethodMatcher constructor.
	 */
	public NamedMethodMatcher(IMethodName inName) {
		super();
		// Rejecting null keeps the later calls to looselyMatches, equals and toString working on a
		// real name.
		if (inName == null)
			throw new NullPointerException();
		fName = inName;
	}

	/**
	 * Same as the constructor.
	 */
	public static NamedMethodMatcher getInstance(IMethodName inName) {
		return new NamedMethodMatcher(inName);
	}

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod method) {
		boolean result = ClassFileUtilities.looselyMatches(fName, method.getMethodName());
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(131072);
			// The configured name, not the method's actual name, is logged, so the log shows which
			// rule led to the skip.
			details.setMethodMatchName(fName);
		}
		return result;
	}

	public IMethodName getMethodName() {
		return fName;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[NamedMethodMatcher: method=" + fName + "]";
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NamedMethodMatcher) {
			NamedMethodMatcher that = (NamedMethodMatcher) obj;
			return this.fName.equals(that.fName);
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
