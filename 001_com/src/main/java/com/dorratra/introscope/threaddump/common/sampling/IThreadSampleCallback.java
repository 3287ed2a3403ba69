package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * ThreadSampler calls this once, after its sampling loop ends, with the gathered samples.
 */
public interface IThreadSampleCallback extends ICallback {
	/**
	 * Notification of sampling completion.
	 * 
	 * @param sample The sample.
	 * @throws ConnectionException On connection problems
	 */
	void sampleFinished(ThreadDumpGatherer sample) throws ConnectionException;
}
