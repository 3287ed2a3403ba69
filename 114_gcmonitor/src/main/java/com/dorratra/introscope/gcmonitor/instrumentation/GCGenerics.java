package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.gcmonitor.metric.Metric;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisher;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class contains the implementation of the objects that will be used for
 * metric aggregation.
 */

public class GCGenerics implements Metric
{

    private MetricPublisher metricPublisher; // publisher of the metrics objects
    
    private MemoryMXBean fMemoryMXBean; // for getting memory management information

    private String fJvmType; // the type of JVM being used

    private String fGcPolicy; // the type of gcPolicy being used

    private String fGcPolicyName;

    private String fJvmTypeName;

    private String fHeapUsageName;

    private ArrayList<String> fMetricNames;

    private int fCachedHeapUsage;

    /**
     * All metric names are built once here. fGcPolicy stays null until setfGcPolicy is called.
     */
    public GCGenerics(String jvmType)
    {
        metricPublisher = MetricPublisherFactory.getInstance().getMetricPublisher();
        fMemoryMXBean = ManagementFactory.getMemoryMXBean();
        fJvmType = jvmType;
        fMetricNames = new ArrayList<String>();

        String metricPrefix = generateName();
        fGcPolicyName = metricPrefix + Messages.getString("GCMonitorTypeViewer.GcPolicy");
        fJvmTypeName = metricPrefix + Messages.getString("GCMonitorTypeViewer.JvmType");
        fHeapUsageName = metricPrefix + Messages.getString("GCMonitorTypeViewer.HeapUsage");
    }

    /**
     * This method computes the used share of the JVM's heap, relative to the
     * maximum heap size or, if no maximum is defined, to the committed size.
     *
     * @return the percentage of heap used, between 0 and 100
     */
    public long getLongValue()
    {
        // Each getHeapMemoryUsage call takes a separate snapshot, so the three values need not
        // agree. The result is clamped below.
        long committed = fMemoryMXBean.getHeapMemoryUsage().getCommitted();
        long used = fMemoryMXBean.getHeapMemoryUsage().getUsed();
        long max = fMemoryMXBean.getHeapMemoryUsage().getMax();

        long percentageUsed = 0;

        // A max of -1 means no maximum is defined, so committed is used instead. Example: used 300
        // MB of max 1024 MB gives 30000/1024 = 29, since integer division truncates.
        if (max > 0) {
            percentageUsed = (100 * used) / max;
        } else {
            percentageUsed = (100 * used) / committed;
        }        
        
      	//Per Introscope practice, do not return values less than 0 or greater than 100
        if (percentageUsed > 100) {
        	percentageUsed = 100;
        } else if (percentageUsed < 0) {
        	percentageUsed = 0;
        }
        return percentageUsed;
    }

    public String getValue()
    {
        return String.valueOf(getLongValue());
    }

    /**
     * This method retrieves the metric value and publish it as a metric.
     */
    public void publish(boolean useCachedValues)
    {
        // The cast is lossless because getLongValue returns 0 to 100. Cached publishes reuse the
        // last value, which is 0 before the first uncached call.
        if (!useCachedValues)
        	fCachedHeapUsage = (int) getLongValue();
        
        metricPublisher.publish(fGcPolicyName, fGcPolicy);
        if (!fMetricNames.contains(fGcPolicyName))
        {
            fMetricNames.add(fGcPolicyName);
        }

        metricPublisher.publish(fHeapUsageName, fCachedHeapUsage);
        if (!fMetricNames.contains(fHeapUsageName))
        {
            fMetricNames.add(fHeapUsageName);
        }

        metricPublisher.publish(fJvmTypeName, fJvmType);
        if (!fMetricNames.contains(fJvmTypeName))
        {
            fMetricNames.add(fJvmTypeName);
        }
    }

    /**
     * This creates the path prefix under which the metrics of this class are placed.
     * 
     * @return the string representing path of metric
     */
    private String generateName()
    {
        String metricName = Messages.getString("GCMonitorTypeViewer.RootNode");
        return metricName + ":";
    }

    public void turnOffMetrics(DataAccumulatorFactory factory)
    {
        // Names are copied first so that the loop can remove them from fMetricNames while
        // iterating.
        ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
        Iterator iterator = fMetricNames.iterator();
        while (iterator.hasNext() )
        {
            String metricName = (String)iterator.next();
            metricsTobeRemoved.add(metricName);
        }

        Iterator<String> iter = metricsTobeRemoved.iterator();
        while (iter.hasNext() )
        {
            String metric = iter.next();
            // Unlike GCCollector, the name is dropped before removal is attempted and every
            // exception is ignored. The list is therefore always emptied, even if the factory
            // fails.
            fMetricNames.remove(metric);
            try
            {
                factory.removeMetric(metric);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Policies accumulate and are never reset. Setting "A" then "B" yields "A:B".
     */
    public void setfGcPolicy(String gcPolicy)
    {
        if (fGcPolicy == null) {
            fGcPolicy = gcPolicy;
        } else {
            fGcPolicy = fGcPolicy + ":" + gcPolicy;
        }
    }

    public String getfGcPolicy()
    {
        return fGcPolicy;
    }

}
