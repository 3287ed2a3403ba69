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
 * Loads tracer factory classes, both those registered by tracer plugins and those looked up by
 * library name, and builds each factory through the four-argument constructor below.
 */
final class TracerFactoryLoader extends DynamicClassLookup {
       private static final String kTracerPluginType = "tracer";
       private static final int kCurrentTracerPluginVersion = 1;

        /**
         * Constructor signature every tracer factory must declare. It is handed to the superclass
         * and used again by getConstructor in createTracerFactory, so both uses see one array. Its
         * order must match the newInstance arguments.
         */
        private static final Class[] kTracerFactoryConstructorParameterTypes = {IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class};
        private IValidationFeedbackChannel  fValidationFeedbackChannel;
        
        public TracerFactoryLoader(final IAgent agent) 
        {
                super(agent, ITracerFactory.class, kTracerFactoryConstructorParameterTypes);
                // The channel is set only in validate mode and stays null otherwise;
                // logErrorValidationFeedback checks for that null.
                if (AInstrumentationHelper.isValidate())
                {
                    fValidationFeedbackChannel=AInstrumentationHelper.getValidationFeedbackChannel();
                }
                // Plugins are loaded last, after the channel is set, because loadTracerPlugin
                // passes fValidationFeedbackChannel on and its error paths report to it.
                loadTracerPlugins();
        }

        /**
     * @param tracerFactoryLibraryToLoad  - the name of the tracer factory to load.
     * @param tracerFactoryLibParameters  - any parameters needed by the tracer factory
     * @param probeIdentification  - the unique probe object
     * @param thisObject  - optional parameter containing the object being instrumented
     * @return instance of the tracer factory
     * @throws Exception
     */
    public final ITracerFactory createTracerFactory(String tracerFactoryLibraryToLoad, String tracerFactoryLibParameters, ProbeIdentification probeIdentification, Object thisObject) throws Exception {
        AttributeListing factoryParameters = new AttributeListing();
        // The parameter string is parsed before the class lookup, and the factory receives it as
        // an AttributeListing.
        factoryParameters.load(tracerFactoryLibParameters);
        
        DynamicClassEntry factoryEntry = null;
        
        try {
        	// A missing library is logged and then rethrown, so the caller still sees the
        	// ClassNotFoundException.
        	factoryEntry = loadDynamicClassEntry(tracerFactoryLibraryToLoad);
        	} catch (ClassNotFoundException e)
        	{
        		getModuleFeedback().error("Unable to create tracer factories for the following class (library not found): "+tracerFactoryLibraryToLoad);
            	getModuleFeedback().info("Either the tracer configuration is incorrect or the installation is corrupt");
            	throw e;
        	}
        Class factoryClass = factoryEntry.getDynamicClass();
        // The factory gets the agent stored with the entry, which need not be getAgent().
        IAgent agentForDynamicClass = factoryEntry.getDynamicAgent();
        
        // The type check runs before reflection, so a wrong class raises a localized
        // InvalidDynamicClassException instead of a ClassCastException at the cast below.
        if (!getExpectedType().isAssignableFrom(factoryClass))
        {
            throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", tracerFactoryLibraryToLoad));
        }

        // getConstructor finds only a public constructor with exactly these four parameter types.
        // If there is none, NoSuchMethodException goes to the caller. Exceptions thrown by the
        // constructor arrive wrapped in InvocationTargetException.
        Constructor factoryConstructor = factoryClass.getConstructor(kTracerFactoryConstructorParameterTypes);
        
        ITracerFactory newTracerFactory = (ITracerFactory)factoryConstructor.newInstance(agentForDynamicClass, factoryParameters, probeIdentification, thisObject);
        Assertion.wilyAssert(newTracerFactory != null);
        
        return newTracerFactory;
    }

