package com.dorratra.introscope.autoprobe;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.ITransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to load AutoProbe extension plugin objects. This loading assumes the class name of each AutoProbe feature and constructor parameters.
 */
public class AutoProbeExtensionLoader
{
    /** Specifies the plugin type that corresponds to dynamic instrumentation features. */
    private static final String kInstrumentPluginType = "instrument";
    
    /** Specifies the connstructor parameter types for classes of plugin type kInstrumentPlugin.  */
    private static final Class[] kInstrumentConstructorParameterTypes = new Class[] {IAgent.class, IDynamicInstrumentationTransformer.class, ICompilerLogger.class, IAutoProbeConfig.class, Instrumentation.class};

    /** Specifies the older connstructor parameter types for classes of plugin type kInstrumentPlugin.  */
    private static final Class[] kOldInstrumentConstructorParameterTypes = new Class[] {IAgent.class, IAutoProbeConfig.class, Instrumentation.class};
      
    /** Specifies the smaller connstructor parameter types for classes of plugin type kInstrumentPlugin.  */
    private static final Class[] ksmallInstrumentConstructorParameterTypes = new Class[] {IAgent.class, Instrumentation.class};
    
    /** The agent to be used for AutoProbe extension loading. */
    private final IAgent fAgent;
    
    /** The AutoProbe transformer. */
    private final ITransformer fAutoProbe;
    
    /** The Instrumentation that runs the AutoProbe. */
    private final Object /*Instrumentation*/ fInstrumentation;

    
    /**
     * Creates a new AutoProbe extension loader.
     * @param agent the agent to be used for AutoProbe extension loading
     * @param autoProbe the AutoProbe transformer
     * @param instrumentation the Instrumentation that runs the AutoProbe
     */
    public AutoProbeExtensionLoader(IAgent agent, ITransformer autoProbe, Object /*Instrumentation*/ instrumentation) 
    { 
        fAgent = agent;
        fAutoProbe = autoProbe;
        fInstrumentation = instrumentation;
    }
    
    /**
     * Loads (finds, verifies, and instantiates) all the declared AutoProbe extensions.
     * @return A List of AutoProbe extension objects (all the dynamic instrumentation objects).
     */
    public List loadAllExtensions()
    {
        // updateTracerGroupBuilders and other callers get one entry per plugin, in plugin order.
        // An entry is null when loading or constructing that plugin failed.
        ArrayList result = new ArrayList();
        
        ExtensionAdministrator extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();
        
        // Load all the AutoProbe plugins. 
        Assertion.wilyAssert(extensionAdministrator != null);
        IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kInstrumentPluginType);
        for (int i = 0; i < plugins.length; i++) {
            result.add(loadInstrumentPlugin(plugins[i]));
        }

        return result;
    }

    /**
     * Given a instrument-type plugin, loads it and instantiates it.
     * @param plugin The instrument plugin.
     * @return the instantiated plugin object.
     */
    private final Object /*Object*/ loadInstrumentPlugin(IPlugin plugin) 
    {
        // The field is held as Object and cast only here, outside the try block. A value that is
        // not an Instrumentation therefore throws ClassCastException out of this method instead of
        // being reported.
        Instrumentation instrumentation = (Instrumentation)fInstrumentation;

        // Load the class.
        Class instrumentationPluginClass = ExtensionUtilities.loadEntryPointClass(fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer(), plugin);
        // A null class means the entry point could not be loaded. The method then falls through
        // and returns null.
        if (instrumentationPluginClass != null)  {
            
            // Try to instantiate it.
            try {
                IStringLocalizer localizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(fAgent.IAgent_getStringLocalizer());
                // The plugin receives an adapter over the agent that uses the owning extension's
                // localizer, not the raw agent.
                IAgent proxyAgent = AgentAdapter.createAdapter(fAgent, localizer);
                
                Object instance;
                
                // Try to find a constructor with the new parameters variant.
                try {
                    // Constructors are tried in order: five arguments, then three, then two. The
                    // first match wins.
                    Constructor constructor = instrumentationPluginClass.getConstructor(kInstrumentConstructorParameterTypes);
                    // fAutoProbe fills the transformer, compiler logger and config slots, so it
                    // must implement all three interfaces. Otherwise newInstance throws
                    // IllegalArgumentException, which the final catch reports.
                    return constructor.newInstance(new Object[] {proxyAgent, fAutoProbe, fAutoProbe, fAutoProbe, instrumentation});
                } 
                catch (NoSuchMethodException e) {

                    // The new constructor cannot be matched, try to find a constructor with the old parameters variant.
                    try {
                        Constructor constructor = instrumentationPluginClass.getConstructor(kOldInstrumentConstructorParameterTypes);
                        instance = constructor.newInstance(new Object[] {proxyAgent, fAutoProbe, instrumentation});
                    }
                    catch(NoSuchMethodException e1) {
                        // If the two-argument constructor is missing too, its
                        // NoSuchMethodException reaches the outer catch and is reported as an
                        // invalid constructor.
                        Constructor constructor = instrumentationPluginClass.getConstructor(ksmallInstrumentConstructorParameterTypes);
                        return constructor.newInstance(new Object[] {proxyAgent, instrumentation});
                       
                    }
                }
                return instance;
            } 
            catch (InvocationTargetException ite) {
                // class instance cannot be created, as the constructor threw an exception. Check for exception types 
                // that can be tolerated, such as ClassFileTransformerShouldNotRunException.
                Throwable target = ite.getTargetException();
                // This exception means the plugin declined to run. It is logged only at debug
                // level, and null is still returned.
                if (target instanceof ClassFileTransformerShouldNotRunException) {
                    fAgent.IAgent_getModuleFeedback().debug(target);
                }
                else {
                    // instance creation failed, and report the error.
                    fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", instrumentationPluginClass.getName()));
                    // The error line only names the class. The cause goes to the verbose channel.
                    fAgent.IAgent_getModuleFeedback().verbose(target);
                }
            } 
            catch (final NoSuchMethodException nsme) {
                // instance creation failed, and report the error.
                fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", instrumentationPluginClass.getName()));
            } 
            catch (final SecurityException se) {
              // instance creation failed, and report the error.
              fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", instrumentationPluginClass.getName()));
            }
            catch (final Throwable t) {
                // instance creation failed, and report the error.
                fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", instrumentationPluginClass.getName()));
                // This catches everything else, including Errors. A single failing plugin yields
                // null, and loadAllExtensions still loads the rest.
                fAgent.IAgent_getModuleFeedback().verbose(t);          
            } 
        }
        
        // Loading or instantiation failed, return null.
        return null;
    }
}
