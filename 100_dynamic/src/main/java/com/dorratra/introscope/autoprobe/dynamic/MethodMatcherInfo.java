/*
 * Holds one method-level tracer entry: a method matcher, its tracer parameter string, a flag for
 * whether parameter access is needed, and the tracer class name. Equality and hashing are built
 * from the same four values, so two entries made from equal values compare equal and hash alike.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;

public class MethodMatcherInfo
{
	private IMethodMatcher fMethodMatcher;
	
	private String fParams;
	
	private boolean fParamAccess;
	
	private IClassName fTracerClass;
	
	
	public MethodMatcherInfo(IMethodMatcher methodMatcher,String params,boolean isParamAccess,IClassName tracerClass)
	{
		fMethodMatcher = methodMatcher;
		fParams = params;
		fParamAccess = isParamAccess;
		fTracerClass = tracerClass;
	}
	
	public IMethodMatcher getMethodMatcher()
	{
		return fMethodMatcher;
	}

	public String getTracerParams()
	{
		return fParams;
	}
	
	public boolean getParamAccessFlag()
	{
		return fParamAccess;
	}
	
	public IClassName getTracerClass()
	{
		return fTracerClass;
	}
	
	public int hashCode()
	{
		// Each field is folded in turn into a running value that starts at 17. The matcher's own
		// hashCode is called directly, so the matcher must be non-null.
		int assumedSeed = 17;
		assumedSeed = HashCodeUtils.accumulateHashCode(assumedSeed,fMethodMatcher.hashCode());
		assumedSeed = HashCodeUtils.accumulateHashCode(assumedSeed,fParams);
		assumedSeed = HashCodeUtils.accumulateHashCode(assumedSeed,fParamAccess);
		assumedSeed = HashCodeUtils.accumulateHashCode(assumedSeed,fTracerClass);
		return assumedSeed;
	}
	
	public boolean equals(Object obj)
	{
		// Compares the same four fields that hashCode folds in, which keeps equal entries at equal
		// hash codes. The matcher and the tracer class must be non-null, while params may be null
		// on either side.
		MethodMatcherInfo info1 = (MethodMatcherInfo)obj;
		
		if (!(getMethodMatcher().equals(info1.getMethodMatcher())))
		{
			return false;
		}
		
		if (getParamAccessFlag() != info1.getParamAccessFlag())
		{
			return false;
		}
		
		// Null params are equal only to null params.
		if ((getTracerParams() == null) ? (info1.getTracerParams() != null) : (!(getTracerParams().equals(info1.getTracerParams()))))
		{
			return false;
		}
		
		if (!(getTracerClass().equals(info1.getTracerClass())))
		{
			return false;
		}
		
		return true;
	}
	
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Produces four labelled lines. The tracer class is printed in its reflection-friendly
		// qualified form.
		builder.append("Method Matcher Info :" + fMethodMatcher.toString());
		builder.append("\nTracer Params :" + fParams);
		builder.append("\nNeeds Parameter Access :" + fParamAccess);
		builder.append("\nTracer Class :" + fTracerClass.getReflectionFriendlyQualifiedNameString());
		
		return builder.toString();
	}
}
