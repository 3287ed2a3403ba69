/*
 * Counts and reports HTTP error statuses when a traced call finishes; starting a trace does
 * nothing. buildErrorMessage treats the first argument as an Integer status and ignores anything
 * below 400. It adds the second argument's text when present. If ErrorFeature qualifies the
 * message for the current transaction, a counter named "<name>:Errors Per Interval" is incremented
 * in the global gatherer. When a virtual stack element exists, that element's error metric is
 * raised, an error snapshot is sent, and transactions are decorated with the message.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer just detects the error code, and increases an error metric if required.
 */

public class HTTPErrorCodeReporter extends ASingleMetricTracerFactory {

  /**
   * Statuses below this are ignored: 302 yields no message, while 404 is reported.
   */
  public static final int FirstRealHttpError = 400;

  protected final WilyTransactionStructure fStructure = WilyTransactionStructure.getInstance();
  protected final IModuleFeedbackChannel logger;
  
  /**
   * Constructs the HTTP error code reporter
   */
  public HTTPErrorCodeReporter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    this.logger = agent.IAgent_getModuleFeedback();
  }
     
  public final void ITracer_startTrace(int reentrancyLevel, InvocationData data)  {
    // All of the work happens in ITracer_finishTrace.
    return; // take no action
  }

  
  
  /* 
   * @returns the error message to report, or null if we're not reporting an error
   */
  private String buildErrorMessage(InvocationData data) {
    // With no arguments available, or an empty argument list, there is nothing to report.
    if (!data.hasInvocationParametersAvailable() ||
        (data.getInvocationParameterCount() == 0)) {
      return null;
    }

    Object firstParam = data.getInvocationParameterAsObject(0);
    // Only an Integer first argument counts. A String such as "404" returns null here.
    if (!(firstParam instanceof Integer)) {
      return null;
    } 
      
    Integer httpErrorCode = (Integer) firstParam;
    if (httpErrorCode.intValue() < FirstRealHttpError) {
      return null;
    }

    StringBuilder answer = new StringBuilder();
    answer.append("HTTP Error Code: ");
    answer.append(httpErrorCode.toString());
    // For example, arguments (500, "Server down") give "HTTP Error Code: 500: Server down", while
    // (500, null) gives "HTTP Error Code: 500".
    if ((data.getInvocationParameterCount() >= 2) &&
        (data.getInvocationParameterAsObject(1) != null)) {
      answer.append(": ");
      answer.append(data.getInvocationParameterAsObject(1).toString());
    }

    return InvocationData.limitSize(answer.toString());
  }

  public final void ITracer_finishTrace(int reentrancyLevel, InvocationData data) {
    String errorMessage = buildErrorMessage(data);
    if (errorMessage == null) {
      return;
    }

    logger.debug("HTTPErrorCodeReporter::Got error message as:" + errorMessage);

    if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage)) {
      try {
        AgentMetric errorMetricName =
          RepositoryFactory.unSafeGetMetricOfType(getAgent(),
                                                  getErrorsMetricName(getFormattedName()),
                                                  8194,
                                                  "Invalid Names:Invalid name given for a long interval counter metric");
        
        // This repository is created in advance but is used only if no repository was yet
        // registered under the metric.
        IRepository newError = 
          new SharedDataStructure4(CountMetricGathererWrapper.getFactory(true));

        // Atomic get or create
        IRepository prevError = 
          WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorMetricName,
                                                                 newError);
        long startTime = data.getWallClockStartTime();
        long endTime = data.getWallClockFinishTime();
        int invocationNumber = data.hashCode();
        // A non-null result means another repository already holds this metric, so that repository
        // is updated and newError is discarded. This way every error lands in the single shared
        // counter.
        if (prevError != null) {
          prevError.update(BlamePointTracer.getIncreaser(), 0L, endTime, invocationNumber);
        } else {
          newError.update(BlamePointTracer.getIncreaser(), 0L, endTime, invocationNumber);
        }
      } catch (TransactionTransitionException e) {
        logger.debug(e);
      }
      // This is a declaration to mark an error in the transaction, and 
      // increment metrics.
      IStackElement stackTop = VirtualStack.peek ();
      // With an empty virtual stack, only the interval counter above has been incremented.
      if (stackTop != null) {
          ErrorFeature.incrementErrorMetric (stackTop);
          ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(data, errorMessage, getAgent(), stackTop);
          ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errorMessage, stackTop);
      }
    }
  }


  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(java.lang.String)
   */
  protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return null;
  }

  
  
  protected String getErrorsMetricName(String methodName) {
    // For example, "MyServlet" becomes "MyServlet:Errors Per Interval".
    return methodName + ':' + "Errors Per Interval";
  }
}
