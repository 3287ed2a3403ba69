package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

/**
 * A vertex or an edge that the agent collects from the call stacks it traces for the app map.
 */
public interface IAppMapStackCollectDataStructure
{
  /**
   * The owner the element was collected for.
   */
  IAppMapOwner getOwner();

  /**
   * The key under which the agent keeps the element: equal keys are the same element.
   */
  Object getUniqueKeyObject();

  /**
   * A copy of the element whose properties can be changed without changing this one.
   */
  Object cloneObject();
}
