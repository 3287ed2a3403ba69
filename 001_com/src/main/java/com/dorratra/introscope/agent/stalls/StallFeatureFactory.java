/*
 * Creates one StallFeature per blame stack, all sharing a threshold that is given in seconds and
 * stored in milliseconds.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class StallFeatureFactory implements IBlameStackFeatureFactory {
	private long stallThresholdInMillis;
	
	public StallFeatureFactory(long stallThresholdInSecs) {
		// Long arithmetic, e.g. 30 seconds becomes 30000 ms.
		this.stallThresholdInMillis = stallThresholdInSecs * 1000;
	}

	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
		return new StallFeature(stallThresholdInMillis, stack);
	}
}
