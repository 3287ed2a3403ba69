/*
 * Extends the blame point tracer so that a transaction trace can carry each traced call's return
 * value and arguments as text. At start the tracer registers itself as the parameter callback on
 * the invocation data, and then the parent start runs. When parameters are requested, a new
 * ParameterDumper writes the return value and each non-null argument into the supplied map. Each
 * value is the object's toString output, passed through InvocationData.limitSize.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * An extension to the BlamePointTracer to support dumping full TT details.
 */
public class FullTTDetailsTracer extends BlamePointTracer implements IInvocationDataParameterCallback {
  /**
   * Constructs the full TT details tracer.
   */
  public FullTTDetailsTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_startTrace(int reentrancyLevel, InvocationData data) {
    // Registering here means IInvocationDataParameterCallback_addParameters below receives this
    // invocation's data and the parameter map to fill.
    data.setParameterCallback(this);
    super.ITracer_startTrace(reentrancyLevel, data);
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  /**
   * The element is built with this tracer's getBlameStatus() rather than the blameStatus argument.
   * It also gets null for the traced-parameter map and for all five repositories.
   */
  protected WilyTransactionElement constructTransactionElement(Object resource, 
                                                               String metricName, 
                                                               int blameStatus,
                                                               boolean sticky, 
                                                               ITransactionElement transactionElement, 
                                                               IBlameTransactionElement precedent, 
                                                               IBlameTransactionElement detailed,
                                                               ProbeInformation probeInformation) 
  {
    Map tracedParameters = null;
    IRepository timerSDS = null;
    IRepository countSDS = null;
    IRepository minMaxSDS = null;
    IRepository otherErrorsSDS = null;
    IRepository errorsPerIntervalSDS = null;

    WilyTransactionElement wilyTransactionElement = 
      new WilyTransactionElement(resource, 
                                 metricName, 
                                 getBlameStatus(), 
                                 sticky, 
                                 transactionElement, 
                                 precedent, 
                                 detailed, 
                                 tracedParameters, 
                                 countSDS, 
                                 minMaxSDS,
                                 timerSDS, 
                                 otherErrorsSDS,
                                 errorsPerIntervalSDS,
                                 probeInformation,
                                 subscribeToDownstreamErrors(),
                                 subscribeToDownstreamStalls(),
								                 getFilterEnablerBit());
    
    return wilyTransactionElement;
  }

  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
    // A new dumper is made for each call because it keeps the target map in a field, so separate
    // calls never share that state.
    ParameterDumper parameterDumper = new ParameterDumper(data);
    parameterDumper.IComponentParameterCallback_addParameters(parameters);
  }

  private class ParameterDumper implements IComponentParameterCallback {
    private final InvocationData data;
    private Map parameters;
    public ParameterDumper(InvocationData data) {
      this.data = data;
    }

    public void IComponentParameterCallback_addParameters(Map parameters) {
      this.parameters = parameters;
  
      // A return value is recorded only when a result exists and the call did not throw, so a
      // failed call adds no "Return Value" key.
      if (data.hasMethodResultAvailable() && (!data.hasInvocationThrownException())) {
        addParam("Return Value", 
                 data.getInvocationReturnValueAsObject());
      }

      // Keys are numbered from zero, so a call with two arguments yields "Method Call Parameter 0"
      // and "Method Call Parameter 1".
      for (int i = 0 ; i < data.getInvocationParameterCount() ; i++) {
        addParam("Method Call Parameter " + i, data.getInvocationParameterAsObject(i));
      }
    }

    private void addParam(String key, Object o) {
      // A null value adds no key at all, so a missing "Method Call Parameter 1" can mean that
      // argument was null.
      if (o == null) {
        return;
      }

        try {
            // toString runs on traced objects and may throw. The exception is caught for this key
            // alone, so the other values are still added.
            parameters.put(key, InvocationData.limitSize(o.toString()));
        } catch (Exception e) {
            // The localized message is logged first and then the exception itself, both at verbose
            // level.
            getAgent().IAgent_getModuleFeedback().verbose(getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
            //writes out the exception into the log
            getAgent().IAgent_getModuleFeedback().verbose(e);
        }
    }
  }
}
