package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.lang.management.GarbageCollectorMXBean;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class corresponds to the metrics for the managed memory. It uses the
 * function GarbageCollectorMXBean which comes from the java.lang.management
 * package.
 */
public class GCCollector
{

    protected MetricPublisher metricPublisher = null;

    private GarbageCollectorMXBean fCollectorMXBean;

    private long count; // the # of occurances of garbage collection.

    private long time; // time (in milliseconds) of garbage collection.

    private String fCountMetricName;

    private String fTimeMetricName;

    private String fGCAlgorithm;

    private String fGCAlgorithmName;

    private ArrayList<String> fMetricNames = null;

    /**
     * The publisher is always set. With a null bean, init() is skipped, so the names and
     * fMetricNames stay null. publishMetricValues then does nothing and turnOffMetrics returns
     * early.
     */
    public GCCollector(GarbageCollectorMXBean bean)
    {
    	initPublisher();
    	fCollectorMXBean = bean;
        if (bean != null)
        {
        	fGCAlgorithmName = bean.getName();
        	init();
        }
    }

    protected void init()
    {
        String metricPrefix = generateName();
        fGCAlgorithm = metricPrefix + getString("GCMonitorTypeViewer.CollectorAlgorithm");
        fCountMetricName = metricPrefix + getString("GCMonitorTypeViewer.CollectionCount");
        fTimeMetricName = metricPrefix + getString("GCMonitorTypeViewer.CollectionTime");
        fMetricNames = new ArrayList<String>();
    }

    public void publishMetricValues(boolean useCachedValues)
    {
        if (fCollectorMXBean != null)
        {
	        // With cached values, the last count and time read are republished without querying
	        // the bean. They are 0 until the first uncached call.
	        if (!useCachedValues) {
	            count = fCollectorMXBean.getCollectionCount();
	            time = fCollectorMXBean.getCollectionTime();
	        }
	
	        metricPublisher.publish(fGCAlgorithm, fGCAlgorithmName);
	        // Each published name is recorded once, so that turnOffMetrics knows what to remove.
	        if (!fMetricNames.contains(fGCAlgorithm))
	        {
	            fMetricNames.add(fGCAlgorithm);
	        }
            metricPublisher.publish(fCountMetricName, count);
	        if (!fMetricNames.contains(fCountMetricName))
	        {
	            fMetricNames.add(fCountMetricName);
	        }
            metricPublisher.publish(fTimeMetricName, time);
	        if (!fMetricNames.contains(fTimeMetricName))
	        {
	            fMetricNames.add(fTimeMetricName);
	        }
        }
    }

    /**
     * This creates the path under which the metric of this class should be
     * placed. This is a helper method only called by init(), and is not
     * accessible to other classes.
     * 
     * @return the string representing path of metric
     */
    private String generateName()
    {
        String metricName = "";
        String rootNode = getString("GCMonitorTypeViewer.RootNode");
        // The path is shaped as "<RootNode>|<CollectorsNode>|<bean name>:", and init() appends
        // each metric's label after the colon.
        metricName = rootNode + "|" + getString("GCMonitorTypeViewer.CollectorsNode") + "|" + fGCAlgorithmName + ":";
        return metricName;
    }

    public void turnOffMetrics(DataAccumulatorFactory factory) throws ApplicationException
    {
        if (fMetricNames == null || fMetricNames.size() == 0)
            return;

        // Names are copied first because the loop below removes them from fMetricNames. Removing
        // from the list being iterated would throw ConcurrentModificationException.
        ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
    	Iterator iterator = fMetricNames.iterator();
    	while (iterator.hasNext())
    	{
    	    String metricName = (String) iterator.next();
    		metricsTobeRemoved.add(metricName);
    	}
    	
    	Iterator<String> iter = metricsTobeRemoved.iterator();
    	while (iter.hasNext()) {
    		String metric = iter.next();
            try
    		{
    			// A name leaves the list only after the factory removed it. The first failure
    			// aborts, leaving that name and all later ones in the list.
    			factory.removeMetric(metric);
                fMetricNames.remove(metric);
    		}
    		catch (BadlyFormedNameException e)
    		{
    			throw new ApplicationException(e);
    		}
    		catch (MetricNotFoundException e)
    		{
    			throw new ApplicationException(e);
    		}
    	}    
    }    
    
    /** This retrieves the string with the specified string ID.
     *
     * @param aStringID - Identification String.
     * @return output String.
     */
    protected String getString(String aStringID)
    {
        return Messages.getString(aStringID);
    }

    protected void initPublisher()
    {
	    metricPublisher = MetricPublisherFactory.getInstance().getMetricPublisher();	    
    }
    
    protected int getMetricNamesSize()
    {
    	return fMetricNames.size();
    }

	/**
	 * @return Returns the fGCAlgorithmName.
	 */
	public String getfGCAlgorithmName()
	{
		return fGCAlgorithmName;
	}
}
