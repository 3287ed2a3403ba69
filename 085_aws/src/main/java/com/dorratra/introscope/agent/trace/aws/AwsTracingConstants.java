package com.dorratra.introscope.agent.trace.aws;

import com.dorratra.util.feedback.Module;

/**
 * Keys under which the S3 tracers share bucket and region through InvocationData.
 */
public final class AwsTracingConstants
{
    /** The Module which can be used in creating moduleFreedback channel in relation to Aws. */
    public static final Module kModule = new Module("AWStracing");

    /** Aws's S3 Bucket Name Key. */
    public static final String kAwsS3BucketKey = "AWS_S3_Bucket";
    
    /** Aws's S3 Region Key. */
    public static final String kAwsS3RegionKey = "AWS_S3_Region";    
}