    /**
     * When the agent is started, if the tracer plugin providers extension is installed, load all tracer
     * plugins registered with the tracer plugin providers extension.
     */
    private void loadTracerPlugins() {
        // get all of the tracer plugins
        ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
        Assertion.wilyAssert(extensionAdministrator != null);
        // Plugins already installed are loaded here. The callback registered below covers plugins
        // that load later.
        IPlugin[] tracerPlugins = extensionAdministrator.getAgentPluginsByType(kTracerPluginType);

        // initialize them
        for (int i = 0; i < tracerPlugins.length; ++i) {
            loadTracerPlugin(tracerPlugins[i]);
        }

        // now register as a callback for all tracer plugins and we will load them as they come and go
        extensionAdministrator.setGlobalPluginCallbackByType(kTracerPluginType, new IPlugin.IPluginCallback() {
            // Unloading is ignored, so a class registered from a plugin stays registered after
            // that plugin goes away.
            public void onUnload(IPlugin p) {}
            public void onLoad(IPlugin p) {
                loadTracerPlugin(p);
            }
        });
    }

    /**
     * This is the actual code that will load a single tracer plugin instance.
     * 
     * @param tracerPlugin
     */
    private void loadTracerPlugin(IPlugin tracerPlugin) {
        // A null result means no entry point class was obtained. Nothing is registered, and this
        // method logs nothing further.
        Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), tracerPlugin, kCurrentTracerPluginVersion, ITracerFactory.class,fValidationFeedbackChannel);
        
        if (tracerFactoryClass != null) {
            IStringLocalizer tracerLocalizer = tracerPlugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
            
            // Every failure below is logged and swallowed, so one bad plugin does not stop the
            // loop in loadTracerPlugins or the load callback.
            try {
                // register the loaded entry point class
                register(tracerPlugin, tracerFactoryClass.getName(), tracerFactoryClass, tracerLocalizer);
                
                // if the class has been successfully registered, let the user know that
                getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Agent_Tracer_Plugin_Registered_Message", 
                                            tracerPlugin.IPlugin_getOwningExtension().IExtension_getName(), 
                                            tracerPlugin.IPlugin_getName()));
            }
            catch (DuplicateDynamicClassException ddce) {
                // a duplicate extension was seen - rather than let the stock code show an ugly exception
                // let the user know - it's ok to continue
                String errorMessage =  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Agent_Tracer_Plugin_Duplicate_Message", 
                        tracerPlugin.IPlugin_getOwningExtension().IExtension_getSource(),
                        tracerPlugin.IPlugin_getOwningExtension().IExtension_getName(), 
                        tracerPlugin.IPlugin_getName());
                    logErrorValidationFeedback(errorMessage,ddce);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(ddce);
            }
            catch (InvalidDynamicClassException idce) {
                // for whatever reason the class was invalid - tell the user it's no good
                String errorMessage =getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Agent_Tracer_Plugin_Invalid_Message", 
                        tracerPlugin.IPlugin_getOwningExtension().IExtension_getSource(),
                        tracerPlugin.IPlugin_getOwningExtension().IExtension_getName(), 
                        tracerPlugin.IPlugin_getName());
                
                logErrorValidationFeedback(errorMessage,idce);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(idce);
            }catch (ThreadDeath td) // do not catch THREADDEATH
            {
            	throw td;
            } catch (Throwable e)
            {
            	// Unexpected errors reuse the invalid-plugin message and still go to the log and
            	// the validation channel.
            	String errorMessage =getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Agent_Tracer_Plugin_Invalid_Message", 
                        tracerPlugin.IPlugin_getOwningExtension().IExtension_getSource(),
                        tracerPlugin.IPlugin_getOwningExtension().IExtension_getName(), 
                        tracerPlugin.IPlugin_getName());
            	
            	logErrorValidationFeedback(errorMessage,e);
            	getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(e);
            	
            }
        }
    }

    /**
     * Narrows the superclass method to accept only a TracerFactoryOSGiLoader.
     */
    public void addAllExtensions(TracerFactoryOSGiLoader tracerFactoryOSGiLoader) {
        super.addAllExtensions(tracerFactoryOSGiLoader);
    }
    
    
    /**
     * Error reporting here only happens in validate mode, when the channel is not null.
     */
    private void logErrorValidationFeedback(String errorMessage,Throwable t)
    {
       if (fValidationFeedbackChannel!=null)
       {
          fValidationFeedbackChannel.error(errorMessage, t);
       }
       
    }

}
