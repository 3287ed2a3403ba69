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
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** @if 0
 *   <p>
 *   This class provides console message feedback and reflective construction for tracer
 *   factories. Setup configuration information is available for all factories, as well as
 *   access to the agent and its modules. However, due to the nature of reflective construction,
 *   it is recommended that all subclasses strive for simple, non-error prone constuction methods.
 *   <p>
 * @endif */
final class TracerFactoryLoader extends DynamicClassLookup {
  /**
   * Plugin type and version of tracer extensions.
   */
  private static final String kTracerPluginType = "tracer"; //$NON-NLS-1$
  /**
   * Version handed with each plugin to ExtensionUtilities.loadEntryPointClass, together with the
   * "tracer" type used to find tracer plugins.
   */
  private static final int kCurrentTracerPluginVersion = 1;

  /**
   * @if 0
   * This array defines the constructor parameter types that all dynamically loaded
   * ITracerFactories must implement.
   * @endif
   */
  private static final Class[] kTracerFactoryConstructorParameterTypes = new Class[] {
      IAgent.class,
      AttributeListing.class,
      ProbeIdentification.class,
      Object.class
    };

  /**
   * Used for extra validation infrastructure when doing a validate build.
   */
  private IValidationFeedbackChannel fValidationFeedbackChannel;

  /**
   * The NullTracerEntry is a singleton instance of an NullTracerEntry that is used
   * when the dynamic tracer /could not be found/ in a platform environment. Instead of
   * returning null, an instance of this NullTracerEntry is returned so that the agent does
   * not have to know about every dynamic tracer that can be used in every environment, or that
   * tracer delegates are available in some versions of the platform and not others.
   */
  private final DynamicClassEntry fNullTracer;

  /**
   * The null tracer tracker keeps track of the time when a tracer
   * was declared unable to load class, so we know when to clear
   * it out of the store of tracer classes.
   */
  private final Map<String,Long> fNullTracerTracker;

  /**
   * We don't need to check these tracers for duplicates.
   */
  private final Set<DynamicClassLookup.DynamicClassEntry> fNullTracerSet = new HashSet<DynamicClassLookup.DynamicClassEntry>(1);

