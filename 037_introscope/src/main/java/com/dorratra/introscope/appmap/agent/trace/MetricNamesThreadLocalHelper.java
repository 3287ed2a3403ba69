package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

/**
 * A class used to help to make decisions to disable metrics.
 * Keeps a thread local stack of the metric names formatted for each component.
 */
public class MetricNamesThreadLocalHelper
{
	
	private static final Module kModule = new Module("MetricNamesThreadLocalHelper");

	//this is just an holder; 
	private static class MetricNameMapWrapper
	{
		final WeakWeakIdentityHashMap newComponentMetricNames;
		final IUniqueCandidate candidate;
		
		MetricNameMapWrapper(WeakWeakIdentityHashMap map, IUniqueCandidate candidate)
		{
			this.newComponentMetricNames = map;
			this.candidate = candidate;
		}
	}
    /**
     * Metric names format helper
     */
    private static ThreadLocal fCurrentComponentMetricNames = new ThreadLocal()
    													{
    														@Override
															protected Object initialValue()
															{
    															//a simple stack will do.
																return new Stack();
															}  														
    													};
    //ok, this is a trick; we use a dummy map it's cleaner, simpler, and it will rot in peace in the heap.
    private static MetricNameMapWrapper kStaticMap = new MetricNameMapWrapper(new WeakWeakIdentityHashMap(), null);

    public MetricNamesThreadLocalHelper()
    {
        super();
    }
    /**
     * @param candidate
     */
    public static void pushActiveMetricNameMap(IUniqueCandidate candidate)
    {
        //why weak-weak? simple, we need to extact the metric, so they can be put on the node; while we want
        //to keep gc as less as possible.
    	//the key is a string constant, the value is originally a formatted string which can be garbage.
    	//map using identity, now you guess why we put weak-ref on the object.
    	WeakWeakIdentityHashMap newComponentMetricNames = new WeakWeakIdentityHashMap(); 
        
        Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
        myMetricStack.push(new MetricNameMapWrapper(newComponentMetricNames, candidate));
    }
    
    /**
     * Pop the top-level map. 
     */
    public static void popMetricNamesMap()
    {
        Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
        // Throws EmptyStackException if the thread has no pushed map.
        myMetricStack.pop();
    }
    
    /**
     * Add metric name to the map, if the current metric is valid.  
     * @param nameParameter
     * @param result
     */
    public static void addMetricName(String nameParameter, String result, IModuleFeedbackChannel feedback)
    {		
    	boolean isTraceEnabled = feedback.isTraceEnabled(kModule);
    	
    	if(isTraceEnabled)
    	{
    		feedback.trace(kModule, "Tring to add metric " + nameParameter + ";" + result);
    	}
    	
        // A null name or result is ignored, as is a call with no pushed map.
        if(result != null && nameParameter != null)
        {
        	Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
        	
            if(!myMetricStack.isEmpty())
        	{
            	MetricNameMapWrapper myMap = (MetricNameMapWrapper)myMetricStack.peek();
                //ok, we've added.
                if(myMap != null && myMap != kStaticMap)
				{
					myMap.newComponentMetricNames.put(nameParameter, result);
				}
                else
                {
                	if(isTraceEnabled)
                	{
                		feedback.trace(kModule, "not added for dummy map metric " + nameParameter + ";" + result);
                	}
                }
        	}
            else
            {
            	if(isTraceEnabled)
            	{
            		feedback.trace(kModule, "not added for stack empty metric " + nameParameter + ";" + result);
            	}
            }
        }
    }
    
    /**
     * Reads the current top-level map of metric names for the current component
     * @return a map read-only - storing keys used during metric name formatting and their results
     */
    private static Map getActiveMetricNameMap()
    {	
        // Returns null when the stack is empty or its top is the sentinel. Returns an empty map
        // when the top entry is null.
        Map myMetrics = null;
        Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();

        if(!myMetricStack.empty())
        {
            MetricNameMapWrapper myMap = (MetricNameMapWrapper) myMetricStack.peek();
            if(myMap != kStaticMap)
            {
                myMetrics = new HashMap();
                if(myMap != null)
                {
                	extractEntriesInMap(myMap, myMetrics);
                }
            }
        }
        return myMetrics;
    }

	private static void extractEntriesInMap(MetricNameMapWrapper myMap, Map myMetrics)
	{
		//copy weak-weak entries;
		Iterator i = myMap.newComponentMetricNames.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry entry = (Entry) i.next();
			WeakReference reference = (WeakReference) entry.getValue();
			// Values are held weakly. An entry whose value was collected is dropped from the copy.
			Object value = reference.get();
			//the object might be garbage collected
			if(value != null)
			{
				//extract the key
				myMetrics.put(entry.getKey(), value);
			}
		}
	}
	

	private static IUniqueCandidate getActiveMapUniqueCandidate()
	{
        Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();

        if(!myMetricStack.empty())
        {
            MetricNameMapWrapper myMap = (MetricNameMapWrapper) myMetricStack.peek();
            if(myMap != kStaticMap)
                return myMap.candidate;
        }
        return null;
	}
	
    /**
     * @param oracle
     * @return the metrics as we found out.
     * a putative way to atomize operations between the deciding process and the injecting process 
     */
    public static Map  evaluateMetrixUniquenes(IAppMapDecisionSupportBean oracle)
    {
    	// Returns null when the stack is empty, the top has no candidate or names, or no metric is
    	// judged unique. Keys are formatter parameters and values are the metric-specific
    	// candidates.
    	Map uniqueMetrics = null;
        Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();

        if(!myMetricStack.empty())
        {
            MetricNameMapWrapper myMap = (MetricNameMapWrapper) myMetricStack.peek();
            if(myMap != kStaticMap && myMap != null)
            {
            	Map possibleMetrics= new HashMap();
                extractEntriesInMap(myMap, possibleMetrics);
                
            	IUniqueCandidate candidate = myMap.candidate;
            	
            	if(possibleMetrics != null && candidate != null && possibleMetrics.size() > 0)
            	{
                	Iterator entries = possibleMetrics.entrySet().iterator();
                	while(entries.hasNext())
                	{
                		Map.Entry entry = (Entry) entries.next();
                		// Values copied from the weak map are the formatted metric strings passed
                		// to addMetricName.
                		String metric = (String) entry.getValue();
                		
                		//ok, create more specific candidate.
                		IUniqueCandidate metricCandidate = candidate.getMetricEnabledCandidateFromCandidate(metric);
                		
                		if(oracle.evaluateNodeMetricUniquenes(metricCandidate))
                		{
                			//Key is the lazy formatter parameter
                			//value is the String
                			if(uniqueMetrics == null)
                			{
                				uniqueMetrics = new HashMap();
                			}
                			
                			uniqueMetrics.put(entry.getKey(), metricCandidate);
                		}
                	}
            		return uniqueMetrics;
            	}
            }
        }
        
    	return uniqueMetrics;
    }

    /**
     * Clears the metric name stack of the current thread.
     */
	public static void reset()
	{
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		// Drops all pushed maps for this thread, including any left unmatched by a missing pop.
		myMetricStack.clear();
	}
}
