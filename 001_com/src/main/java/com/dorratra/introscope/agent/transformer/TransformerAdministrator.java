package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The transformer administrator searches for and loads all class file
 * transformer plugins, and passes classes, methods and assemblies through
 * the registered transformers.
 */
public final class TransformerAdministrator
{
    /**
     * Plugin type for getting transformers.
     */
    private static final String kTransformerPluginType = "transformer";

    private static final String kAssemblyTransformerPluginType = "assemblytransformer";
    
    /**
     * The current version of transformer class extension.
     */
    private static final int kCurrentTransformerPluginVersion = 2;

    /**
     * Order parameter.  This is used by transformers whose order is important
     * in relation to the other transformers.  Transformers are sorted by this
     * parameter and called in increasing order.  The default ordering of any
     * instrumentor is 0.
     */
    private static final String kTransformerOrderKey = "Order";

    private static final int kDefaultTransformerOrder = 0;
    
    /**
     * Signature that every transformer plugin class must expose as a public constructor.
     */
    private static final Class[] kTransformerConstructorParameterTypes = { IAgent.class };

    /**
     * Policy switch controlling whether missing transformers are reported
     * when looking up the dynamic instrumentation transformer.
     */
    private static volatile boolean sTransformerRequired = true;

    public static void setTransformerRequired(boolean required) {
        sTransformerRequired = required;
    }


    private final IAgent fAgent;

    private List fTransformers;

    private List fMethodTransformers;

    private boolean fHasWarnedAboutNoConfiguredTransformers;
    
    private List fAssemblyTransformers;

    /**
     * Creates a new administrator.
     *
     * @param agent the agent that owns this instrumentor
     */
    public TransformerAdministrator(final IAgent agent)
    {
        super();

        fAgent = agent;
        // Start from empty lists before any plugin loads, because each register call copies the
        // current list into a new one.
        fTransformers = Collections.EMPTY_LIST;
        fMethodTransformers = Collections.EMPTY_LIST;
        fHasWarnedAboutNoConfiguredTransformers = false;
        fAssemblyTransformers = Collections.EMPTY_LIST;
        
        // Class transformer plugins load before assembly transformer plugins.
        loadTransformerPlugins(agent);
        loadAssemblyTransformerPlugins(agent);
    }

    /**
     * Returns the agent that owns this instrumentor.
     *
     * @return the agent that owns this instrumentor
     */
    private final IAgent getAgent()
    {
        return fAgent;
    }

    /**
     * Returns the module feedback channel.
     *
     * @return the module feedback channel
     */
    private final IModuleFeedbackChannel getModuleFeedback()
    {
        return getAgent().IAgent_getModuleFeedback();
    }

    /**
     * Returns the string localizer.
     *
     * @return the string localizer
     */
    private final IStringLocalizer getStringLocalizer()
    {
        return getAgent().IAgent_getStringLocalizer();
    }

    /**
     * Load class file transformer plugins from the installed extensions.
     *
     * @param agent the agent that owns this instrumentor
     */
    private final void loadTransformerPlugins(final IAgent agent)
    {
        final ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();

        Assertion.wilyAssert(extensionAdministrator != null);
        final IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kTransformerPluginType);
        for (int i = 0; i < plugins.length; i++)
        {
            loadTransformerPlugin(agent, plugins[i]);
        }

