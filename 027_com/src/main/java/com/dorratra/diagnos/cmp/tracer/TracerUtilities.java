package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.util.HashCodeUtils;

public class TracerUtilities {
	
	/**
	 * Returns a hashCode derived from resolved information about a class, method, descriptor and a
	 * tracer encoding.  The class, method and descriptor are the values that the application
	 * uses to identify the method that is under test.
	 * 
	 * @param probeClassName the name of the class for a method being armed for Java Probe Point execution
	 * @param probeMethodName the name of the method being armed for Java Probe Point execution
	 * @param probeMethodDescriptor the descriptor of the method being armed for Java Probe Point execution
	 * @param tracerEncoding the tracer encoding for the method being armed for Java Probe Point execution
	 * @return an integer which represents a hash code for a particular probe
	 */
	public static int calculateProbeHashCode(String probeClassName,String probeMethodName,String probeMethodDescriptor,
										     String tracerEncoding) {
		// Combines the four string hash codes in a fixed order, so swapping arguments changes the
		// result. Every argument must be non-null.
		int result = 17;
		result = HashCodeUtils.accumulateHashCode(result,probeClassName.hashCode());
		result = HashCodeUtils.accumulateHashCode(result,probeMethodName.hashCode());
		result = HashCodeUtils.accumulateHashCode(result,probeMethodDescriptor.hashCode());
		result = HashCodeUtils.accumulateHashCode(result,tracerEncoding.hashCode());
		return result;
	}
}
