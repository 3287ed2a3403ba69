package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

/**
 * The default allocator of boundary blame: a BoundaryBlameStack with a feature from each of the
 * component tracer's feature factories.
 */
public class BoundaryBlameStackAllocator extends BlameStackFeatureBlameStackAllocator {

	public BoundaryBlameStackAllocator(ComponentTracer componentTracer) {
		super(componentTracer);
	}

	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
		return new BoundaryBlameStack(fComponentTracer.getFeatureFactories());
	}
}
