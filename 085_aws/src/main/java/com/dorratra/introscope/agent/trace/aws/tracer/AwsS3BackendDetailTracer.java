package com.dorratra.introscope.agent.trace.aws.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.aws.AwsTracingConstants;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Blame-point tracer that acts only on invocations where a bucket name is already stored under
 * kAwsS3BucketKey. AwsS3BackendTracer stores it in its startTrace.
 */
public class AwsS3BackendDetailTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
    /**
     * Feedback channel.
     */
    private final IModuleFeedbackChannel fFeedback;

    /**
     * Feedback Module.
     */
    private static final Module kModule = AwsTracingConstants.kModule;

    /**
     * Create a AwsS3BackendDetailTracer.
     * @param agent The agent
     * @param moduleAttributes The module attributes
     * @param probeIdentification The probe identification
     * @param sampleTracedObject A sample object that is instrumented.
     */
    public AwsS3BackendDetailTracer(IAgent agent, AttributeListing moduleAttributes, ProbeIdentification probeIdentification, Object sampleTracedObject)
    {
        super(agent, moduleAttributes, probeIdentification, sampleTracedObject);
        this.fFeedback = agent.IAgent_getModuleFeedback();
        this.fFeedback.info(kModule, "S3 Backend Detail Tracer created.");
    }

    @Override
    public void ITracer_startTrace(int invocationHandle, InvocationData invocationData)
    {
        this.fFeedback.debug(kModule, "S3 Backend Detail Start trace.");
    	String bucketName = (String) invocationData.get(AwsTracingConstants.kAwsS3BucketKey);

    	// only trace when an S3 bucket name was identified.
        if (bucketName != null)
        {
        	super.ITracer_startTrace(invocationHandle, invocationData);
        }
    }

    @Override
    public void ITracer_finishTrace(int invocationHandle, InvocationData invocationData)
    {
    	// Start and finish test the same key, so super's start and finish are either both called
    	// or both skipped for an invocation.
    	String bucketName = (String) invocationData.get(AwsTracingConstants.kAwsS3BucketKey);

    	// only trace when an S3 bucket name was identified.
        if (bucketName != null)
        {
        	super.ITracer_finishTrace(invocationHandle, invocationData);
        }
    }

    /**
     * InvocationData parameter callback
     * @param data the invocation data
     * @param attributeMap the attribute map
     */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map attributeMap)
	{
	}
}
