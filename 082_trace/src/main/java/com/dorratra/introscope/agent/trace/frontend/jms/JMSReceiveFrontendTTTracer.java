/*
 * Blame-point tracer for a JMS receive. On start it records the started element as the start
 * cursor and the last frontend cursor, sets a front boundary at the probe index and installs
 * itself as the parameter callback; on end it removes that boundary. The callback copies Class and
 * Method, plus either a queue or a topic name, from the invocation data into the parameter map.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSReceiveFrontendTTTracer extends BlamePointTracer implements IInvocationDataParameterCallback, BackendProtocolsConstants {


    public JMSReceiveFrontendTTTracer(IAgent agent, AttributeListing attributes,
            ProbeIdentification pid, Object sampleTracedObject) {
        super(agent, attributes, pid, sampleTracedObject);
    }

    @Override
    public void doOnStartTrace(int probeIndex, IStackElement stackData, ITransactionElement startedElement) {
        ((InvocationData)stackData).setStartCursorAt(startedElement, probeIndex);
        stackData.setLastFrontendCursor(startedElement);
        ((InvocationData)stackData).setFrontBoundary(probeIndex);
        stackData.setParameterCallback(this);
    }

    @Override
    public void doOnEndTrace(int probeIndex, IStackElement stackData, ITransactionElement closedElement) {
        ((InvocationData)stackData).unsetFrontBoundary(probeIndex);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap) {
        paramMap.put("Class", data.get("Class"));
        paramMap.put("Method", data.get("Method"));



        String queueName = null;
        String topicName = null;

        // A stored queue name takes precedence; the topic name is added only when no queue name is
        // stored.
        if((queueName = (String)data.get("Queue Name"))!=null){
            paramMap.put("Queue Name", queueName);
        }else if((topicName = (String)data.get("Topic Name"))!=null){
            paramMap.put("Topic Name", topicName);
        }
    }
}
