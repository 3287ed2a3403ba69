package com.dorratra.introscope.spec.server.beans.baseliningengine;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Every call goes through the message service layer, so each one can fail with
 * ConnectionException.
 */
public interface IBaseliningEngine extends IMessageService {
	
	/**
	 * Immediately writes the baseline data to the Baseline Store and freezes the baseline.
	 * 
	 * @param metric
	 * @throws ConnectionException
	 */
    public void freezeBaseline(Metric metric) throws ConnectionException;
    
    /**
	 * Immediately unfreezes the baseline and marks it as ready for use.
	 * 
	 * @param metric
	 * @throws ConnectionException
	 */
    public void unfreezeBaseline(Metric metric) throws ConnectionException;
    
    /**
	 * Immediately writes the baseline data to the Baseline Store and freezes all known baselines.
	 * The next retrieved baseline will start learning and unfreeze the baselines.
	 * 
	 * @throws ConnectionException
	 */
    public void freezeAllBaselines() throws ConnectionException;
    
    /**
	 * Immediately unfreezes all baselines, making them ready for use.
	 * @throws ConnectionException
	 */
    public void unfreezeAllBaselines() throws ConnectionException;
}
