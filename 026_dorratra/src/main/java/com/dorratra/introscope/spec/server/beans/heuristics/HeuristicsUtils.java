/*
 * Holds status codes, localized labels and stateless helpers for metric paths under the
 * "Frontends|Apps" category. The helpers find the application prefix and name, build a regex from
 * an application path, name a color state, and join trailing segments into a backend name. The
 * labels are read from Messages once, when the class is initialized.
 */
package com.dorratra.introscope.spec.server.beans.heuristics;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.RegExSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * This class contains constant values and utility functions that are used by the Heuristics classes.
 */
public class HeuristicsUtils {
    /**
     * Status codes run from kHole (-1) to kRed (3); getColorString gives its own string only to
     * kGreen, kYellow and kRed.
     */
    public final static int    kHole        = -1;

    /** The "not reporting" state is zero. */
    public final static int    kNotReporting  = 0;

    public final static int    kGreen       = 1;

    public final static int    kYellow      = 2;

    public final static int    kRed         = 3;

    /**
     * These labels are looked up once at class initialization; that lookup also initializes
     * Messages, whose static block registers the bundle.
     */
    public final static String kVmLabel     = Messages.getString("AppGridSharedUtils.VM_Label"); //$NON-NLS-1$

    public final static String kVmTitle     = Messages.getString("AppGridSharedUtils.VM"); //$NON-NLS-1$

    public static String       kUserLabel = Messages.getString("AppGridSharedUtils.User_Label"); //$NON-NLS-1$

    public static String       kUser = Messages.getString("AppGridSharedUtils.User"); //$NON-NLS-1$

    public static String 	   kBackendSummaryLabel = Messages.getString("AppGridSharedUtils.Backend_Summary_Label"); //$NON-NLS-1$
    
    public static String kBackendSummary = Messages.getString("AppGridSharedUtils.Backend_Summary"); //$NON-NLS-1$
    
    public static String       kVirtualMetricResource = Messages.getString("AppGridSharedUtils.Metric_Folder"); //$NON-NLS-1$
    
    public static String       kBackends = Messages.getString("AppGridSharedUtils.Backends"); //$NON-NLS-1$
    
    
    /**
     * Counts the segments N of "Frontends|Apps" and returns null when the path has no more than N
     * segments, since no application segment follows. Otherwise it keeps the prefix through
     * segment N and rebuilds it under the same agent name. A BadlyFormedNameException from parsing
     * is passed on to the caller.
     */
    public static MetricPrefix getAppFullPath(MetricPrefix path) throws BadlyFormedNameException
    {
    	AgentMetricPrefix pathIncludingURL = path.getAgentMetricPrefix();
		AgentMetricPrefix appCategory = AgentMetricPrefix.getAgentMetricPrefix("Frontends|Apps"); //$NON-NLS-1$
		int startSegment = appCategory.getSegmentCount();
		int segmentCount = pathIncludingURL.getSegmentCount();
		
		if (segmentCount <= startSegment) return null;
			
		AgentMetricPrefix appPath = pathIncludingURL.getPrefixPathIncludingSegmentN(startSegment);
		MetricPrefix appFullPath = MetricPrefix.getMetricPrefix(path.getAgentName(), appPath);
		
		return appFullPath;
    }
    
    /**
     * Drops the agent name, keeps only the agent metric prefix, and passes its text through
     * RegExSpecifier.escape so it can be placed inside a regular expression.
     */
    public static String getRegexOfAppWithoutProcess(MetricPrefix fullPath)
    {
    	AgentMetricPrefix applicationPathWithoutProcess = fullPath.getAgentMetricPrefix();
    	String pathAdjusted = RegExSpecifier.escape(applicationPathWithoutProcess.toString());
    	
    	return pathAdjusted;
    }
    
    public static String getColorString(int state)
    {
      switch (state) {

        case HeuristicsUtils.kGreen:
          
          return Messages.getString("AppGridSharedUtils.Green_String"); //$NON-NLS-1$

        case HeuristicsUtils.kYellow:
          
          return Messages.getString("AppGridSharedUtils.Yellow_String"); //$NON-NLS-1$

        case HeuristicsUtils.kRed:
          
          return Messages.getString("AppGridSharedUtils.Red_String"); //$NON-NLS-1$

        // Any other value falls through to the hole string, kHole and kNotReporting included.
        default:

          return Messages.getString("AppGridSharedUtils.Hole_String"); //$NON-NLS-1$
      }
    }
    
    /**
     * Returns the segment at index N, where N is the segment count of "Frontends|Apps".
     */
    public static String getApplicationName ( MetricPrefix applicationFullPath)
    {
    	int startSegment = 0;
    	try
		{
			AgentMetricPrefix appCategory = AgentMetricPrefix.getAgentMetricPrefix("Frontends|Apps"); //$NON-NLS-1$

			// we get the number of segments of "Frontends|Apps" 
			startSegment = appCategory.getSegmentCount();
		}
		catch (BadlyFormedNameException e)
		{
			// If the fixed prefix fails to parse, startSegment stays 0 and segment 0 is returned.
			e.printStackTrace();
		}
    	return applicationFullPath.getAgentMetricPrefix().getSegment(startSegment); 
    }
    
    public static String getApplicationFromFrontendMetric(Metric frontendMetric) throws MetricNotFoundException
    {
    	AgentMetricPrefix metricPrefix = frontendMetric.getAgentMetric().getAgentMetricPrefix();
    	String application;
    	
    	try
    	{
	    	// A path too short for index 2 raises ArrayIndexOutOfBoundsException, which is turned
	    	// into MetricNotFoundException.
	    	application = metricPrefix.getSegment(2);
    	}
    	catch (ArrayIndexOutOfBoundsException e)
    	{
    		throw new MetricNotFoundException ();
    	}
    	
    	return application;
    }
    
    public static String getEscapedBackendFromFrontendMetric(Metric appMetric)
    {
    	return getEscapedBackendFromFrontendPath(appMetric.getAgentMetric().getAgentMetricPrefix());
    }
    
    /**
     * Joins the segments from index 6 to the end with underscores. For example, a prefix of eight
     * segments yields segment 6, "_", then segment 7. With six or fewer segments the loop never
     * runs, and "<unknown>" is returned.
     */
    public static String getEscapedBackendFromFrontendPath(AgentMetricPrefix agentMetricPrefix)
    {
    	try
    	{
    		String backend = ""; //$NON-NLS-1$
    		
    		for (int i = 6; i < agentMetricPrefix.getSegmentCount(); i++)
    		{
    			backend += agentMetricPrefix.getSegment(i);
    			if (i < agentMetricPrefix.getSegmentCount() - 1) backend += "_"; //$NON-NLS-1$
    		}
    		
    		if (backend.equals("")) backend = "<unknown>"; //$NON-NLS-1$ //$NON-NLS-2$
    		
    		return backend;
    	}
    	catch (ArrayIndexOutOfBoundsException e)
    	{
    		throw new UnexpectedExceptionError ( e);
    	}
    }
}
