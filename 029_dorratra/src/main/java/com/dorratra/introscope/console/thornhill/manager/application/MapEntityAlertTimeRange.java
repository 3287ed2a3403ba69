/*
 * Immutable key for one alert query: a metric prefix, optionally narrowed by a metric category and
 * metric name, together with a historical query range. The alert name is computed once in the
 * constructor by AppMapEntityAlertUtils.mmName from those inputs. Equality and hashing use only
 * that name and the query range, so the prefix, category and metric name matter only through the
 * name they produce. Subscriptions use instances as their identity, and alert-state maps use them
 * as keys.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.HashCodeUtils;

public class MapEntityAlertTimeRange {
    private final String fAlertName;
    private final HistoricalQueryRange fQueryRange;
    private final AgentMetricPrefix fMetricPrefix;
    private final MapEntityMetricGroupingDescriptor.MetricCategory fMetricCategory;
    private final String fMetricName;
    

    /**
     * Prefix-only form: category and metric name stay null; if mmName throws
     * BadlyFormedNameException, no instance is created.
     */
    public MapEntityAlertTimeRange(AgentMetricPrefix metricPrefix, HistoricalQueryRange queryRange) throws BadlyFormedNameException {
        fAlertName = AppMapEntityAlertUtils.mmName(metricPrefix);
        fQueryRange = queryRange;
        fMetricPrefix = metricPrefix;
        fMetricCategory = null;
        fMetricName = null;
    }
    
    
    /**
     * All three naming inputs go to mmName, so the same prefix with a different category or metric
     * name gives a different key.
     */
    public MapEntityAlertTimeRange(AgentMetricPrefix metricPrefix, MapEntityMetricGroupingDescriptor.MetricCategory metricCat, String metricName, HistoricalQueryRange queryRange) throws BadlyFormedNameException {
        fAlertName = AppMapEntityAlertUtils.mmName(metricPrefix, metricCat, metricName);
        fQueryRange = queryRange;
        fMetricPrefix = metricPrefix;
        fMetricCategory = metricCat;
        fMetricName = metricName;
    }

    public String getAlertName()
    {
        return fAlertName;
    }

    public HistoricalQueryRange getQueryRange()
    {
        return fQueryRange;
    }


	public AgentMetricPrefix getMetricPrefix()
	{
		return fMetricPrefix;
	}


	public MapEntityMetricGroupingDescriptor.MetricCategory getMetricCategory()
	{
		return fMetricCategory;
	}


	public String getMetricName()
	{
		return fMetricName;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Starts at 17 and folds in the name, then the range, through HashCodeUtils, so hashing
        // covers exactly the fields equals compares.
        int hash = 17;
        hash = HashCodeUtils.accumulateHashCode(hash, this.fAlertName);
        hash =HashCodeUtils.accumulateHashCode(hash, this.fQueryRange);
        return hash;   
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object that)
    {
        boolean isEqual = false;
        if(this==that){
            isEqual=true;
        }
        else if(that instanceof MapEntityAlertTimeRange){
            MapEntityAlertTimeRange thatMapEntityTimeRange = (MapEntityAlertTimeRange)that;
            // This side's name and range must be non-null; a null on the other side just makes the
            // comparison false.
            if(fAlertName.equals(thatMapEntityTimeRange.getAlertName()) && fQueryRange.equals(thatMapEntityTimeRange.getQueryRange())){
                isEqual=true;
            }
        }
        return isEqual;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Shows the name and the range length in minutes, for example "EntityRange: <alert name>
        // @15" for a 15-minute range.
        return new StringBuilder("EntityRange: ").append(fAlertName).append(" @")
                .append(fQueryRange.getDurationMinutes()).toString();
    }

}