        // Attach to the global plugin load/unload event so that if any are
        //  loaded later on, we load them too.
        extensionAdministrator.setGlobalPluginCallbackByType(kTransformerPluginType,
            new IPlugin.IPluginCallback()
            {
                public void onUnload(final IPlugin p)
                {
                    // No operation.
                }

                public void onLoad(final IPlugin p)
                {
                    loadTransformerPlugin(agent, p);
                }
            });
    }
    
    private final void loadAssemblyTransformerPlugins(final IAgent agent) {
        ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
        Assertion.wilyAssert(extensionAdministrator != null);
        // Only assembly plugins present at construction are picked up; no load callback is
        // attached for this type.
        final IPlugin[] additionalplugins = extensionAdministrator.getAgentPluginsByType(kAssemblyTransformerPluginType);
        for (int i = 0; i < additionalplugins.length; i++)
        {
            loadAssemblyTransformerPlugin(agent, additionalplugins[i]);
        }
    }
    
    private final void loadAssemblyTransformerPlugin(final IAgent agent, final IPlugin plugin)
    {
        final AssemblyFileTransformer transformer = createAssemblyTransformer(agent, plugin);

        if (transformer != null)
        {
            final int order = getOrderParameter(plugin);
            if (transformer instanceof AssemblyFileTransformer)
            {
                registerAssemblyTransformer(plugin.IPlugin_getName(), order, transformer);
            }

            agent.IAgent_getModuleFeedback().verbose(
                agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Agent_Transformer_Plugin_Registered_Message",
                    plugin.IPlugin_getOwningExtension().IExtension_getName(),
                    plugin.IPlugin_getName()));

        }
    }

    /**
     * Creates a logical transformer instance specified by the given plugin.
     *
     * @param agent the agent for which's instrumentor the created transformer
     * will belong.
     * @param plugin the plugin for which an instance will be created.
     * @return the newly created transformer
     */
    private final AssemblyFileTransformer createAssemblyTransformer(final IAgent agent, final IPlugin plugin)
    {
        final Class transformerClass =
            ExtensionUtilities.loadEntryPointClass(
               agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugin, kCurrentTransformerPluginVersion, AssemblyFileTransformer.class);

        // If loading the class succeeded, attempt to create an instance and
        // return the created transformer if successful.
        if (transformerClass != null)
        {
            try
            {
                // Create the string localizer proxy
                final IStringLocalizer localizer =
                    plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(agent.IAgent_getStringLocalizer());

                // The transformer receives an adapter over the agent that carries the owning
                // extension's localizer instead of the agent's own.
                final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer);

                final Constructor constructor = transformerClass.getConstructor(kTransformerConstructorParameterTypes);
                // Same construction contract as class transformers: a public constructor taking
                // exactly one IAgent, called with the adapter.
                return (AssemblyFileTransformer) constructor.newInstance(new Object[] {proxyAgent});
            }
            catch (InvocationTargetException ite)
            {
                final Throwable target = ite.getTargetException();

                // A constructor that throws this exception is treated as choosing not to run and
                // is logged at debug level only.
                if (target instanceof AssemblyFileTransformerShouldNotRunException)
                {
                    agent.IAgent_getModuleFeedback().debug(target);
                    return null;
                }

                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
                agent.IAgent_getModuleFeedback().verbose(target);
                return null;
            }
            catch (NoSuchMethodException nsme)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
                return null;
            }
            catch (SecurityException se)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
                return null;
            }
            catch (Throwable t)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
                agent.IAgent_getModuleFeedback().verbose(t);
                return null;
            }
        }

        return null;
    }

	/**
	 * Registers the specified transformer and its order.
	 * 
	 * @param name the name of the transformer
	 * @param order the order of the transformer
	 * @param transformer the transformer to register
	 */
	public final synchronized void registerAssemblyTransformer(
		final String name,
		final int order,
		final AssemblyFileTransformer transformer)
	{
		// Copy-on-write, the same as the class transformer list: a new sorted list replaces the
		// field.
		final List transformers = new ArrayList();
		transformers.addAll(fAssemblyTransformers);
		transformers.add(
			new TransformerEntry(name, order, transformer));
		Collections.sort(transformers);
		fAssemblyTransformers = transformers;
	}

	/**
	 * Returns the list of assembly transformers.
	 * 
	 * @return the list of assembly transformers
	 */
	private final synchronized List getAssemblyTransformers()
	{
		return fAssemblyTransformers;
	}
	
	public void transformAssembly(int assemblyID, String assemblyPath) {
		// Snapshot taken under the lock. Transformers run in ascending order, and each one
		// receives the same ID and path.
		List transformers = getAssemblyTransformers();
		if (!transformers.isEmpty()) {
			for (int i = 0; i < transformers.size(); i++) {
				TransformerEntry entry = (TransformerEntry) transformers.get(i);
				doTransformAssembly(entry.getName(),
						(AssemblyFileTransformer) entry.getTransformer(),
						assemblyID, assemblyPath);
			}
		}
	}

	/**
	 * Transforms the given assembly with a single transformer.
	 * 
	 * @param transformerName the name of the transformer (for error reporting)
	 * @param transformer the transformer to use
	 * @param assemblyID assembly class loader ID
	 * @param assemblyPath the assembly path
	 */
	private void doTransformAssembly(String transformerName, 
			AssemblyFileTransformer transformer, int assemblyID,
			String assemblyPath)
	{
		try
		{
			// An Exception from one assembly transformer is logged and the next one still runs.
			transformer.transform(assemblyID, assemblyPath);
		}
		catch (Exception e) 
		{
			getModuleFeedback().error(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Agent_Method_Transformer_Transform_Error_Message", 
					transformerName, 
					String.valueOf(assemblyID),
					assemblyPath));
			getModuleFeedback().verbose(e);
		}

	}
	
    /**
     * Load the given class file transformer plugin and add it to the list of
     * active class file transformers.
     *
     * @param agent the agent that owns this instrumentor
     * @param plugin the plugin to load
     */
    private final void loadTransformerPlugin(final IAgent agent, final IPlugin plugin)
    {
        final ClassFileTransformer transformer = createTransformer(agent, plugin);

        if (transformer != null)
        {
            final int order = getOrderParameter(plugin);

            // Every class transformer goes into the class list. If it also implements
            // IMethodTransformer, it goes into the method list under the same name and order.
            registerTransformer(plugin.IPlugin_getName(), order, transformer);

            if (transformer instanceof IMethodTransformer)
            {
                registerMethodTransformer(plugin.IPlugin_getName(), order, (IMethodTransformer) transformer);
            }

            if (transformer instanceof IInstrumentationAcceptor)
            {
                ((IInstrumentationAcceptor) transformer).setAgentClassLoader(getClass().getClassLoader());
            }

            agent.IAgent_getModuleFeedback().verbose(
                agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Agent_Transformer_Plugin_Registered_Message",
                    plugin.IPlugin_getOwningExtension().IExtension_getName(),
                    plugin.IPlugin_getName()));

            if (plugin != null)
            {
            	// On unload, the transformer is removed from both lists it may have joined. The
            	// callback captures this transformer instance, and removal matches by that
            	// identity.
            	plugin.IPlugin_setCallback(
                new IPlugin.IPluginCallback()
                {

                    public void onUnload(final IPlugin p)
                    {
                        unregisterTransformer(plugin.IPlugin_getName(), order, transformer);

                        if (transformer instanceof IMethodTransformer)
                        {
                            unregisterMethodTransformer(plugin.IPlugin_getName(), order, (IMethodTransformer) transformer);
                        }
                    }

                    public void onLoad(final IPlugin p)
                    {
                    }

                });
           }
        }
    }

    /**
     * Creates a logical transformer instance specified by the given plugin.
     *
     * @param agent the agent for which's instrumentor the created transformer
     * will belong.
     * @param plugin the plugin for which an instance will be created.
     * @return the newly created transformer
     */
    private final ClassFileTransformer createTransformer(final IAgent agent, final IPlugin plugin)
    {
        final Class transformerClass =
            ExtensionUtilities.loadEntryPointClass(
               agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugin, kCurrentTransformerPluginVersion, ClassFileTransformer.class);

        // If loading the class succeeded, attempt to create an instance and
        // return the created transformer if successful.
        if (transformerClass != null)
        {
            try
            {
                // Create the string localizer proxy
                final IStringLocalizer localizer =
                    plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(agent.IAgent_getStringLocalizer());

                final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer);

                // getConstructor finds only a public constructor that takes exactly one IAgent.
                // Without one, the plugin is reported and skipped.
                final Constructor constructor = transformerClass.getConstructor(kTransformerConstructorParameterTypes);
                return (ClassFileTransformer) constructor.newInstance(new Object[] {proxyAgent});
            }
            catch (InvocationTargetException ite)
            {
                final Throwable target = ite.getTargetException();

                // A constructor that throws this exception is treated as choosing not to run. It
                // is logged at debug level only and no transformer is registered.
                if (target instanceof ClassFileTransformerShouldNotRunException)
                {
                    agent.IAgent_getModuleFeedback().debug(target);
                    return null;
                }

                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
                agent.IAgent_getModuleFeedback().verbose(target);
                return null;
            }
            catch (NoSuchMethodException nsme)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
                return null;
            }
            catch (SecurityException se)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
                return null;
            }
            catch (Throwable t)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
                agent.IAgent_getModuleFeedback().verbose(t);
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the transformer's order parameter.
     *
     * @param plugin the plugin to get the order parameter from
     * @return the transformer's plugin order
     */
    private final int getOrderParameter(final IPlugin plugin)
    {
        final IStringDictionaryReader attributesReader = plugin.IPlugin_getAttributes();
        final String orderString = attributesReader.getValue(kTransformerOrderKey);

        if (orderString != null)
        {
            try
            {
                // parseInt does not trim, so " 7" fails and falls back to 0, the same as "abc".
                // "-3" gives -3.
                return Integer.parseInt(orderString);
            }
            catch (NumberFormatException e)
            {
                // Parsing failure - default to kDefaultTransformerOrder.
            }
        }

        // A missing or unparseable "Order" attribute gives 0.
        return kDefaultTransformerOrder;
    }

	/**
	 * Registers the specified transformer and its order.
	 * 
	 * @param name the name of the transformer
	 * @param order the order of the transformer
	 * @param transformer the transformer to register
	 */
	public final synchronized void registerTransformer(
		final String name,
		final int order,
		final ClassFileTransformer transformer)
	{
		// Copy-on-write: a fresh sorted list replaces the field, and a published list is never
		// modified afterwards. Readers that took the old reference keep iterating a stable
		// snapshot without holding the lock.
		final List transformers = new ArrayList();
		transformers.addAll(fTransformers);
		transformers.add(
			new TransformerEntry(name, order, transformer));
		// Collections.sort is stable, so transformers with equal order run in registration order.
		Collections.sort(transformers);
		fTransformers = transformers;
	}
	
	/**
	 * Registers the specified method transformer and its order.
	 * 
	 * @param name the name of the transformer
	 * @param order the order of the transformer
	 * @param transformer the transformer to register
	 */
	public final synchronized void registerMethodTransformer(
		final String name,
		final int order,
		final IMethodTransformer transformer)
	{
		// Copy-on-write; the method list is kept separate from the class list and is sorted the
		// same way.
		final List transformers = new ArrayList();
		transformers.addAll(fMethodTransformers);
		transformers.add(new TransformerEntry(name, order, transformer));
		Collections.sort(transformers);
		fMethodTransformers = transformers;
	}

	/**
	 * Returns the list of transformers.
	 * 
	 * @return the list of transformers
	 */
	private final synchronized List getTransformers()
	{
		return fTransformers;
	}
	
	/**
	 * Returns the list of method transformers.
	 * 
	 * @return the list of method transformers
	 */
	private final synchronized List getMethodTransformers()
	{
		return fMethodTransformers;
	}
	
	private synchronized void warnAboutNoConfiguredTransformers()
	{
		// Synchronized flag check, so the "no transformers" warning is logged at most once per
		// administrator, however many threads hit an empty list.
		if (!fHasWarnedAboutNoConfiguredTransformers)
		{
			fHasWarnedAboutNoConfiguredTransformers = true;
			getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transformer_No_Transformers_Configured_Message"));
		}
	}
	
    /**
     * Calls the transform method of each of the registered
     * ClassFileTransformers.  If any transformer returns a non-null byte
     * buffer, then that buffer is passed on to the next transformer.  A null
     * will be returned by this transform method if no transformers return a
     * non-null byte buffer.
     *
     * @param classLoaderIsAvailable whether or not the given class loader is
     * available
     * @param loader the classloader
     * @param className the class name
     * @param classBeingRedefined the class beng redefined
     * @param protectionDomain the protection domain
     * @param classBytes the class bytes
     * @return transformed class bytes, or null if none of the transformers
     * wanted to change the class
     */
    public final byte[] transformClass(
            final boolean classLoaderIsAvailable,
            final ClassLoader loader,
            final String className,
            final Class classBeingRedefined,
            final ProtectionDomain protectionDomain,
            final byte[] classBytes)
    {
        byte[] current = classBytes;

        // Takes the current snapshot under the lock, then iterates without it. A transformer
        // registered or removed meanwhile only affects later calls.
        final List transformers = getTransformers();

        if (!transformers.isEmpty())
        {
            for (int i = 0; i < transformers.size(); i++)
            {
                final TransformerEntry entry = (TransformerEntry) transformers.get(i);
                // Chained: each transformer receives the bytes produced by the one before it. With
                // orders -1, 0 and 5, the 5 transformer sees the output of the 0 one, which sees
                // the output of the -1 one.
                current =
                    doTransformClass(
                        entry.getName(),
                        entry.getClassTransformer(),
                        classLoaderIsAvailable,
                        loader,
                        className,
                        classBeingRedefined,
                        protectionDomain,
                        current);
            }
        }
        else
        {
        	warnAboutNoConfiguredTransformers();
        }

        // The result is null when every transformer returned null or the same array it was given,
        // so the caller can tell "unchanged" from "changed". The check is by identity, so a
        // transformer that edits the passed array in place and returns it counts as no change.
        return (current == classBytes) ? null : current;
    }

    /**
     * Transforms the given class with a single transformer.
     *
     * @param transformerName the name of the transformer (for error reporting)
     * @param transformer the transformer to use
     * @param classLoaderIsAvailable whether or not the given class loader is
     * available
     * @param loader the classloader
     * @param className the class name
     * @param classBeingRedefined the class beng redefined
     * @param protectionDomain the protection domain
     * @param classBytes the class bytes
     * @return transformed class bytes, or the given class bytes if the
     * transformer did not change the class or failed
     */
    private byte[] doTransformClass(
        final String transformerName,
        final ClassFileTransformer transformer,
        final boolean classLoaderIsAvailable,
        final ClassLoader loader,
        final String className,
        final Class classBeingRedefined,
        final ProtectionDomain protectionDomain,
        final byte[] classBytes)
    {
        byte[] results = null;

        try
        {
            results = transformer.transform(
                classLoaderIsAvailable,
                loader,
                className,
                classBeingRedefined,
                protectionDomain,
                classBytes);
        }
        catch (Exception e)
        {
            getModuleFeedback().error(
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Agent_Transformer_Transform_Error_Message", transformerName, className));
            getModuleFeedback().verbose(e);
        }

        // A null result or a caught Exception both hand the input bytes on unchanged, so one
        // failing transformer never breaks the chain. Errors and other non-Exception throwables
        // are not caught and propagate to the caller.
        return (results == null) ? classBytes : results;
    }
    
    /**
     * Transforms the given method by iterating through
     * the list of method transformers.
     *
     * @param modeledClass this class
     * @param modeledMethod the method
     * @param methodBytes the byte code of the method to transform
     * @param contextCallback extra context parameter 
     * @return the transformation result
     */
    public byte[] transformMethod(final IModeledClass modeledClass,
        final IModeledMethod modeledMethod,
        final byte[] methodBytes,
        final Object contextCallback)
    {
        // Same chaining and null-on-unchanged rule as transformClass, applied to a single method's
        // bytecode.
        byte[] current = methodBytes;
        final List transformers = getMethodTransformers();

        if (!transformers.isEmpty())
        {
            for (int i = 0; i < transformers.size(); i++)
            {
                final TransformerEntry entry = (TransformerEntry) transformers.get(i);

                current =
                    doTransformMethod(
                        entry.getName(),
                        entry.getMethodTransformer(),
                        modeledClass,
                        modeledMethod,
                        current,
                        contextCallback);
            }
        }
        else
        {
            warnAboutNoConfiguredTransformers();
        }

        return current == methodBytes ? null : current;
    }

    /**
     * Transforms the given method with a single method transformer.
     *
     * @param transformerName the name of the transformer (for error reporting)
     * @param transformer the transformer to use
     * @param modeledClass this class
     * @param modeledMethod the method to instrument
     * @param methodBytes the bytes to transform
     * @param contextCallback the context callback
     * @return transformed method bytes, or the given method bytes if the
     * transformer did not change the method or failed
     */
    private byte[] doTransformMethod(
        final String transformerName,
        final IMethodTransformer transformer,
        final IModeledClass modeledClass,
        final IModeledMethod modeledMethod,
        final byte[] methodBytes,
        final Object contextCallback)
    {
        byte[] results = null;

        try
        {
            results = transformer.transform(modeledClass, modeledMethod, methodBytes, contextCallback);
        }
        catch (Exception e)
        {
            getModuleFeedback().error(
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Agent_Method_Transformer_Transform_Error_Message",
                    transformerName,
                    modeledClass.getClassName().getContainerAndPackageAndNameString(),
                    modeledMethod.getMethodName().getNameString()));
            getModuleFeedback().verbose(e);
        }

        // A null result or a caught Exception keeps the input bytes, so the next method
        // transformer still runs.
        return (results == null) ? methodBytes : results;
    }

    /**
     * Called so that we can interrogate all instrumentation objects.
     * @param acceptedCallback Object to call on acceptance (or not)
     * @param instrumentation the instrumentation interface
     */
    public void setInstrumentation(final Object instrumentation, final OnInstrumentationAcceptedCallback acceptedCallback)
    {
        final List transformers = getTransformers();

        // Only transformers implementing IInstrumentationAcceptor receive the instrumentation
        // object. The others are skipped without notice.
        if (!transformers.isEmpty())
        {
            for (int i = 0; i < transformers.size(); i++)
            {
                final TransformerEntry entry = (TransformerEntry) transformers.get(i);
                final ClassFileTransformer transformer = entry.getClassTransformer();

                if (transformer instanceof IInstrumentationAcceptor)
                {
                    ((IInstrumentationAcceptor) transformer).setInstrumentation(instrumentation, acceptedCallback);
                }
            }
        }
        else
        {
        	// An empty list logs the one-time warning, and no callback is invoked.
        	warnAboutNoConfiguredTransformers();
        }
    }

    /**
     * Transformer entry.
     */
    private static final class TransformerEntry
        implements Comparable
    {

        /**
         * The name of the transformer.
         */
        private final String fName;

        /**
         * The order of the transformer.
         */
        private final int fOrder;

        /**
         * The transformer object.
         */
        private final Object fTransformer;

        /**
         * Creates a new transformer entry.
         *
         * @param name the name of the transformer
         * @param order the order of the transformer
         * @param transformer the transformer object
         */
        public TransformerEntry(
            final String name,
            final int order,
            final Object transformer)
        {
            super();
            fName = name;
            fOrder = order;
            fTransformer = transformer;
        }

        /**
         * Returns the transformer's name.
         *
         * @return the transformer's name
         */
        public String getName()
        {
            return fName;
        }

        /**
         * Returns the class transformer.
         *
         * @return the class transformer
         */
        public ClassFileTransformer getClassTransformer()
        {
            return (ClassFileTransformer) getTransformer();
        }

        /**
         * Returns the method transformer.
         *
         * @return the method transformer
         */
        public IMethodTransformer getMethodTransformer()
        {
            return (IMethodTransformer) getTransformer();
        }

        /**
         * Returns the transformer.
         *
         * @return the transformer
         */
        public Object getTransformer()
        {
            return fTransformer;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(final Object o)
        {
            final TransformerEntry entry = (TransformerEntry) o;
            // Ascending by order, so lower values run first. Entries with orders 10, -2 and 0 are
            // called as -2, 0, 10.
            return fOrder - entry.fOrder;
        }
    }

    public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() {
        // Returns the first transformer in ascending order that implements the dynamic interface,
        // or null if none does.
        IDynamicInstrumentationTransformer dynamicTransformer = null;
        final List transformers = getTransformers();

        if (!transformers.isEmpty()) {
            for (int i = 0; i < transformers.size(); i++) {
                final TransformerEntry entry = (TransformerEntry) transformers.get(i);
                final ClassFileTransformer transformer = entry.getClassTransformer();

                if (transformer instanceof IDynamicInstrumentationTransformer) {
                    dynamicTransformer = (IDynamicInstrumentationTransformer) transformer;
                    break;
                }
            }
        } else if (sTransformerRequired) {
            warnAboutNoConfiguredTransformers();
        }

        if (dynamicTransformer == null && sTransformerRequired) {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transformer_No_Dynamic_Instrumentation_Message"));
        }

        return dynamicTransformer;
    }

    public void unregisterTransformer(final String name, final int order,
        final ClassFileTransformer transformer)
    {
        final List transformers = new ArrayList();

        final Iterator i = fTransformers.iterator();
        while (i.hasNext())
        {
            final TransformerEntry o = (TransformerEntry) i.next();
            // Identity match, so every entry holding this exact instance is dropped and entries
            // for other instances are kept even if they share the name or order.
            if (o.getClassTransformer() == transformer)
            {
                continue;
            }
            else
            {
                transformers.add(o);
            }
        }

        // Sorting the filtered list keeps ascending order. Because the sort is stable, equal
        // orders stay in their previous relative order.
        Collections.sort(transformers);
        // Replaces the reference rather than editing the published list, so a reader already
        // iterating the old list is unaffected.
        fTransformers = transformers;
    }

    public void unregisterMethodTransformer(final String name, final int order,
        final IMethodTransformer transformer)
    {
        final List transformers = new ArrayList();

        final Iterator i = fMethodTransformers.iterator();
        while (i.hasNext())
        {
            final TransformerEntry o = (TransformerEntry) i.next();
            if (o.getMethodTransformer() == transformer)
            {
                continue;
            }
            else
            {
                transformers.add(o);
            }
        }

        Collections.sort(transformers);
        fMethodTransformers = transformers;
    }
}
