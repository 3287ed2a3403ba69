package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;

/**
 * The default allocator of basic blame: a feature blame stack without boundaries.
 */
public class BasicBlameStackAllocator extends BlameStackFeatureBlameStackAllocator {

	public BasicBlameStackAllocator(ComponentTracer componentTracer) {
		super(componentTracer);
	}
}
