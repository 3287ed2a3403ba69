/*
 * Pairs a mutable compound class matcher with the tracer group its tracer belongs to, as stored
 * per class by ClassMatcherRepository; equality and hashing use both fields.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.HashCodeUtils;

public class ClassMatcherTracerGroupMapping
{
	private DGCompoundClassMatcher fCompoundClassMatcher;
	private TracerGroupBuilder fTraceGroupBuilder;

	public ClassMatcherTracerGroupMapping(DGCompoundClassMatcher matcher, TracerGroupBuilder builder)
	{
		fCompoundClassMatcher = matcher;
		fTraceGroupBuilder = builder;		
	}
	public DGCompoundClassMatcher getClassMatcher()
	{
		return fCompoundClassMatcher;
	}

	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTraceGroupBuilder;
	}
	
	/**
	 * A null builder means the tracer had no group; the handler then still adds the exact matcher
	 * but logs no directive.
	 */
	public boolean hasTracerGroup()
	{
		if (fTraceGroupBuilder != null)
			return true;
		else
			return false;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Class Matcher Tracer Group Mapping");
		sb.append("Compound Class Matcher -" + fCompoundClassMatcher);
		// A null builder prints as null instead of calling getName on it.
		sb.append("Tracer Group Builder -" + (fTraceGroupBuilder == null ? null : fTraceGroupBuilder.getName().getName()));
		sb.append("\n");
		return sb.toString();
	}
	
	public boolean equals(Object obj)
	{
		ClassMatcherTracerGroupMapping other = (ClassMatcherTracerGroupMapping) obj;

        if (!(getClassMatcher().equals(other.getClassMatcher())))
        	return false;
        
        // Two null builders count as equal; the matcher must be non-null, since equals is called
        // on it directly.
        if (getTracerGroupBuilder() == null ? other.getTracerGroupBuilder() != null : !(getTracerGroupBuilder().equals(other.getTracerGroupBuilder())))
        	return false;
		
    	return true;
	}
	
    public int hashCode()
    {
        int result = 17;
        
        // Mixes in the same two fields that equals compares, keeping equal mappings on equal hash
        // codes.
        result = HashCodeUtils.accumulateHashCode(result, getTracerGroupBuilder());
        result = HashCodeUtils.accumulateHashCode(result, getClassMatcher().hashCode());
       
        return result;
        
    }
}
