/*
 * Tests a frame's method name against a comma-separated list, dropping empty entries. In matching
 * mode it accepts only an exact name and marks that frame as the thread start element. In skipping
 * mode it rejects any name containing a listed string. Otherwise, and for a null name, it returns
 * false when matching and true when skipping.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.HashSet;
import java.util.Set;

public class MethodFilter implements TraceElementFilter {
	private final Set<String> methodFilters = new HashSet<>();
	private boolean isMatchingFilter = true;

	public MethodFilter(String commaSepratedMethodList,
			boolean isMatchingFilter) {

		this.isMatchingFilter = isMatchingFilter;
		for (String methodName : commaSepratedMethodList.split(",")) {
			if (!methodName.isEmpty()) {
				methodFilters.add(methodName);
			}
		}
	}

	/**
	 * 
	 * TraceElementFilter interface impl
	 */
	@Override
	public boolean doFilter(WrappedStackTraceElement traceElement) {
		String methodName = traceElement.getMethodName();
		if( methodName != null){
			int length = methodName.length();
			for(String filterMethod : methodFilters){
				// The length check is a quick test done before the full equals comparison.
				if(isMatchingFilter && length == filterMethod.length() && methodName.equals(filterMethod)){
					traceElement.SetAsThreadStartElement();
					return true;
				} else if(!isMatchingFilter && length >= filterMethod.length() && methodName.contains(filterMethod)){
					return false;
				}
			}
		}
		
		return !isMatchingFilter;
	}
}
