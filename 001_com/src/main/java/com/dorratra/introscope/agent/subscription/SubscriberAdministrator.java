/*
 * Loads subscriber plugins for the agent and hands out one cached ISubscriber instance per plugin
 * name. The constructor calls loadSubscribers, which asks the extension administrator for plugins
 * of type "subscriber". It loads each entry class against version 1 of the plugin contract,
 * registers it with the inherited lookup and then instantiates it through getSubscriber.
 * getSubscriber fills the fSubscribers map lazily. It builds instances through the inherited load
 * call, with the agent as the sole constructor argument.
 */
package com.dorratra.introscope.agent.subscription;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation for ISubscriberAdministrator
 */
public class SubscriberAdministrator extends InstantiableDynamicClassLookup implements ISubscriberAdministrator {
  private static final Module kModule = new Module("SubscriberAdministrator");

  private static final String kSubscriberPluginType = "subscriber";
  private static final int kCurrentSubscriberPluginVersion = 1;

  private final Map fSubscribers = new HashMap();
  /**
   * Must stay in step with getConstructorParameters, since both describe a constructor taking only
   * an IAgent.
   */
  private static final Class[] kSubscriberConstructorParameterTypes = {IAgent.class};

  /**
   * Class Constructor.
   * @param agent a reference to the Agent
   * @wily.methodinfo.tracer.disabled
   */
  public SubscriberAdministrator(IAgent agent) {
    super(agent, ISubscriber.class, kSubscriberConstructorParameterTypes);
    
    // Every subscriber plugin is loaded and instantiated eagerly, before the constructor returns.
    loadSubscribers();
  }

  //override to set the agent as a parameter
  @Override
  protected Object[] getConstructorParameters(IAgent dynamicAgent) {
    return new Object[]{dynamicAgent};
  }

  /**
   * Load all of the ISubscriberPlugins
   */
  private void loadSubscribers() {
    ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
    Assertion.wilyAssert(extensionAdministrator != null);
    IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kSubscriberPluginType);
    for (int i = 0; i < plugins.length; i++) {

      Class subscriber = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), plugins[i], kCurrentSubscriberPluginVersion, ISubscriber.class);
      // A null class skips this plugin entirely, so it is neither registered nor instantiated.
      if (subscriber != null) {
        //now register it
        try {
          // Registration errors are only logged and do not stop the loop. The instantiation step
          // below still runs for this plugin, and if it finds nothing, getSubscriber logs a
          // further not-found error.
          register(plugins[i], plugins[i].IPlugin_getName(), subscriber, plugins[i].IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer()));
        } catch (DuplicateDynamicClassException e) {
          getModuleFeedback().error(kModule, "Duplicate subscriber registration for plugin " + plugins[i].IPlugin_getName() + " in extension " + plugins[i].IPlugin_getOwningExtension().IExtension_getName() + " from " + plugins[i].IPlugin_getOwningExtension().IExtension_getSource(), e);
        } catch (InvalidDynamicClassException e) {
          getModuleFeedback().error(kModule, "Invalid subscriber registration for plugin " + plugins[i].IPlugin_getName() + " in extension " + plugins[i].IPlugin_getOwningExtension().IExtension_getName() + " from " + plugins[i].IPlugin_getOwningExtension().IExtension_getSource(), e);
        }

        //instantiate
        getSubscriber(plugins[i].IPlugin_getName());
      }
    }
  }

  /**
   * Get the ISubscriber for a given ISubscriberPlugin name...
   *
   * @param subscriberPluginName the name of the ISubscriber plugin to get an ISubscriber for
   * @return the ISubscriber, or null if there is none with that name
   */
  @Override
  public ISubscriber getSubscriber(String subscriberPluginName) {
    // The first lookup is unsynchronized. Only a miss takes the lock on fSubscribers and looks
    // again, so two threads missing at once create at most one instance per name.
    ISubscriber subscriber = (ISubscriber) fSubscribers.get(subscriberPluginName);

    if (subscriber == null) {
      synchronized (fSubscribers) {
        subscriber = (ISubscriber) fSubscribers.get(subscriberPluginName);
        if (subscriber == null) {
          subscriber = (ISubscriber) load(subscriberPluginName);
          // A null from load is not cached, so each later call for that name tries load again and
          // logs the not-found error again.
          if (subscriber != null) {
            fSubscribers.put(subscriberPluginName, subscriber);
          }
        }
      }
    }

    if (subscriber == null) {
      getModuleFeedback().error(kModule, "Subscriber Plugin " + subscriberPluginName + " not found");
    }

    return subscriber;
  }
}
