package com.dorratra.introscope.agent.blame;

/**
 * Told when the stacks an allocator made before are outdated.
 */
public interface IAllocatorChangeListener {

	void allocatorChanged(IBlameStackAllocator allocator);
}
