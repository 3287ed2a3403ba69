package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility for creating custom rules. An example scenario - if we want to pick up a class
 * that calls 'call' or 'run' method of 'Runnable' object.
 */
public class CustomRulesFactory {

	/**
	 * A rule that applies to select a child of calls to a caller method in sub hierarchy.
	 * It is useful to select an executable starting with 'call' or 'run' method.
	 * 
	 */
	public static Rule createRuleToSelectChildOfCall() {
		return new AbstractRule() {
			private Set<Pattern> skipPkgPatterns = new HashSet<Pattern> (getPatternsForEssentialPackagesToSkip());
			private Set<String> callerMethods = new HashSet<String>(getSpecialCallerMethodNames());

			public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
				IndexAwareTraceElement traceElement = trace[currentElementIndex];
				
				// The element itself must lie outside the skipped packages and must not itself be
				// a call or run method.
				if (CommonUtils.doesElementPackageMatch(traceElement, skipPkgPatterns) ||
					callerMethods.contains(traceElement.getMethodName())) {
					return false;
				} else {
					// Index + 1 is the caller; higher indices lie further up the call chain.
					return isCallerSpecialMethod(currentElementIndex + 1, trace);
				}
			}
			
			private boolean isCallerSpecialMethod(int callerIndex, IndexAwareTraceElement[] trace) {
				// The outermost frame has no caller, so it never matches.
				if (callerIndex >= 0 && callerIndex < trace.length) {
					IndexAwareTraceElement callerElement = trace[callerIndex];
					
					// If caller belongs to sdk package return failure
					if (CommonUtils.doesElementPackageMatch(callerElement, skipPkgPatterns)) {
						return false;
					}
					
					// The caller must be a known method like starting with 'call', 'run' ...
					return (CommonUtils.doesElementPackageMatch(callerElement, skipPkgPatterns)) ? 
																false : callerMethods.contains(callerElement.getMethodName());
				} else {
					// There is no caller ...
					return false;
				}
			}
			
			@Override
			public String toString() {
				return CommonUtils.formatStringRep("SelectChildOfNonJavaCallOrRunMethodRule" +
                        ", callerMethods:" + callerMethods);
			}
		};
	}
	
	/**
	 * A rule that selects a method outside the skipped (JVM) packages whose callers
	 * further up the hierarchy all belong to the skipped packages.
	 */
	public static Rule createRuleToSelectFirstNonJavaElement() {
		return new AbstractRule() {
			private Set<Pattern> skipPkgPatterns = new HashSet<Pattern> (getPatternsForEssentialPackagesToSkip());

			// Example: for the trace [app.B, app.A, java.lang.Thread], A matches because
			// everything above it is skipped. B fails because its parent A is not skipped.
			public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
				IndexAwareTraceElement traceElement = trace[currentElementIndex];
				return (CommonUtils.doesElementPackageMatch(traceElement, skipPkgPatterns)) ? 
																false : areAncestorsNonJavaElements(currentElementIndex, trace);
		
			}
			
			private boolean areAncestorsNonJavaElements(int currentElementIndex, IndexAwareTraceElement[] trace) {
				int parentIndex = currentElementIndex + 1;
				
				// Running past the end means no ancestor remains to disqualify the element. The
				// recursion goes at most one level per frame.
				if (parentIndex >= trace.length || parentIndex < 0) {
					return true;
				} else {
					IndexAwareTraceElement parentElement = trace[parentIndex];

					return (CommonUtils.doesElementPackageMatch(parentElement, skipPkgPatterns)) ? 
							areAncestorsNonJavaElements(parentIndex, trace) : false;
				}
			}
			
			@Override
			public String toString() {
				return CommonUtils.formatStringRep("SelectFirstNonJavaElementRule" +
                        ", skipPkgPatterns:" + skipPkgPatterns);
			}
		};		
	}
	
	public static Rule createRuleToSkipNativeMethod() {
		return new AbstractFailFastRule() {
			public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
				// Native frames fail this fail-fast rule.
				return !trace[currentElementIndex].isNativeMethod();
			}

			@Override
			public String toString() {
				return CommonUtils.formatStringRep("SkipNativeMethodRule");
			}			
		};
	}
	
	private static Set<String> getSpecialCallerMethodNames() {
		Set<String> specialMethods = new HashSet<String> ();
		
		// Add the default methods
		for (String name : "call,run".split(",")) {
			specialMethods.add(name);
		}	
		
		return specialMethods;
		
	}
	
	
	// Cache of the compiled package patterns, built once on first use
	private static volatile Set<Pattern> patternsOfPackagesToSkip = null;

	
	/**
	 * Double-checked lazy build on the volatile field. If the configuration gives null, nothing is
	 * cached, an empty set is returned and the build is retried on the next call.
	 */
	private static Set<Pattern> getPatternsForEssentialPackagesToSkip() {
		Set<Pattern> patterns = patternsOfPackagesToSkip;
		
		if (patterns == null) {
			synchronized (CustomRulesFactory.class) {
				patterns = patternsOfPackagesToSkip;
				
				if (patterns == null) {
					Set<Pattern> packagesPatterns = new HashSet<Pattern> ();
					Set<String> packagesToSkip = EntryPointDetectionConfiguration.getEssentialPackagesToSkip();
					
					if (packagesToSkip != null) {
						for (String pkg : packagesToSkip) {
							pkg = CommonUtils.convertToPackageRegex(pkg);
							packagesPatterns.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));
						}
						
						patterns = packagesPatterns;
						// Published only once complete, so readers of the volatile field never see
						// a partly filled set.
						patternsOfPackagesToSkip = packagesPatterns;
					}
					
				}
			}
		} 
		
		return (patterns != null) ? patterns : new HashSet<Pattern> ();
	}
}
