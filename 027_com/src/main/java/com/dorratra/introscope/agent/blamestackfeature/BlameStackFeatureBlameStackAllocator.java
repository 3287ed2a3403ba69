package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.wilyassert.Assertion;

/**
 * Gives each thread a BlameStackFeatureBlameStack with a feature from each of the component
 * tracer's feature factories. A change of the factories is passed on to the change listener, so
 * the threads get new stacks.
 */
public class BlameStackFeatureBlameStackAllocator implements IBlameStackAllocator, IFeatureChangeListener {

	protected final ComponentTracer fComponentTracer;

	private IAllocatorChangeListener fChangeListener;

	public BlameStackFeatureBlameStackAllocator(ComponentTracer componentTracer) {
		fComponentTracer = componentTracer;
	}

	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
		return new BlameStackFeatureBlameStack(fComponentTracer.getFeatureFactories());
	}

	public synchronized void addAllocatorChangeListener(IAllocatorChangeListener listener) {
		if (fChangeListener != null) {
			Assertion.wilyFail("Error: only one listener currently supported"); //$NON-NLS-1$
		}
		fChangeListener = listener;
	}

	public synchronized void featureListChanged(IBlameStackFeatureAdministrator administrator) {
		if (fChangeListener != null) {
			fChangeListener.allocatorChanged(this);
		}
	}
}
