/*
 * Single test deciding whether a modeled method meets some criterion.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.util.classfile.IModeledMethod;

public interface IMethodMatcher {

	public boolean IMethodMatcher_matches(IModeledMethod method);

}
