package com.dorratra.introscope.agent.blamestackfeature;

/**
 * A feature of a BlameStackFeatureBlameStack: told about every push and pop of the stack, and
 * about the boundaries the stack sets.
 */
public interface IBlameStackFeature {

	/**
	 * The entry is about to be pushed; it is already initialized with its component.
	 */
	void onBeforePush(BlameStackFeatureStackEntry entry);

	/**
	 * The popped entry is still intact; newTopEntry is null when the stack is now empty.
	 */
	void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry);

	/**
	 * A new transaction starts on an empty stack.
	 */
	void reset();

	/**
	 * The stack of the thread is torn down.
	 */
	void tearDown();

	void setFrontBoundary(String component);

	void setEndBoundary(String component);
}
