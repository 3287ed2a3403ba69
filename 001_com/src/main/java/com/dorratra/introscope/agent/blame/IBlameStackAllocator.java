package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

/**
 * Makes the blame stack of a thread.
 */
public interface IBlameStackAllocator {

	IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy);

	/**
	 * The listener is told whenever stacks made before are outdated.
	 */
	void addAllocatorChangeListener(IAllocatorChangeListener listener);
}
