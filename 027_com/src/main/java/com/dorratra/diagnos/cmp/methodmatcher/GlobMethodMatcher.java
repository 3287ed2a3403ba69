/*
 * Matches methods by their name string against a glob pattern, recording skip cause 2097152 on a
 * match. The pattern text is kept as given while the Glob is built from its trimmed form, and
 * subclasses can replace the name test by overriding matches(String).
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.Glob;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IModeledMethod;

public class GlobMethodMatcher implements IMethodMatcher {

	protected final String methodPattern;
	private final Glob glob;

	/**
	 * Creates new GlobMethodMatcher
	 */
	public GlobMethodMatcher(String pattern) {
		super();
		this.methodPattern = pattern;
		// The pattern is trimmed before the Glob is built, so surrounding spaces do not stop a
		// match; a null pattern throws NullPointerException here.
		this.glob = new Glob(methodPattern.trim());
	}

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod method) {
		// Only the string from getNameString of the method name reaches the name test, which a
		// subclass may override.
		boolean result = this.matches(method.getMethodName().getNameString());
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(2097152);
		}
		return result;
	}

	/**
	 * Descendants can override for more difficult name matching.
	 */
	protected boolean matches(String methodName) {
		return glob.matches(methodName);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + methodPattern + "]";
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = HashCodeUtils.accumulateHashCode(result, this.glob.getPattern());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GlobMethodMatcher) {
			GlobMethodMatcher that = (GlobMethodMatcher) obj;
			return this.methodPattern.equals(that.methodPattern);
		}
		return false;
	}
}
