/*
 * Reports errors for a JMS receive only when the invocation data carries a true
 * "frontend.jms.JMSReceiveFrontendTracer" flag; otherwise both start and finish are skipped. Each
 * own error metric also increments an aggregated "Errors Per Interval" counter for the resource
 * name cut at its last "|". Error snapshots are built from the invocation's parameters plus the
 * exception and error message. When the resource name contains a "|", the snapshot is wrapped in a
 * parent snapshot for the shortened name, and that parent is what gets queued to the agent.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

public class JMSReceiveFrontendErrorTracer extends MethodThrewErrorReportingTracer implements BackendProtocolsConstants {

    protected final IModuleFeedbackChannel feedback;

    public JMSReceiveFrontendErrorTracer(IAgent agent, AttributeListing attributes,
            ProbeIdentification pid, Object sampleTracedObject) {
        super(agent, attributes, pid, sampleTracedObject);
        feedback = agent.IAgent_getModuleFeedback();
    }


    /**
     * Convenience overload with no Throwable, so only the "Error Message" parameter is added.
     */
    protected void constructAndSendErrorSnapshot(InvocationData invocationData, String errorMsg){

        constructAndSendErrorSnapshot(invocationData, null, errorMsg);
    }


    @Override
    protected void createOwnErrorMetric(InvocationData traceData) {
        String resourceName = formatParameterizedResource(traceData);
        // The aggregated counter is incremented before the superclass records its own error
        // metric.
        createAggregatedMetric(resourceName);
        super.createOwnErrorMetric(traceData);
    }

    private void createAggregatedMetric(String resourceName){

        try {
            // For a resource name "A|B|C" the counter is "A|B:Errors Per Interval"; a name without
            // "|" adds no aggregated count.
            int index = resourceName.lastIndexOf("|");
            if (index != -1) {
                String aggregatedMetricname = resourceName.substring(0, index);
                getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(aggregatedMetricname +
                                                    ":Errors Per Interval")
                        .ILongIntervalCounterDataAccumulator_addSingleIncident();
            }

        } catch (ESEException e) {
            // An ESEException from the accumulator factory becomes an assertion failure instead of
            // propagating.
            Assertion.wilyFail("Metric type conflict");
        }
    }


    protected void constructAndSendErrorSnapshot(IStackElement traceData, Throwable failure,
            String errorMsg){
        InvocationData data = (InvocationData)traceData;
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        // Starts from the parameters the invocation data supplies; the Exception and Error Message
        // entries are added on top and overwrite keys with the same name.
        data.IComponentParameterCallback_addParameters(parametersMap);

        if (failure != null) {
            parametersMap.put("Exception", failure.getMessage());
        }
        if(errorMsg != null){
            parametersMap.put("Error Message", errorMsg);
        }

        String resourceName = formatParameterizedResource(data);
        // Creates one snapshot, stamped with the invocation's wall-clock finish time and a
        // duration value of 1.
        TransactionComponentData tcdata = TransactionComponentData.createMilliSecTransactionComponentData(resourceName,
                                                                                                  data.getWallClockFinishTime(),
                                                                                                  1L,
                                                                                                  parametersMap);
        // Trace Type and Resource Name are written into the map returned by getParameters(), so
        // they land in the child snapshot and, through putAll, in the parent as well.
        Map parameters = tcdata.getParameters();
        parameters.put("Trace Type", "ErrorSnapshot");
        parameters.put("Resource Name", resourceName);


        TransactionComponentData rootTcdData = createAggregatedErrorSnapshot(data, tcdata, resourceName);
        // Without a "|" in the name no parent is made, and the single snapshot is queued as it is.
        if (rootTcdData == null) {
            rootTcdData = tcdata;
        }

        getAgent().IAgent_queueEvent(rootTcdData);
    }


    private TransactionComponentData createAggregatedErrorSnapshot(InvocationData data, TransactionComponentData tcData,
                                                                   String resourceName) {

        // Example: "A|B|C" yields a parent named "A|B" that holds the child snapshot, copies all
        // child parameters, then replaces Resource Name with "A|B".
        if (resourceName != null && resourceName.length() > 0 && resourceName.lastIndexOf("|") != -1) {
            String aggResourceName = resourceName.substring(0, resourceName.lastIndexOf("|"));
            TransactionComponentData rootTcdData = TransactionComponentData.createMilliSecTransactionComponentData(aggResourceName,
                                                                         data.getWallClockFinishTime(),
                                                                         1L,
                                                                         new TransactionComponentData[]{tcData});
            Map parameters = rootTcdData.getParameters();
            parameters.putAll(tcData.getParameters());
            parameters.put("Resource Name", aggResourceName);

            return rootTcdData;
        }
        else {
            return null;
        }
    }


    public  String getComponentNameOfLastBlamePoint(InvocationData data){
        return formatParameterizedResource(data);
    }

    /**
     * A missing flag and a false flag both count as not run.
     */
    private boolean didFrontendTracerRun(InvocationData data){
        Boolean frontendRun = (Boolean)data.get("frontend.jms.JMSReceiveFrontendTracer");
        if(frontendRun != null && frontendRun){
            return true;
        }
        return false;
    }

    @Override
    public void ITracer_finishTrace(int traceIndex, final InvocationData data){
        if(didFrontendTracerRun(data))
            super.ITracer_finishTrace(traceIndex, data);
    }

    @Override
    public void ITracer_startTrace(int traceIndex, final InvocationData traceData) {
        if(didFrontendTracerRun(traceData))
          super.ITracer_startTrace(traceIndex, traceData);
    }
}
