package com.dorratra.introscope.agent.trace.aws.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.aws.AwsTracingConstants;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Backend tracer for S3 calls. It reads the bucket from the first argument and the region from the
 * traced object, and stores both in InvocationData for the name formatter, the detail tracer and
 * the parameter callback. It traces only when a bucket is found.
 */
public class AwsS3BackendTracer extends BackendTracer implements IInvocationDataParameterCallback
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
     * Create a AwsS3BackendTracer.
     * @param agent The agent
     * @param moduleAttributes The module attributes
     * @param probeIdentification The probe identification
     * @param sampleTracedObject A sample object that is instrumented.
     */
    public AwsS3BackendTracer(IAgent agent, AttributeListing moduleAttributes, ProbeIdentification probeIdentification, Object sampleTracedObject)
    {
        super(agent, moduleAttributes, probeIdentification, sampleTracedObject);
        this.fFeedback = agent.IAgent_getModuleFeedback();
        this.fFeedback.info(kModule, "S3 Backend Tracer created.");
    }

    /**
     * Trace the execution of the method
     * @param invocationHandle the invocation handle
     * @param invocationData the invocation data
     */
    @Override
    public void ITracer_startTrace(int invocationHandle, InvocationData invocationData)
    {
        this.fFeedback.debug(kModule, "S3 Backend Start trace.");
    	String bucketName = findBucketName(invocationData);

    	// With no bucket nothing is stored and super is not started. finishTrace then finds no key
    	// and also skips super, so the pair stays balanced.
    	if (bucketName != null)
		{
    		// set bucket name.
    		invocationData.put(AwsTracingConstants.kAwsS3BucketKey, bucketName);
            this.fFeedback.debug(kModule, "S3 Bucket identified: " + bucketName);

    		// A null region leaves its key unset, and addParameters then omits the region
    		// attribute.
    		String regionName = findRegionName(invocationData);

    		if (regionName != null) {
        		invocationData.put(AwsTracingConstants.kAwsS3RegionKey, regionName);
    		}

        	// Both keys are put before super starts, so work done inside super's start can already
        	// read them.
        	super.ITracer_startTrace(invocationHandle, invocationData);

        	// register this tracer as parameter callback unless one is already set.
        	if (!invocationData.isParameterCallbackInitialized()) {
        		invocationData.setParameterCallback(this);
        	}
        }
    }

    /**
     * Finish the execution of the method
     * @param invocationHandle the invocation handle
     * @param invocationData the invocation data
     */
    @Override
    public void ITracer_finishTrace(int invocationHandle, InvocationData invocationData)
    {
    	String bucketName = (String) invocationData.get(AwsTracingConstants.kAwsS3BucketKey);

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
    	// parameter 1
        String bucketName = (String) data.get(AwsTracingConstants.kAwsS3BucketKey);
        // Empty values are skipped as well as null. findBucketName already trims and rejects blank
        // names, but the region is stored as returned.
        if (bucketName != null && bucketName.length() > 0) {
            attributeMap.put("ATTR_AWS_S3_Bucket", bucketName);
        }

        // parameter 2
        String regionName = (String) data.get(AwsTracingConstants.kAwsS3RegionKey);
        if (regionName != null && regionName.length() > 0) {
            attributeMap.put("ATTR_AWS_S3_Region", regionName);
        }
	}

	/**
	 * Once the cache holds more than 100 classes, the next insert clears it entirely. An insert
	 * that finds 101 entries leaves only the new one.
	 */
	private static final int kMaxMethodCacheSize = 100;

    /**
     * Keyed by request class and shared by every tracer instance.
     */
    private static ConcurrentMap<Class, Method> getBucketNameMethodMap = new ConcurrentHashMap<Class, Method>();

    private Method getBucketNameMethod(Class key) { return (getBucketNameMethodMap.get(key)); }

    private Method setBucketNameMethod(Class key, Method val)
    {
		// check for excessive size and clean out if too many keys
		if(getBucketNameMethodMap.size() > kMaxMethodCacheSize)
			getBucketNameMethodMap.clear();

		// if keyed method already exists then return that.
		// else put current keyed method and return it.
		Method p = null;
		// putIfAbsent keeps the first method stored for a class when two threads race, and both
		// callers then use that one.
		if ((p = getBucketNameMethodMap.putIfAbsent(key, val)) != null)
		{
			return p;
		}

		return val;
    }

	/**
	 * Resolved from the class of the first traced object, then reused by every later call and
	 * instance.
	 */
	private static volatile Method getRegionNameMethod = null;

	/**
	 * Get the S3 Bucket Name
	 * @param invocationData the invocation data
	 * @return S3 Bucket Name
	 */
	private String findBucketName(InvocationData invocationData)
	{
    	// the first argument is either the bucket name or a request object
		Object parmObj = invocationData.getInvocationParameterAsObject(0);

		String s = null;

		// A String first argument is the bucket name itself; any other non-null value is treated
		// as a request object.
		if (parmObj instanceof String)
		{
			s = (String) parmObj;
		}
		else if (parmObj != null)
		{
        	//
        	// request objects expose the bucket name through an accessor method.
        	//

			/* First, check cache for this object's class. */
			Class cls = parmObj.getClass();
			Method bucketNameMethod = getBucketNameMethod(cls);

			if (bucketNameMethod == null) // if not in cache, need to find method.
	        {
				//
	            // since we won't know the exact type of request, just check for suffix
	            // and look for the respective accessor
	            //
	            String clsName = cls.getName();
	            String methodName = null;
	            // Copy requests are checked first because their names also end in "Request" and
	            // they expose the source bucket. Classes not ending in "Request" yield no bucket
	            // and are not cached.
	            if (clsName.endsWith("CopyObjectRequest") || clsName.endsWith("CopyPartRequest"))
	            {
	                methodName = "getSourceBucketName";
	            }
	            else if (clsName.endsWith("Request"))
	            {
	                methodName = "getBucketName";
	            }
	            else
	                return null;

	            // getMethod finds only public no-argument accessors, inherited ones included.
	            Class[] parms = new Class[0];

	            try
	            {
	                bucketNameMethod = cls.getMethod(methodName, parms);
	            }
	            catch (SecurityException e)
	            {
	                this.fFeedback.warn(kModule, "S3 Backend Tracer failed to fetch bucket name.");
	                this.fFeedback.debug(kModule, "security exception: ", e);
	                return null;
	            }
	            catch (NoSuchMethodException e)
	            {
                    // A missing accessor is not cached, so the lookup repeats on every call for
                    // that class.
                    this.fFeedback.debug(kModule, "failed to find getBucketName(): ", e);
	                return null;
	            }

	            // update cache with this object's class and method.
				bucketNameMethod = setBucketNameMethod(cls, bucketNameMethod);
	        }
			
	        // Invocation failures are logged at debug level and leave s null, so the call counts
	        // as having no bucket.
	        try
	        {
	            Object[] args = new Object[0];

	            // call the accessor to get the bucket name.
	            s = (String) bucketNameMethod.invoke(parmObj, args);
	        }
	        catch (IllegalArgumentException e)
	        {
	            this.fFeedback.debug(kModule,	"failed to call getBucketName(): ", e);
	        }
	        catch (IllegalAccessException e)
	        {
                this.fFeedback.debug(kModule, "failed to call getBucketName(): ", e);
	        }
	        catch (InvocationTargetException e)
	        {
                this.fFeedback.debug(kModule, "getBucketName() failed: ", e);
	        }
		}

        // Example: " my-bucket " becomes "my-bucket", while an all-blank name yields null and
        // nothing is traced.
        if (s == null)
            return null;

        // trim whitespace from ends
        s = s.trim();
        if (s.isEmpty())
            return null;

        return s;
	}

	/**
	 * Get the region Name
	 * @param invocationData the invocation data
	 * @return Region Name
	 */
	private String findRegionName(InvocationData invocationData)
	{
    	String rname = null;

    	// The region comes from the traced object itself, not from the call's arguments.
    	Object parmObj = invocationData.getInvocationObject();

    	if (getRegionNameMethod == null) {
	        Class[] rparms = new Class[0];

	        try {
				getRegionNameMethod = parmObj.getClass().getMethod("getRegionName", rparms);
			}
	        catch (SecurityException e)
	        {
	            this.fFeedback.warn(kModule, "S3 Backend Tracer failed to fetch region name.");
	            this.fFeedback.debug(kModule, "security exception: ", e);
	            return null;
	        }
	        catch (NoSuchMethodException e)
	        {
	            this.fFeedback.warn(kModule, "S3 Backend Tracer failed to fetch region name.");
                this.fFeedback.debug(kModule, "exception: ", e);
	            return null;
	        }
    	}

        // Invocation failures are logged at debug level and return null, so no region key is
        // stored.
        try
        {
            Object[] rargs = new Object[0];

            // call getRegionName() on the traced client.
            rname = (String) getRegionNameMethod.invoke(parmObj, rargs);
        }
        catch (IllegalArgumentException e)
        {
            this.fFeedback.debug(kModule,	"failed to call getRegionName(): ", e);
        }
        catch (IllegalAccessException e)
        {
            this.fFeedback.debug(kModule,	"failed to call getRegionName(): ", e);
        }
        catch (InvocationTargetException e)
        {
                this.fFeedback.debug(kModule,	"getRegionName() failed: ", e);
        }

        return rname;
	}
}
