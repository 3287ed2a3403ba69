/*
 * Keeps a name-keyed registry of classes that callers can later instantiate, each stored with an
 * agent adapter built around its own string localizer. register checks that a class is assignable
 * to the expected type and declares a public constructor with the configured parameter types. It
 * records a failure with the optional extensions manager when one exists, and it rejects a name
 * that is already registered. For a plugin it also sets an unload callback that drops the entry
 * again. Entry changes and lookups synchronize on one private lock object, and a name with no
 * entry falls back to Class.forName with the plain agent.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DynamicClassLookup
{
	private static final class Lock
	{
	};

	/**
	 * A dedicated private lock instance, so code outside this class cannot synchronize on the same
	 * monitor.
	 */
	private final Lock fLock = new Lock ();

	private final IAgent 	fAgent;

	private final Class 	fExpectedType;
	private final Class [] 	fConstructorParameterTypes;

	/**
	 * Maps a dynamic name to its DynamicClassEntry.
	 */
	private final Map fDynamicClasses;

	/**
	 * Empty set used by the three-argument addDynamicClassEntry, so any existing entry under the
	 * name counts as a duplicate.
	 */
	private final Set<DynamicClassEntry> fEmptyDuplicateSet;

	public DynamicClassLookup (
						   IAgent 		agent,
						   Class expectedType,
						   Class[]		constructorParameterTypes)
	{
		Assertion.wilyAssert (false);
		Assertion.wilyAssert (false);
		Assertion.wilyAssert (false);

		fAgent = agent;
		fExpectedType = expectedType;
		fConstructorParameterTypes = constructorParameterTypes;

		fDynamicClasses = new HashMap ();

		fEmptyDuplicateSet = new HashSet (0);
	}

	private final Lock getLock ()
	{
		return fLock;
	}

	protected final IAgent getAgent ()
	{
		return fAgent;
	}

	protected final Class getExpectedType ()
	{
		return fExpectedType;
	}

	protected final Class [] getConstructorParameterTypes ()
	{
		return fConstructorParameterTypes;
	}

	protected final IModuleFeedbackChannel getModuleFeedback ()
	{
		return getAgent ().IAgent_getModuleFeedback ();
	}

	protected final IStringLocalizer getStringLocalizer ()
	{
		return getAgent ().IAgent_getStringLocalizer ();
	}

	public final void register (
							IPlugin plugin,
								String 	dynamicName,
								Class 	dynamicClass,
								IStringLocalizer dynamicLocalizer)
		throws DuplicateDynamicClassException, InvalidDynamicClassException
	{
		register(plugin, dynamicName, dynamicClass, dynamicLocalizer, null);
	}

    public final void register (
    							IPlugin plugin,
								String dynamicName,
								Class dynamicClass,
								IStringLocalizer dynamicLocalizer,
								IPlugin.IPluginCallback callback)
		throws DuplicateDynamicClassException, InvalidDynamicClassException
	{
		Assertion.wilyAssert (false);
		Assertion.wilyAssert (false);
		Assertion.wilyAssert (false);

		// isAssignableFrom is true when dynamicClass is the expected type itself or a subtype; a
		// class outside that hierarchy is rejected before its constructor is examined.
		if (!getExpectedType ().isAssignableFrom (dynamicClass))
		{
			OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
			InvalidDynamicClassException e = new InvalidDynamicClassException ("Class is not assignable to the expected type",
								new FormattedLocalizableMessage ("Agent_Extension_Dynamic_Class_Wrong_Type_Error",
																 dynamicName));
			if (oem != null)
				oem.addExtensionWithError(plugin, e);

			throw e;
		}


		try
		{
			// getConstructor finds only public constructors whose parameter types match exactly,
			// so a class that has just a non-public or differently typed constructor fails here.
			dynamicClass.getConstructor (getConstructorParameterTypes ());
		}
		catch (NoSuchMethodException nsme)
		{
			OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
			if (oem != null)
				oem.addExtensionWithError(plugin, nsme);

			throw new InvalidDynamicClassException (nsme.getMessage (),
								new FormattedLocalizableMessage ("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error",
																 dynamicName));
		}
		catch (SecurityException se)
		{
			OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
			if (oem != null)
				oem.addExtensionWithError(plugin, se);

			throw new InvalidDynamicClassException (se.getMessage (),
								new FormattedLocalizableMessage ("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error",
																 dynamicName));
		}

		try
		{
			addDynamicClassEntry (dynamicName, dynamicClass, dynamicLocalizer);
		}
		catch (DuplicateDynamicClassException e)
		{
			OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
			if (oem != null)
				oem.addExtensionWithError(plugin, e);

			throw e;
		}

		// Registrations without a plugin get no callback, so only entries backed by a plugin are
		// removed automatically on unload.
		if(plugin != null) {
			if(callback == null) {
				// The default callback ignores load and removes the entry for this name when the
				// plugin unloads.
				plugin.IPlugin_setCallback(new IPlugin.IPluginCallback() {

					public void onLoad(IPlugin plugin) {

					}

					public void onUnload(IPlugin plugin) {
						removeDynamicClassEntry (dynamicName);
					}
				});
			}
			else {
				// A caller-supplied callback replaces the default, so it alone decides what
				// happens to the entry on unload.
				plugin.IPlugin_setCallback(callback);
			}
		}


	}

	protected void addDynamicClassEntry (
										 String 	dynamicName,
										 Class dynamicClass,
										 IStringLocalizer dynamicLocalizer)
		throws DuplicateDynamicClassException
	{
		addDynamicClassEntry(
							 dynamicName,
							 dynamicClass,
							 dynamicLocalizer,
							 fEmptyDuplicateSet);
	}

	protected void addDynamicClassEntry (
										 String 			dynamicName,
										 Class 			dynamicClass,
										 IStringLocalizer dynamicLocalizer,
										 Set<DynamicClassEntry> ignoreTheseDuplicates)
		throws DuplicateDynamicClassException
	{
		synchronized (getLock ())
		{
			// Example: if "A" is registered and the set passed in holds that same entry,
			// registering "A" again overwrites it instead of throwing.
			if (fDynamicClasses.containsKey (dynamicName)
					&& !ignoreTheseDuplicates.contains(fDynamicClasses.get (dynamicName)))
			{
				throw new DuplicateDynamicClassException ("Attempting to register an dynamic class that is already registered",
									new FormattedLocalizableMessage ("Agent_Extension_Dynamic_Class_Duplicate_Registration_Error",
																	 						 dynamicName));
			}

			// The stored agent is an adapter over the given localizer rather than the lookup's own
			// agent.
			fDynamicClasses.put (dynamicName, new DynamicClassEntry (dynamicClass, AgentAdapter.createAdapter (getAgent (), dynamicLocalizer)));
		}
	}

	protected final DynamicClassEntry replaceDynamicClassEntry (
														 		String dynamicName,
														 		DynamicClassEntry dynamicClassEntry)
	{
		synchronized (getLock ())
		{
			DynamicClassEntry dce = null;
			// Only replaces an existing name; for an unknown name nothing is stored and null is
			// returned.
			if (fDynamicClasses.containsKey (dynamicName))
				dce = (DynamicClassEntry) fDynamicClasses.put (dynamicName, dynamicClassEntry);

			return dce;
		}
	}

	private final void removeDynamicClassEntry (String dynamicName)
	{
		synchronized (getLock ())
		{
			fDynamicClasses.remove (dynamicName);
		}
	}

	protected final void removeDynamicClassEntryIfMatches (
														 String 			dynamicName,
														 DynamicClassEntry dynamicClassEntry)
	{
		synchronized (getLock ())
		{
			DynamicClassEntry dce = (DynamicClassEntry) fDynamicClasses.get (dynamicName);
			// DynamicClassEntry does not override equals, so this compares identity, and an entry
			// registered later under the same name is left in place.
			if (dce != null && dce.equals(dynamicClassEntry))
				fDynamicClasses.remove (dynamicName);
		}
	}


	protected void safeRemoveDynamicClassEntry (String dynamicName)
	{
		removeDynamicClassEntry (dynamicName);
	}

	protected DynamicClassEntry loadDynamicClassEntry (String dynamicName)
		throws Exception
	{
		synchronized (getLock ())
		{
			DynamicClassEntry dynamicClassEntry =
				(DynamicClassEntry) fDynamicClasses.get (dynamicName);

			if (dynamicClassEntry == null)
			{
				// The fallback entry is built on each call and is not put in the map, and it
				// carries the lookup's own agent instead of an adapter. Class.forName throws for a
				// name it cannot find, and callers receive that as Exception.
				dynamicClassEntry =
					new DynamicClassEntry (Class.forName (dynamicName), getAgent ());
			}

			return dynamicClassEntry;
		}
	}

	public static final class DynamicClassEntry
	{
		private final Class fDynamicClass;
		private final IAgent fDynamicAgent;

		public DynamicClassEntry (Class dynamicClass,
								  IAgent dynamicAgent)
		{
			fDynamicClass = dynamicClass;
			fDynamicAgent = dynamicAgent;
		}

		public Class getDynamicClass ()
		{
			return fDynamicClass;
		}

		public IAgent getDynamicAgent ()
		{
			return fDynamicAgent;
		}
	}

	protected void addAllExtensions (DynamicClassLookup fromClassLookup)
	{
		// Copies every entry of the other lookup into this one, overwriting entries that have the
		// same name.
		fDynamicClasses.putAll (fromClassLookup.fDynamicClasses);
	}
}
