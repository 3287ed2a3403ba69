package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter to filter out the trace elements based on the method names. 
 * This filter has multiple method names separated by comma.
 * If matching filter is true, an element whose method name exactly matches a name in the list
 * is marked as thread start element and filtered out; all others are kept.
 * If matching filter is false, an element whose method name contains a name in the list
 * is kept; all others are filtered out.
 *
 */

public class MethodFilter implements TraceElementFilter {
	private final Set<String> methodFilters = new HashSet<String>();
	private boolean isMatchingFilter = true;

	public MethodFilter(String commaSepratedMethodList, boolean isMatchingFilter) {
		this.isMatchingFilter = isMatchingFilter;
		// Names are not trimmed; empty names are skipped, so an empty list filters nothing.
		String[] methods = commaSepratedMethodList.split(","); 
		for (String methodName : methods) {			
			if (!methodName.isEmpty()) {
				methodFilters.add(methodName);
			}
		}
	}
	
	@Override
	public boolean doFilter(WrappedStackTraceElement traceElement) {
		
		String methodName = traceElement.getMethodName();
		if (methodName != null) {
			int length = methodName.length();
					for (String filterMethod : methodFilters) {
						if(isMatchingFilter == true){
							
							// Comparing lengths first skips names that cannot be equal; the
							// comparison is case-sensitive.
							if(length == filterMethod.length()){
								if(methodName.equals(filterMethod)){									
									traceElement.SetAsThreadStartElement();
									return true;
								}
							}							
						} else {
							// A filter name longer than the method name can never be contained in
							// it.
							if(length >= filterMethod.length()){
								if(methodName.contains(filterMethod)){
									return false;
								}
							}
						}
					
			}
		} else {
			// A missing method name is kept in matching mode and removed otherwise.
			return !isMatchingFilter;
		}		
		return !isMatchingFilter;
	}
}
