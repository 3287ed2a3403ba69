package com.dorratra.introscope.agent.trace;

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

/**
 * Finds name formatters by name and registers every plugin of type "nameformatter" as a formatter
 * class, both at construction and for plugins loaded later.
 */
final class NameFormatterLoader extends InstantiableDynamicClassLookup
{	
   /** The extension plugin type for Name Formatters.
    */
   private final static String k_NameFormatterPluginType = "nameformatter";
   
   /**
    * The current name formatter plugin version this agent expects 
    */
   private final static int kCurrentNameFormatterPluginVersion = 1;
   
   // A list of the types of the names formatter constructor arguments.
   private final static Class[] k_NameFormatterConstructorParameterTypes = 
	   	new Class[] {IAgent.class};
	   	
   /**
    * Stays null unless validation mode was on at construction; logErrorValidationFeedback checks
    * for that.
    */
   private IValidationFeedbackChannel fValidationFeedbackChannel;	   	
   
   /**
    * Constructs the name formatter loader, also loading the name formatter extension plug-ins.
    */
   public NameFormatterLoader(IAgent agent)
	{
	  // Formatter constructors must take exactly one IAgent; getConstructorParameters supplies the
	  // matching argument array.
	  super(agent, INameFormatter.class, k_NameFormatterConstructorParameterTypes);
	  // Must be set before loadNameFormatterPlugins, since every plugin load passes this channel
	  // on.
	  if (AInstrumentationHelper.isValidate())
	  {
		 fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
	  }
	  loadNameFormatterPlugins();
	}

   /**
    * Returns an array of constructor parameters.
    * @return An array of constructor parameters.
    */
   /* override */protected Object[] getConstructorParameters(IAgent agent)
   {
	// One element for each entry of k_NameFormatterConstructorParameterTypes, in the same order.
	return new Object[]{agent};
   }
	
   /**
    * @param nameFormatterName The name of the name formatter to be loaded.
    * @return The name formatter instance.
    */
   public INameFormatter loadNameFormatter(String nameFormatterName)
	{
	  // The cast holds because the superclass was given INameFormatter.class as the required type.
	  return (INameFormatter)load(nameFormatterName);
	}
	
	// Called from the constructor.
	private void loadNameFormatterPlugins()
	{
	  ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
	  Assertion.wilyAssert(extensionAdministrator != null);
	  IPlugin[] nameFormatterPlugins = extensionAdministrator.getAgentPluginsByType(k_NameFormatterPluginType);
	  // Load all the name formatter plugins
	  for (int i=0; i < nameFormatterPlugins.length; i++)
	  {
		 loadNameFormatterPlugin(nameFormatterPlugins[i]);
	  }
	  // Add callback so that plugins loaded after startup will also be loaded.
	  extensionAdministrator.setGlobalPluginCallbackByType(k_NameFormatterPluginType, 
		   						new IPlugin.IPluginCallback()
								{
		 							// Formatters already registered stay registered when their
		 							// plugin unloads.
		 							public void onUnload(IPlugin plugin)
									{
									  // ignored
									}
		 							// Plugins loaded after startup go through the same
		 							// registration as the ones found at construction.
		 							public void onLoad(IPlugin plugin)
									{
									  loadNameFormatterPlugin(plugin);
									}
								});
	}
	
	private void loadNameFormatterPlugin(IPlugin nameFormatterPlugin)
	{
	  // Plugins must match version 1 and implement INameFormatter. A null result skips the plugin
	  // and nothing is registered.
	  Class nameFormatterPluginClass = 
		ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), nameFormatterPlugin, 
			kCurrentNameFormatterPluginVersion, INameFormatter.class, fValidationFeedbackChannel);
	       		  	 
	  if (nameFormatterPluginClass != null)
	  {
		// Get the extension's string localizer
		IStringLocalizer extensionStringLocalizer = 
			nameFormatterPlugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
	  		  
		// Register the plugin
		try
		{
		  // Registered under the entry class's fully qualified name.
		  register(nameFormatterPlugin, nameFormatterPluginClass.getName(), nameFormatterPluginClass, 
				   extensionStringLocalizer);
		  getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
			("Agent_Tracer_Factory_Name_Formatter_Plugin_Registered_Message",
			 nameFormatterPlugin.IPlugin_getOwningExtension().IExtension_getName(), nameFormatterPlugin.IPlugin_getName()));
		}
		catch (DuplicateDynamicClassException ddce)
		{
		  // A duplicate or invalid plugin is reported and skipped. Loading of the other plugins
		  // goes on.
		  String logMessage = 
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Duplicate_Message",
				nameFormatterPlugin.IPlugin_getOwningExtension().IExtension_getSource(), nameFormatterPlugin.IPlugin_getOwningExtension().IExtension_getName(), nameFormatterPlugin.IPlugin_getName());
		  // Goes to the validation channel when there is one, then to the error log. The stack
		  // trace goes only to verbose output.
		  logErrorValidationFeedback(logMessage, ddce);
		  getModuleFeedback().error(logMessage);
		  getModuleFeedback().verbose(ddce);
		}
		catch (InvalidDynamicClassException idce)
		{
		  String logMessage = 
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Invalid_Message",
				nameFormatterPlugin.IPlugin_getOwningExtension().IExtension_getSource(), nameFormatterPlugin.IPlugin_getOwningExtension().IExtension_getName(), nameFormatterPlugin.IPlugin_getName());
		  logErrorValidationFeedback(logMessage, idce);
		  getModuleFeedback().error(logMessage);
		  getModuleFeedback().verbose(idce);
		}
	  }
	}

	private void logErrorValidationFeedback(String message, Throwable t)
	{
	  if (fValidationFeedbackChannel != null)
	  {
		fValidationFeedbackChannel.error(message, t);
	  }
	}
}
