/*
 * Deletes every metric in the context's all-metrics map whose last access time is at least three
 * query intervals old, removing it both from the agent's accumulator factory and from that map,
 * then returns true.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMMetric;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

public class DBMonRemoveStaleMetricsCommand implements DBMonCommand{
	
	private IModuleFeedbackChannel logger;
    private int pollingInterval = 0;
    private DBMonMetricsContext dbContext = null;
    
	@Override
    public boolean execute(DBMonMetricsContext dbContext) {
        this.dbContext = dbContext;
        logger = dbContext.getAgent().IAgent_getModuleFeedback();
        // The interval is treated as seconds; it is multiplied by 1000 below to compare with
        // millisecond times.
        pollingInterval = dbContext.getDbInfoSchema().getQueryInterval();
        removeStaleMetrics(dbContext.getDbAllMetrics());
        return true;
    }
	
	/**
	 * Method to remove stale metrics that is not published in last 3 pollingInterval
	 * @param dbMetrics
	 */
	private void removeStaleMetrics(Map<String,DBMonAPMMetric> dbMetrics) {
	    long metricLastAccessedTime = 0;
	    long currentTime = System.currentTimeMillis();
	    if(dbContext.getDbAllMetrics() != null) {
	        for(Map.Entry<String, DBMonAPMMetric> entity : dbContext.getDbAllMetrics().entrySet()) {
	            DBMonAPMMetric metric = entity.getValue();
	            metricLastAccessedTime = metric.getLastAccessedTime();
	            long diff = currentTime - metricLastAccessedTime;
	            // Example: an interval of 60 gives a threshold of 180000 ms, so a metric last
	            // accessed three minutes ago or earlier is removed. An interval of 0 makes the
	            // threshold 0 and removes every entry.
	            if ( diff >= pollingInterval * 1000 * 3) {
	                removeMetric(entity.getKey().toString());
	                // The entry leaves the map even when removeMetric logged a failure, since that
	                // method catches its own exceptions.
	                dbMetrics.remove(entity.getKey().toString());
	            }
	        }
	    }
	}
	
	/**
	 * This method is used to remove single metrics
	 * @param fullMetricPath
	 */
	private void removeMetric(String fullMetricPath) {
		try {
			// Uses the agent from AgentShim rather than the one held by the context.
			DataAccumulatorFactory dataAccumulatorFactory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
			dataAccumulatorFactory.removeMetric(fullMetricPath);
			logger.info(DBMonMetricsContext.DBMON_MODULE, "Stale Metric Removed: " + fullMetricPath);
		} catch (Exception e) {
			logger.error(DBMonMetricsContext.DBMON_MODULE, "Exception occurred while removing stale metrics", e);
		}
	}
	

}
