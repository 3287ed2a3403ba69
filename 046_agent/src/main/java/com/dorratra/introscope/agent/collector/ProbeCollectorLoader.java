/*
 * Maps probe type names to ProbeCollector classes, using plugins of one plugin type taken from the
 * agent's extension administrator. Plugins already present are registered when the object is
 * built, and a global callback registers plugins that load later. Each plugin's entry point class
 * is registered under the value of its "Probe-Type" attribute. A later loadProbeCollector call
 * instantiates that class through the base lookup, with the agent and the owning ProbeManager as
 * constructor arguments. Registration failures go to module feedback, and also to the validation
 * channel when validation mode is on.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/** ProbeCollectorLoader provides a mapping from probe type to probe collector class. */
final class ProbeCollectorLoader extends InstantiableDynamicClassLookup {
    /**
     * The same plugin type string is used to fetch existing plugins and to install the load
     * callback, so both see the same set of plugins.
     */
    private static final String kProbeCollectorPluginType = "probecollector";
    private static final String kPluginProbeTypeAttributeKey = "Probe-Type";
    private static final int kCurrentProbeCollectorPluginVersion = 1;
    /**
     * Constructor signature the base lookup requires of every collector class;
     * getConstructorParameters must supply arguments in this same order.
     */
    private static final Class[] kProbeCollectorConstructorParameterTypes = new Class[]{IAgent.class, ProbeManager.class};
    /**
     * Assigned only in validation mode and otherwise left null, which logErrorValidationFeedback
     * checks before use.
     */
    private IValidationFeedbackChannel fValidationFeedbackChannel;
    
    // Passed along with the agent to the constructor of all ProbeCollectors
    private final ProbeManager fManager;
       
    public ProbeCollectorLoader (IAgent agent, ProbeManager manager) {
      super (agent, ProbeCollector.class, kProbeCollectorConstructorParameterTypes);
      // The channel is set before loadProbeCollectorPlugins runs, because each plugin load passes
      // it to ExtensionUtilities.
      if (AInstrumentationHelper.isValidate()) {
        fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
      }
      fManager = manager;
      loadProbeCollectorPlugins ();
    }
    
    /**
     * Supplies the arguments matching kProbeCollectorConstructorParameterTypes: the agent the base
     * class provides, then the manager given at construction.
     */
    protected Object[] getConstructorParameters (IAgent dynamicAgent) {
      return new Object[]{dynamicAgent, fManager};
    }
        
    /** @return a ProbeCollector for the passed in probeType, or null if no collector has been registered for this type */
    public ProbeCollector loadProbeCollector (String probeType) {
      // The cast relies on ProbeCollector.class having been given to the base lookup as the
      // required type.
      return (ProbeCollector) load (probeType);
    }

    /** Registers all known probe collector plugins and those loaded later */
    private void loadProbeCollectorPlugins () {
      
      // The extension administrator must exist here; the assertion states that precondition before
      // any plugin is read.
      ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
      Assertion.wilyAssert (extensionAdministrator != null);
      IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kProbeCollectorPluginType);
      for (int i = 0; i < plugins.length; i++) {
        loadProbeCollectorPlugin (plugins[i]);
      }
            
      // onLoad registers each newly loaded plugin the same way as the startup loop. onUnload is
      // empty, so an unloaded plugin's registration remains in the lookup.
      extensionAdministrator.setGlobalPluginCallbackByType (kProbeCollectorPluginType,
                                                            new IPlugin.IPluginCallback() {
                                                              public void onUnload (IPlugin p) {}
                                                              public void onLoad (IPlugin p) {
                                                                loadProbeCollectorPlugin(p);
                                                              }
                                                            });
      
    }
    
    /**
     * Loads and registers one plugin. If its entry point class cannot be loaded, it is skipped
     * silently here, since ExtensionUtilities reports that itself.
     */
    private void loadProbeCollectorPlugin (IPlugin plugin) {
      // ExtensionUtilities returns null if the plugin's entry point class can't be loaded
      Class probeCollectorClass = ExtensionUtilities.loadEntryPointClass
        (getModuleFeedback(), getStringLocalizer(), plugin, kCurrentProbeCollectorPluginVersion, ProbeCollector.class, fValidationFeedbackChannel);
      if (probeCollectorClass != null) {
        // Localizer handed to register for this collector, obtained from the plugin's owning
        // extension with this loader's localizer passed in.
        IStringLocalizer probeCollectorLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
        try {
          // Registration can still fail for duplicate or invalid classes, see exception handling below
          register (plugin, plugin.IPlugin_getAttributes().getValue(kPluginProbeTypeAttributeKey), probeCollectorClass, probeCollectorLocalizer);
          getModuleFeedback().verbose ("Registered new ProbeCollector from "+
                                       plugin.IPlugin_getOwningExtension().IExtension_getName()+
                                       " named " + plugin.IPlugin_getName());
        } catch (DuplicateDynamicClassException ddce) {
          String errorMessage = "Dublipcate probe collector plugin class from "+
                                plugin.IPlugin_getOwningExtension().IExtension_getSource()+
                                " extension "+
                                plugin.IPlugin_getOwningExtension().IExtension_getName()+
                                " name " + plugin.IPlugin_getName();
          // Each failure is reported three ways: to the validation channel if one exists, as an
          // error message, and as the full exception at verbose level.
          logErrorValidationFeedback (errorMessage, ddce);
          getModuleFeedback().error (errorMessage);
          getModuleFeedback().verbose (ddce);
        } catch (InvalidDynamicClassException idce) {
          String errorMessage = "Invalid probe collector plugin class from "+
                                plugin.IPlugin_getOwningExtension().IExtension_getSource()+
                                " extension "+
                                plugin.IPlugin_getOwningExtension().IExtension_getName()+
                                " name " + plugin.IPlugin_getName();
          logErrorValidationFeedback (errorMessage, idce);                                
          getModuleFeedback().error (errorMessage);
          getModuleFeedback().verbose (idce);
        }
      } 
    }
    
    private void logErrorValidationFeedback (String message, Throwable cause) {
      if (fValidationFeedbackChannel != null) {
        fValidationFeedbackChannel.error (message, cause);
      }
    }
    
}
