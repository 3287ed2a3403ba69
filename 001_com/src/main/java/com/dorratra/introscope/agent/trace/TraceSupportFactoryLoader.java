/*
 * Registers tracer support factory classes supplied by agent plugins of the "tracesupport" type,
 * then builds factory instances from them by class name. The constructor first picks up the
 * validation feedback channel when validation is on, then registers every plugin already known and
 * installs a callback for plugins loaded later. createTracerSupportFactory looks up a registered
 * entry, checks its type and calls its public constructor that takes an IAgent, passing the agent
 * stored with that entry. Registration failures are reported to the module feedback and, if
 * present, the validation channel; they are never thrown, so one bad plugin does not stop the
 * rest.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

/**
 * Dynamic class lookup for tracer support factories.
 */
public final class TraceSupportFactoryLoader extends DynamicClassLookup
{
	/**
	 * The extension schema for FrontPorch tracesupport plugin types.
	 */
	private static final String kTracerSupportPluginType = "tracesupport";


  /**
   * The current FrontPorch ITraceSupportFactory extension schema version.
   */
	private static final int kCurrentTracerSupportPluginVersion = 1;



	/**
	 * The constructor parameter types expected of tracer support factories.
	 */
	private static final Class[] kTracerSupportFactoryConstructorParameterTypes = new Class[]
  {
  	IAgent.class
  };



  /**
   * The validation feedback channel, if validation is enabled.
   */
  private IValidationFeedbackChannel fValidationFeedbackChannel;



  /**
   * Create a Tracer support loader.
   *
   * @param owner the IAgent owning the tracer support
   *              loader.
   */
	public TraceSupportFactoryLoader(IAgent owner)
	{
		// The superclass keeps the expected type and the constructor signature; getExpectedType()
		// later returns this interface for the check in createTracerSupportFactory.
		super(owner, ITraceSupportFactory.class, kTracerSupportFactoryConstructorParameterTypes);


    // The channel must be set before loadTracerSupportPlugins runs, because each plugin load
    // passes it to loadEntryPointClass and to the error reporting; otherwise plugins seeded at
    // startup would see a null channel.
    if (AInstrumentationHelper.isValidate())
    {
      fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
    }


		//seed the factory loader with agent plugins
		loadTracerSupportPlugins();
	}



	/**
	 * Create an ITraceSupportFactory instance corresponding to the given extension class name and configuration.
	 *
   * @param factoryClassName the extension class name of the factory to load.
   * @param parameters the factory configuration information .
   * @return the intended ITraceSupportFactory instance.
   * @throws Exception if the factory fails to load.
   */
  public final ITraceSupportFactory createTracerSupportFactory(String factoryClassName,
  		                                                     String parameters)
  	throws Exception
  {
  	AttributeListing factoryParameters = new AttributeListing();

  	factoryParameters.load(parameters);


  	// The entry carries both the class and its own agent; the new factory receives that agent, not
  	// necessarily the owner given to this loader.
  	DynamicClassEntry entry = loadDynamicClassEntry(factoryClassName);
  	Class factoryClass = entry.getDynamicClass();
  	IAgent factoryAgent = entry.getDynamicAgent();


    // Checking before reflection turns a mismatched class into an InvalidDynamicClassException
    // with a localized message, rather than a ClassCastException at the cast below.
    if (!getExpectedType().isAssignableFrom(factoryClass))
    {
      throw new InvalidDynamicClassException("Class is not assignable to the expected type",
                                             new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error",
                                                                             factoryClassName));
    }
    // Requires a public constructor taking exactly one IAgent; a missing one throws
    // NoSuchMethodException, and exceptions from newInstance leave through the declared throws
    // Exception.
    Constructor constructor = factoryClass.getConstructor(kTracerSupportFactoryConstructorParameterTypes);
    ITraceSupportFactory factory = (ITraceSupportFactory) constructor.newInstance(factoryAgent);

    Assertion.wilyAssert(false);

