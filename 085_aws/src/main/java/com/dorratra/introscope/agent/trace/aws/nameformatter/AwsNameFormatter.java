package com.dorratra.introscope.agent.trace.aws.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.aws.AwsTracingConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

/**
 * AwsNameFormatter is INameFormatter implementation which formats metric names by replacing the
 * bucket pattern in the metric name with the currently traced S3 bucket name.
 */
public class AwsNameFormatter implements INameFormatter
{
    /**
     * Placeholder in metric names which is replaced by the S3 bucket name.
     */
    private static final String kBucketPattern = "{bucket}";

    /**
     * Feedback channel.
     */
    private final IModuleFeedbackChannel fFeedback;

    /**
     * Module.
     */
    private static final Module kModule = AwsTracingConstants.kModule;
    
    /**
     * Create an AwsNameFormatter.
     * @param agent Agent.
     */
    public AwsNameFormatter(IAgent agent)
    {
        this.fFeedback = agent.IAgent_getModuleFeedback();
        this.fFeedback.info(kModule, "AWSNameFormatter created.");
    }

    /**
     * Format the name of a metric.
     * @param name name of a metric
     * @param data invocation data
     * @return formatted metric name
     */
    public String INameFormatter_format(String name, InvocationData data)
    {
    	Assertion.wilyAssert(name != null);
    	Assertion.wilyAssert(data != null);
    	
		this.fFeedback.debug(AwsTracingConstants.kModule, "AWSNameFormatter formatting name");

    	// If no bucket was stored or the name lacks the placeholder, the name comes back
    	// unchanged.
    	String formattedName = name;

        // check for Aws's Bucket Name.        
    	String bucketName = (String) data.get(AwsTracingConstants.kAwsS3BucketKey);

    	// if bucket Name is not null, we replace bucketNamePattern with actual bucketName.

        if (bucketName != null && formattedName.indexOf(kBucketPattern,0) >= 0)
        {
            // Example: "S3|{bucket}|Get" with bucket "logs" becomes "S3|logs|Get". The bucket is
            // stored by AwsS3BackendTracer's startTrace.
            formattedName = StringUtils.replace(formattedName, kBucketPattern, bucketName);
        }

        return formattedName;
    }
}
