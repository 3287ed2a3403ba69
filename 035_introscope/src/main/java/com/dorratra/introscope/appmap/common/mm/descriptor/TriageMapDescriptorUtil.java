/*
 * Static helpers for building descriptor names. They join two names with '_' or ':' while
 * tolerating null parts, strip the last colon part, wrap a name in a LocalizedStringMap and
 * combine two metric paths.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.LocalizedStringMap;

public class TriageMapDescriptorUtil
	{
	/**
	 * Null parts are dropped: ("Orders", "MetricAlert") gives "Orders_MetricAlert", (null,
	 * "MetricAlert") gives "MetricAlert", and two nulls give null.
	 */
	public static String aggregateNamesByUnderscore(String prefix, String suffix)
		{
		String result = null;
		
		if(prefix != null)
			{
			if(suffix != null)
				{
				result = prefix + '_' + suffix;
				}
			else
				{
				result = prefix;
				}
			}
		else
			{
			result = suffix;
			}
		
		return(result);
		}
   
   /**
    * Same null rules as the underscore join, with ':' as separator.
    */
   public static String aggregateNamesByColon(String prefix, String suffix)
	{
	String result = null;
	
	if(prefix != null)
		{
		if(suffix != null)
			{
			result = prefix + ':' + suffix;
			}
		else
			{
			result = prefix;
			}
		}
	else
		{
		result = suffix;
		}
	
	return(result);
	}
    /**
     * Replaces every '|' with '_'; path must be non-null.
     */
    private static String escapePathString(String path)
    	{
    	return(path.replace('|', '_'));
    	}
    
    public static LocalizedStringMap createLocalizedMap(String name)
	    {
    	return(new LocalizedStringMap(name));
	    }
    
    /**
     * Parses each path into an AgentMetricPrefix and combines them; either path failing to parse
     * throws BadlyFormedNameException.
     */
    public static String aggregateAsMetricPath(String prefixPath, String suffixPath) throws BadlyFormedNameException 
	    {
    	return(AgentMetricPrefix.getAgentMetricPrefix(
				AgentMetricPrefix.getAgentMetricPrefix(
						prefixPath),
    			AgentMetricPrefix.getAgentMetricPrefix(
						suffixPath)
    			).getPathURL());
	    }
    
    /**
     * Cuts at the last colon only, so "a:b:c" gives "a:b". A name without a colon comes back
     * unchanged, and name must be non-null.
     */
    public static String removeColonSuffix(String name)
	    {
	    int colonIndex = name.lastIndexOf(':');
		    
	    if(colonIndex < 0)
		    {
	    	return(name);
    		}
	    	    
	    return(name.substring(0, colonIndex));	    		
	    }
	}
