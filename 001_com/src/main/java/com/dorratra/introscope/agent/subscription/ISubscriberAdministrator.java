package com.dorratra.introscope.agent.subscription;

/**
 * Responsible for loading and providing access to ISubscriber Plugins
 */
public interface ISubscriberAdministrator {
  /**
   * Returns the ISubscriber for the given ISubscriber Plugin Name.  The ISubscriber is first instantiated if necessary.
   *
   * @param subscriberPluginName the name of the ISubscriberPlugin with the ISubscriber to return
   * @return an ISubscriber, or null if there is no Subscriber Plugin with that name
   */
  public ISubscriber getSubscriber(String subscriberPluginName);
}
