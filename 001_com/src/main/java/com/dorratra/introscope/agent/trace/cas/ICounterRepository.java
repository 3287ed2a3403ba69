package com.dorratra.introscope.agent.trace.cas;

/**
 * A repository of a counter that goes up and down, such as the concurrent invocations.
 */
public interface ICounterRepository extends IRepository {

	void increase(long time);

	void decrease(long time);
}