  /**
   * @if 0
   * Create a new tracer factory loader.
   *
   * @param agent The agent that this loader's tracer factories plug into.
   * @endif
   */
  public TracerFactoryLoader(IAgent agent) {
    // The same parameter type array is given to the superclass and used again for getConstructor
    // in createTracerFactory, so both always agree.
    super(agent,ITracerFactory.class,kTracerFactoryConstructorParameterTypes);
    // Outside validate builds the channel stays null, and logErrorValidationFeedback then does
    // nothing.
    if (AInstrumentationHelper.isValidate()) {
      fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
    }

    // The null tracer entry must exist and be in fNullTracerSet before loadTracerPlugins runs,
    // because plugin registration goes through addDynamicClassEntry, which passes that set on.
    fNullTracer = new DynamicClassLookup.DynamicClassEntry(NullTracer.class, getAgent());
    fNullTracerTracker = new HashMap<String,Long>();
    fNullTracerSet.add(fNullTracer);
    // Runs last in the constructor: it registers plugins at once and installs a callback that
    // calls back into this object, so every field must already be set.
    loadTracerPlugins();
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.extension.DynamicClassLookup#addDynamicClassEntry(java.lang.String, java.lang.Class, com.dorratra.util.text.IStringLocalizer)
   */
  protected void addDynamicClassEntry(String dynamicName, Class dynamicClass, IStringLocalizer dynamicLocalizer)
    throws DuplicateDynamicClassException
  {
    // One null tracer entry can stand in for several names at once after plugins unload, so it is
    // passed as exempt from the duplicate check.
    super.addDynamicClassEntry(dynamicName, dynamicClass, dynamicLocalizer, fNullTracerSet);
  }

  /* (non-Javadoc)
   * If there is a dynamicClassEntry which is a NullTracer, then update the
   * time recorded for it in the tracker.
   * 
   * @see com.dorratra.introscope.agent.extension.DynamicClassLookup#loadDynamicClassEntry(java.lang.String)
   */
  protected DynamicClassEntry loadDynamicClassEntry(String dynamicName) throws Exception
  {
    // Resolves the name through the superclass; afterwards the result is compared with the shared
    // null tracer entry.
    DynamicClassLookup.DynamicClassEntry dce = super.loadDynamicClassEntry(dynamicName);
    // If the dce is a fNullTracer, then update the time in the tracker
    if (dce.equals(fNullTracer)) {
      synchronized (fNullTracerTracker) {
        if (fNullTracerTracker.containsKey(dynamicName)) {
          fNullTracerTracker.put(dynamicName, Long.valueOf(System.currentTimeMillis()));
        }
      }
    }
    return dce;
  }

  /**
   * Swaps the named entry for the null tracer, records when, and schedules a heartbeat behavior
   * that removes the entry once it has gone unused for longer than the cushion.
   */
  protected void safeRemoveDynamicClassEntry(final String dynamicName) {
    /*
     * If we try to immediately remove a dynamic class entry, we may get an exception. 
     * We replace this dynamic class entry with a NullTracerEntry, and set up a timer
     * task to clean it up later. If the Null Tracer keeps being used for longer than the
     * timer task delay, it won't be taken out. But at least nothing goes horribly
     * wrong around the time the tracer is taken down.
     */
	final String behaviourName = "NullTracerDynamicEntryReaper";
	// 300000 ms, five minutes: both the heartbeat delay and the idle time needed before removal.
	// Example: replaced at T, looked up at T+4min, checked at T+5min (1 min idle, rescheduled),
	// checked at T+10min (6 min idle, removed).
	final long cushion = 300000L;
	// Swapped first, so lookups from here on get the null tracer; the timestamp below marks the
	// moment of the swap.
	replaceDynamicClassEntry(dynamicName, fNullTracer);
	synchronized (fNullTracerTracker) {
	  fNullTracerTracker.put(dynamicName, System.currentTimeMillis());
	}
	// The check runs after the cushion delay on the agent's common heartbeat.
	getAgent().IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
		public void ITimestampedRunnable_execute(long now) {
			// A name that is no longer tracked ends the behavior without scheduling it again.
			if (fNullTracerTracker.containsKey(dynamicName)) {
			  long recordedTime = fNullTracerTracker.get(dynamicName).longValue();
			  // Strictly greater than the cushion. While the entry keeps being looked up, each
			  // check finds a recent timestamp and schedules itself for another cushion period.
			  if (now - recordedTime > cushion) {
			    // It hasn't been marked with a later timestamp, so
			    // more than the cushion time has elapsed since this went in.
			    removeDynamicClassEntryIfMatches(dynamicName, fNullTracer);
			    // The tracker entry is dropped only after the removal call, so a lookup in between
			    // still finds the key and refreshes its timestamp.
			    synchronized (fNullTracerTracker) {
			      fNullTracerTracker.remove(dynamicName);
			    }
			  }
			  else {
				  // This hasn't been taken out yet, so schedule this behavior again
				  getAgent().IAgent_getCommonHeartbeat().addBehavior(this, behaviourName, true, cushion, false, 1);
			  }
			} // it was already removed
		}
	},
	  behaviourName, true, cushion, false, 1);
  }

  /**
   * @if 0
   * Constructs a new tracer factory using the given class name, parameters, and callback identification name.
   * The callback name is provided via a ProbeIdentification so that each callback key can be kept
   * distinct from the others even though it may be used by different callbacks.
   *
   * This method locates the requested class through the internal class cache and reflectively constructs the
   * requested class.
   *
   * @param factoryClassName Qualified class name of the factory to create.
   * @param factoryParameters Factory parameters as coded by the implementing class's ITracerFactory definition.
   * @param factoryId Identification that will later be used to identify transactions containing cursors generated
   * by the factory.
   * @param sampleTracedObject Optional parameter describing the example object that a dynamic tracer will be traced upon.
   * @return The resulting factory. If unsuccessful, will throw an exception describing the reason why.
   *
   * @endif
   */
  public final ITracerFactory createTracerFactory(String factoryClassName,
                                                  String factoryParameters,
                                                  ProbeIdentification factoryId,
                                                  Object sampleTracedObject)
    throws Exception
  {
    // Parameters are parsed before the class is looked up, so malformed parameters fail even for a
    // name that would resolve to the null tracer.
    AttributeListing factoryParameterAttributes = new AttributeListing();
    factoryParameterAttributes.load(factoryParameters);

    DynamicClassEntry entry = null;
    try
    {
      entry = loadDynamicClassEntry(factoryClassName);
      // When the name resolves to the null tracer, the configured parameters are discarded and
      // NullTracer gets an empty listing, whatever was set for the missing tracer.
      if (entry.equals(fNullTracer)) {
        factoryParameterAttributes.clear();
      }
    } catch (ClassNotFoundException cnf) {
      // Logged here and then rethrown, so the caller still receives the ClassNotFoundException.
      getModuleFeedback().error("Unable to create tracer factories for the following class (library not found): "+factoryClassName);
      getModuleFeedback().info("Either the tracer configuration is incorrect or the installation is corrupt");
      throw cnf;
    }

    Class factoryClass = entry.getDynamicClass();
    // For the null tracer this is the agent given at construction, because the entry was built
    // with getAgent().
    IAgent factoryAgent = entry.getDynamicAgent(); // ie: the agent that loaded our dynamic factory
    // Checked before reflective construction, so a wrong type is reported as
    // InvalidDynamicClassException rather than a ClassCastException on the cast below.
    if (!getExpectedType().isAssignableFrom(factoryClass)) {
      throw new InvalidDynamicClassException("Class is not assignable to the expected type",
                                             new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error",factoryClassName));
    }
    // The class must declare a public constructor taking exactly (IAgent, AttributeListing,
    // ProbeIdentification, Object), or getConstructor throws NoSuchMethodException.
    Constructor constructor = factoryClass.getConstructor(kTracerFactoryConstructorParameterTypes);

    // Arguments must follow the order of the parameter type array. Exceptions thrown inside the
    // constructor arrive wrapped in InvocationTargetException.
    ITracerFactory factory = (ITracerFactory) constructor.newInstance(new Object[] {factoryAgent,
                                                                                     factoryParameterAttributes,
                                                                                     factoryId,
                                                                                     sampleTracedObject});

    Assertion.wilyAssert(factory != null);
    return factory;
  }

  /**
   * @if 0
   * Loads the tracer plugins that are already available and registers a callback
   * that loads tracer plugins arriving later.
   * @endif
   */
  private void loadTracerPlugins() {
    ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
    Assertion.wilyAssert(extensionAdministrator != null);
    // Plugins already present are loaded first. The callback below then handles plugins that
    // arrive later.
    IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kTracerPluginType);
    for (int i=0; i<plugins.length; i++) {
      loadTracerPlugin(plugins[i]);
    }

    extensionAdministrator.setGlobalPluginCallbackByType(kTracerPluginType,new IPlugin.IPluginCallback() {
      public void onLoad(IPlugin iPlugin) {
        loadTracerPlugin(iPlugin);
      }
      // Unloading is handled by the callback each plugin gets at registration in loadTracerPlugin.
      public void onUnload(IPlugin iPlugin) {
        // Ignore
      }
    });
  }

  /**
   * @if 0
   * Does the work of actually loading a tracer plugin from the correct type and version.
   * @endif
   */
  private void loadTracerPlugin(final IPlugin plugin) {
    // Entry points have their own localizer to prevent naming conflicts.
    Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(),getStringLocalizer(),plugin,kCurrentTracerPluginVersion,ITracerFactory.class,fValidationFeedbackChannel);
    // A null class means the plugin is skipped and no entry is registered for it.
    if (tracerFactoryClass != null) {
      // Messages from the plugin resolve through its extension's localizer, which falls back on
      // this loader's localizer.
      final IStringLocalizer tracerFactoryLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
      try {
        // Registered under the class name; the unload callback uses the same name to swap the
        // entry out.
        register(plugin,tracerFactoryClass.getName(),tracerFactoryClass,tracerFactoryLocalizer,new IPlugin.IPluginCallback() {
          public void onLoad(IPlugin iPlugin) {
            // No-op
          }
          // Replaced with the null tracer instead of removed, so tracers still using the name keep
          // resolving to an entry.
          public void onUnload(IPlugin iPlugin) {
            // Whenever this plugin is removed, swap its entry for the null tracer
            safeRemoveDynamicClassEntry(tracerFactoryClass.getName());
          }
        });
        getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Registered_Message",
                                                                                                      plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                      plugin.IPlugin_getName()));
      }
      catch (DuplicateDynamicClassException ddce) {
        String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Duplicate_Message",
                                                                                                plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                                                                                                plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                plugin.IPlugin_getName());
        // Each failure goes to the validation channel, to the error log, and then with its stack
        // at verbose level. A bad plugin does not stop the other plugins from loading.
        logErrorValidationFeedback(errorMessage,ddce);
        getModuleFeedback().error(errorMessage);
        getModuleFeedback().verbose(ddce);
      }
      catch (InvalidDynamicClassException idce) {
        String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message",
                                                                                                plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                                                                                                plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                plugin.IPlugin_getName());
        logErrorValidationFeedback(errorMessage,idce);
        getModuleFeedback().error(errorMessage);
        getModuleFeedback().verbose(idce);
      }
    	catch (ThreadDeath td)
      {
        // ThreadDeath is rethrown so the catch-all below does not swallow a thread stop.
        throw td;
      }
      catch (Throwable t) {
        String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message",
                                                                                                plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                                                                                                plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                                                                                plugin.IPlugin_getName());
        logErrorValidationFeedback(errorMessage,t);
        getModuleFeedback().error(errorMessage);
        getModuleFeedback().verbose(t);
      }
    }
  }

  /**
   * Does nothing outside validate builds, where the channel is null.
   */
  private void logErrorValidationFeedback(String message, Throwable cause) {
    if (fValidationFeedbackChannel != null) {
      fValidationFeedbackChannel.error(message, cause);
    }
  }
}
