/*
 * Checks whether methods matching a trace element's class and method name are already traced,
 * using the intelligent instrumentation helper and the VM's loaded-class list kept by
 * CandidateFinder. Both constructors take the helper from the agent's tracer administrator, and
 * doExecute returns false only when that helper reports a match.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.CandidateFinder;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;
import com.dorratra.introscope.agent.transformer.dynamic.ITracerProviderService;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;

/**
 *
 * Insures that the method does not have a tracer already matching the one that we want.
 *
 */
public class SkipMethodIfAlreadyInstrumentedRule extends AbstractFailFastRule
{
    int fClassFileSizeLimit = Integer.MAX_VALUE;
    private IIntelligentInstrumentationTracerHelper fHelper = null;
    private ITracerProviderService fTracerProvider = null;
    private IAgent agent = null;

    public SkipMethodIfAlreadyInstrumentedRule(IAgent agent)
    {
        this.agent = agent;
        // The helper may be null; doExecute then lets every element pass.
        fHelper = agent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
    }

    public SkipMethodIfAlreadyInstrumentedRule(AutoProbeTransformer autoProbeTransformer)
    {
        agent = autoProbeTransformer.getAgent();
        fHelper = autoProbeTransformer.getAgent().IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
    }
	
	/**
	 * Returns true when the class list or helper is absent, so missing data never blocks a method.
	 */
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) 
	{
      if (CandidateFinder.allClassesInVm == null)
          return true;

	   if(fHelper != null)
       {
	       IndexAwareTraceElement traceElement = trace[currentElementIndex];
	       String className = traceElement.getClassName();
	       String methodName = traceElement.getMethodName();

           // If the helper reports true for className and methodName, the method returns false.
           boolean result = fHelper.areMatchingMethodsTraced(className, methodName, CandidateFinder.allClassesInVm);

	       return !result;
       }
	    return true;
	    
	 }

  /* (non-Javadoc)
  * @see java.lang.Object#toString()
  */
  public String toString()
  {
     // Uses the simple class name, so subclasses report their own name.
     return Utils.formatStringRep(this.getClass().getSimpleName());	   
  }
}
