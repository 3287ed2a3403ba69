/*
 * Matches methods that carry a given annotation type, and on a match records skip cause 16384 plus
 * the annotation's full name in the current compiler log details. Two matchers are equal when
 * their annotation class names are equal.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

public final class AnnotationMethodMatcher implements IMethodMatcher {

	private final IClassName fClassName;

	/**
	 * AnnotationMethodMatcher constructor.
	 */
	public AnnotationMethodMatcher(IClassName inClassName) {
		super();
		// A null name is rejected here, so matching, equals and toString always work on a real
		// name held in the final field.
		if (inClassName == null)
			throw new NullPointerException();
		fClassName = inClassName;
	}

	/**
	 * @see IMethodMatcher#IMethodMatcher_matches(IModeledMethod)
	 */
	@Override
	public boolean IMethodMatcher_matches(IModeledMethod input) {
		boolean result = input.containsAnnotation(fClassName);
		if (result) {
			CompilerLogDetails details = CompilerLogDetailsSession.getCurrent();
			details.setSkipCause(16384);
			// The name is written only on a match, next to the skip cause, so the log shows which
			// annotation led to the skip.
			details.setAnnotationName(fClassName.getContainerAndPackageAndNameString());
		}
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[NamedMethodMatcher: Annotation=" + fClassName + "]";
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AnnotationMethodMatcher) {
			AnnotationMethodMatcher that = (AnnotationMethodMatcher) obj;
			return this.fClassName.equals(that.fClassName);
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
