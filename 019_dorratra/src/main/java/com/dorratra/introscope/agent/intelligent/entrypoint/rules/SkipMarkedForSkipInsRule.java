package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.NameUtilities;

import java.util.Map;
import java.util.Set;

/**
 * It is responsible to determine if the method is marked to 
 * be skipped for Normal instrumentation, either because its class 
 * is skipped or because the method is listed among the skipped 
 * methods of its class.
 *   
 *   If marked to be skipped then return false i.e. this frame 
 *   will not be considered
 */
public class SkipMarkedForSkipInsRule extends AbstractFailFastRule {
	private AutoProbeTransformer autoProbeTransformer = null;
	
	public SkipMarkedForSkipInsRule(IAgent agent) {
		if(agent != null) {
			// The cast expects the dynamic instrumentation transformer to be an
			// AutoProbeTransformer. A null agent leaves the transformer null, and then every frame
			// passes.
			this.autoProbeTransformer = (AutoProbeTransformer) agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
		}
	}
	
	public SkipMarkedForSkipInsRule(AutoProbeTransformer autoProbeTransformer) {
		this.autoProbeTransformer = autoProbeTransformer;
	}

	/**
	 * Returns true if the current element's method is not skipped by normal instrumentation
	 */
	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		
		boolean passes = true;
		if(autoProbeTransformer != null) {
			IndexAwareTraceElement traceElement = trace[currentElementIndex];
			String className = traceElement.getClassName();
			passes = !isSkippedByNormalInstrumentation(className, traceElement.getMethodName());
        }
		return passes;
	}

	private boolean isSkippedByNormalInstrumentation(String fqClassName, String simpleMethodName) {
        try {
        	//Check if the whole class is skipped
        	if(autoProbeTransformer.isSkippedByNormalInstrumentation(fqClassName)) {
        		return true;
        	}

        	// The normalized form is what gets compared with getContainerAndPackageAndNameString()
        	// below.
        	fqClassName =  NameUtilities.normalizeClassName(fqClassName);
	        
	        	// The entries are scanned and keys compared as strings, not looked up by key,
	        	// because the map is keyed by IClassName.
	        	Map<IClassName, Set<IMethodMatcher>> skipMethodsForClasses = autoProbeTransformer.getCompilerSettings().getFilter().getSkipMethodsForClasses();
	        	for(Map.Entry<IClassName, Set<IMethodMatcher>> entry : skipMethodsForClasses.entrySet()){
	        		IClassName currentName= entry.getKey();
		            
		            if(currentName.getContainerAndPackageAndNameString().equals(fqClassName)) {
				        Set<IMethodMatcher> methodSet = entry.getValue();
				        // A class with a null method set has no skipped methods to test.
				        if(methodSet == null) {
				        	continue;
				        }
				        
				        for (IMethodMatcher matcher : methodSet) {
				        	// Only NamedMethodMatcher entries are checked, and only by simple
				        	// name. Every overload with that name counts as skipped, and other
				        	// matcher kinds never skip a frame here.
				        	if (matcher instanceof NamedMethodMatcher) {
				    			IMethodName skippedMethod = ((NamedMethodMatcher) matcher).getMethodName();
				    			
				    			if(skippedMethod.getNameString().equals(simpleMethodName)) {
				    				return true;
				    			}
				    		}
				        }            	
		            }
	        	}  
        } catch (Exception e) {
        	// Any failure is logged at debug level and treated as not skipped, so the frame
        	// passes.
        	Logger.logDebugMessage("Exception while checking if method '" + fqClassName + "#" + simpleMethodName + "'  is skipped by normal instrumentation", e);
        }
		
		return false;
	}
	
	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName());
	}

}
