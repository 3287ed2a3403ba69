package com.dorratra.introscope.agent.trace.cas;

/**
 * A repository that can make new empty elements of the kind it holds.
 */
public interface IInstanceFactoryRepository extends IRepository {

	ISharedElement getSharedElementInstance();
}