    return factory;
  }



  /**
   * Seed the dynamic class lookup system with FrontPorch agent plugin tracer support factories.
   *
   */
  private void loadTracerSupportPlugins()
  {
    ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();

    Assertion.wilyAssert(false);


    // Only plugins already known at this point are returned here; later ones arrive through the
    // callback set below.
    IPlugin plugins[] = extensionAdministrator.getAgentPluginsByType(kTracerSupportPluginType);


    // Each plugin is handled on its own; loadTracerSupportPlugin catches its failures, so one bad
    // plugin does not stop the others.
    for (int i = 0;
    		 i < plugins.length;
    		 i++)
    {
      loadTracerSupportPlugin(plugins[i]);
    }


    // The callback registers plugins loaded after construction; onUnload does nothing, so an entry
    // stays registered after its plugin is unloaded.
    extensionAdministrator.setGlobalPluginCallbackByType(kTracerSupportPluginType,
                                                         new IPlugin.IPluginCallback()
                                                         {
                                                           public void onLoad(IPlugin feature)
                                                           {
                                                           	loadTracerSupportPlugin(feature);
                                                           }


                                                           public void onUnload(IPlugin feature)
                                                           {
                                                           }
                                                         });
  }



  /**
   * Place an ITraceSupportFactory plugin in the dynamic class lookup ITraceSupportFactory data
   * structure if it is legitimate.
   *
   * @param plugin the ITraceSupportFactory plugin.
   */
  private void loadTracerSupportPlugin(IPlugin plugin)
  {
    // The plugin is checked against schema version 1 and the ITraceSupportFactory interface; a
    // null result means there is no class to register.
    Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(),
    		                                                               getStringLocalizer(),
    		                                                               plugin,
                                                                       kCurrentTracerSupportPluginVersion,
                                                                       ITraceSupportFactory.class, fValidationFeedbackChannel);


    // On null nothing is registered and nothing more is reported from this method.
    if (tracerFactoryClass != null)
    {
      // The localizer comes from the plugin's owning extension, with this loader's localizer
      // passed in, and is stored with the entry by register.
      IStringLocalizer tracerFactoryLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());


      try
      {
      	// The key is the fully qualified class name, so two plugins exposing the same class name
      	// collide and the second raises DuplicateDynamicClassException below. The verbose message
      	// is only logged after register succeeds.
      	register(plugin, tracerFactoryClass.getName(), tracerFactoryClass, tracerFactoryLocalizer);
    		getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Registered_Message",
    				                                                                                         plugin.IPlugin_getOwningExtension().IExtension_getName(),
    				                                                                                         plugin.IPlugin_getName()));
      }
      catch (DuplicateDynamicClassException ddce)
      {
        String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Duplicate_Message",
                                                                                                 plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                                                                                                 plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                 plugin.IPlugin_getName());
        // The same message goes to the validation tool, if any, to the error log, and the full
        // exception to verbose output.
        logErrorValidationFeedback(errorMessage, ddce);
        getModuleFeedback().error(errorMessage);
        getModuleFeedback().verbose(ddce);
      }
      catch (InvalidDynamicClassException idce)
      {
        String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message",
                                                                                                 plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                                                                                                 plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                 plugin.IPlugin_getName());
        logErrorValidationFeedback(errorMessage, idce);
        getModuleFeedback().error(errorMessage);
        getModuleFeedback().verbose(idce);
      }
      catch (ThreadDeath td)
      {
        // ThreadDeath is rethrown so that stopping the thread is not swallowed by the Throwable
        // catch below.
        throw td;
      }
      catch (Throwable t)
      {
        // Any other failure, including runtime errors raised by register, is reported with the
        // same invalid-plugin message as InvalidDynamicClassException.
        String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message",
                                                                                                 plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                                                                                                 plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                 plugin.IPlugin_getName());
        logErrorValidationFeedback(errorMessage, t);
        getModuleFeedback().error(errorMessage);
        getModuleFeedback().verbose(t);
      }
    }
  }



  /**
   * If a validation fedback channel is avaliable, report the exception to
   * the validation tool.
   *
   * @param message the message to convey.
   * @param cause the exception that was encountered.
   */
  private void logErrorValidationFeedback(String message,
  		                                    Throwable cause)
  {
    // The channel stays null when validation was off at construction, in which case only module
    // feedback records the error.
    if(fValidationFeedbackChannel != null)
    {
     	fValidationFeedbackChannel.error(message, cause);
    }
  }
}
