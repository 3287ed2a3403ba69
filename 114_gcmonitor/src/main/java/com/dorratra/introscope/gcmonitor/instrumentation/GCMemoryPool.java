package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class uses MemoryPoolMXBean which is specific to the java.lang.management
 * package. It handles:<br>
 * <ul>
 * <li> Memory Type
 * <li> SpaceUsed
 * <li> Current Capacity
 * <li> MaximumCapacity
 * <li> Percentage Of Maximum Capacity
 * </ul>
 * <br>
 */
public class GCMemoryPool {

    protected MetricPublisher metricPublisher = null;

    private MemoryPoolMXBean fMemoryPoolMXBean;

    private String memoryTypeName;

    private String memoryType;

    private String spaceUsedName;

    private String currCapacityName;

    private String maxCapacityName;

    private String percentageMaxCapacityName = "";

    private long spaceUsed;

    private long currCapacity;

    private long maxCapacity;

    private long percentageMaxCapacity;
    
    private ArrayList<String> fMetricNames = null;

    /**
     * With a null bean, init() is skipped, so the names and fMetricNames stay null and
     * publishMetricValues does nothing.
     */
    public GCMemoryPool(MemoryPoolMXBean bean)
    {
        initPublisher();
        if (bean != null)
        {
            fMemoryPoolMXBean = bean;
            init();
        }
    }

    protected void init()
    {
        // Construct the metric names, to be used by the metricPublisher
        String metricPath = generateMetricPath();
        memoryTypeName = metricPath + Messages.getString("GCMonitorTypeViewer.memoryType");
        spaceUsedName = metricPath + Messages.getString("GCMonitorTypeViewer.SpaceUsed");
        currCapacityName = metricPath + Messages.getString("GCMonitorTypeViewer.CurrentCapacity");
        maxCapacityName = metricPath + Messages.getString("GCMonitorTypeViewer.MaximumCapacity");
        percentageMaxCapacityName = metricPath + Messages.getString("GCMonitorTypeViewer.PercentageCapacity");
        if (fMemoryPoolMXBean != null)
		{
			// This is the MemoryType enum constant name, "HEAP" or "NON_HEAP".
			memoryType = fMemoryPoolMXBean.getType().name();
		}

        fMetricNames = new ArrayList<String>();
    }

    public void publishMetricValues(boolean useCachedValues)
    {
    	if (fMemoryPoolMXBean != null) {
            boolean reportCapacityMetrics= true;
            int percentageMax = 0;
            // With cached values, the last usage read is republished. Everything is 0 before the
            // first uncached call.
            if (!useCachedValues) {
        		spaceUsed = fMemoryPoolMXBean.getUsage().getUsed();
    	        currCapacity = fMemoryPoolMXBean.getUsage().getCommitted();
    	        maxCapacity = fMemoryPoolMXBean.getUsage().getMax();
    	        // Example: used 60 of max 200 gives 30. When max is -1, the result is negative and
    	        // meaningless, but it is not published in that case.
    	        percentageMaxCapacity = Math.round((double)spaceUsed*100/(double)maxCapacity);
            }

	        // -1 is the MemoryUsage value for an undefined maximum.
	        if (maxCapacity == -1) {
	        	// Maximum capacity not available.
	        	// So do not report percentageMaxCapacity below
	        	reportCapacityMetrics = false;
	        }

	        // Report tracked metrics
	        metricPublisher.publish(memoryTypeName, memoryType);
	        if (!fMetricNames.contains(memoryTypeName))
	        {
	            fMetricNames.add(memoryTypeName);
	        }
	        metricPublisher.publish(spaceUsedName, spaceUsed);
	        if (!fMetricNames.contains(spaceUsedName))
	        {
	            fMetricNames.add(spaceUsedName);
	        }
	        metricPublisher.publish(currCapacityName, currCapacity);
	        if (!fMetricNames.contains(currCapacityName))
	        {
	            fMetricNames.add(currCapacityName);
	        }

	        if (reportCapacityMetrics) {
	        	
	      	  //Prevent getting wrong data due to rounding errors.
	      	  //Per Introscope practice, do not return values less than 0 or greater than 100

                percentageMax = (int) percentageMaxCapacity;
                if (percentageMax > 100) {
                	percentageMax = 100;
                } else if (percentageMax < 0) {
                	percentageMax = 0;
                }
	        	
                metricPublisher.publish(maxCapacityName, maxCapacity);
                if (!fMetricNames.contains(maxCapacityName))
                {
                    fMetricNames.add(maxCapacityName);
                }
                metricPublisher.publish(percentageMaxCapacityName,  percentageMax);
                if (!fMetricNames.contains(percentageMaxCapacityName))
                {
                    fMetricNames.add(percentageMaxCapacityName);
                }
	        } else {
                // With no maximum, the max metric carries the localized "Unlimited" text and the
                // percentage metric carries 0. Both names are still tracked, so turnOffMetrics
                // removes them.
                metricPublisher.publish(maxCapacityName, Messages.getString("GCMonitorMetricValue.Unlimited"));
                if (!fMetricNames.contains(maxCapacityName))
                {
                    fMetricNames.add(maxCapacityName);
                }
	        	metricPublisher.publish(percentageMaxCapacityName, percentageMax);
	                if (!fMetricNames.contains(percentageMaxCapacityName))
	                {
	                    fMetricNames.add(percentageMaxCapacityName);
	                }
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
    private String generateMetricPath()
    {
        String metricName = "";
        String rootNode = Messages.getString("GCMonitorTypeViewer.RootNode");
        // The path is shaped as "<RootNode>|<MemoryPoolsNode>|<pool name>:". This dereferences the
        // bean, so it may only run once the bean is set.
        metricName = rootNode + "|" + Messages.getString("GCMonitorTypeViewer.MemoryPoolsNode") + "|" + fMemoryPoolMXBean.getName() + ":";
        return metricName;
    }
    
    public void turnOffMetrics(DataAccumulatorFactory factory) throws ApplicationException
    {
        ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
        Iterator iterator = fMetricNames.iterator();
        while (iterator.hasNext())
        {
            String metricName = (String) iterator.next();
            metricsTobeRemoved.add(metricName);
        }

        // Iteration runs over a copy because fMetricNames shrinks inside the loop. A name is
        // dropped only after the factory removed it, and the first failure stops the loop.
        Iterator<String> iter = metricsTobeRemoved.iterator();
        while (iter.hasNext()) {
            String metric = iter.next();
            try
            {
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

    /**
     * This retrieves the string with the specified string ID.
     * 
     * @param aStringID
     *            - Identification String.
     * @return output String.
     */
    protected String getString(String aStringID)
    {
        return Messages.getString(aStringID);
    }

    /**
     * This initializes the MetricPublisher.
     */
    protected void initPublisher()
    {
        metricPublisher = MetricPublisherFactory.getInstance().getMetricPublisher();
    }
    
    protected int getMetricNamesSize()
    {
    	return fMetricNames.size();
    }

	/**
	 * @return Returns the memoryType.
	 */
	public String getMemoryType()
	{
		return memoryType;
	}

}
