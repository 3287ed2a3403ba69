/*
 * Matches methods that the modeled method reports as complex, passing along a flag fixed at
 * construction, and records skip cause 32768 on a match. The no-argument constructor sets the flag
 * to false.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public final class ComplexMethodMatcher implements IMethodMatcher {
	/**
	 * Handed unchanged to isComplex on every test; equality and the hash both depend only on this
	 * flag.
	 */
	private boolean fConsiderRestricted;

	/**
	 * ComplexMethodMatcher constructor.
	 */
	public ComplexMethodMatcher(boolean inConsiderRestricted) {
		super();
		fConsiderRestricted = inConsiderRestricted;
	}

	/**
	 * ComplexMethodMatcher constructor.
	 */
	public ComplexMethodMatcher() {
		this(false);
	}

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod input) {
		boolean result = input.isComplex(fConsiderRestricted);
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(32768);
		}
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[ComplexMethodMatcher: ConsiderRestricted=" + fConsiderRestricted + "]";
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ComplexMethodMatcher) {
			ComplexMethodMatcher that = (ComplexMethodMatcher) obj;
			// Two instances built with the same flag are interchangeable, and since toString
			// embeds the flag, hashCode agrees with this test.
			return ((this.fConsiderRestricted == that.fConsiderRestricted)) ? true : false;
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
