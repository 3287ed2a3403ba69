package com.dorratra.introscope.console.thornhill.ui.snmp;

import com.dorratra.introscope.console.thornhill.manager.snmp.ThornhillSnmpCollection;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;

/**
 * Selectable which represents a current ThornhillSnmpCollection.
 */
public class ThornhillSnmpCollectionSelectable extends ThornhillBundledConstructSelectable
{
	/** the ThornhillSnmpCollection represented by this object */
	private final ThornhillSnmpCollection fThornhillSnmpCollection;

	/**
	 * Creates a new ThornhillSnmpCollectionSelectable which represents the thornhillSnmpCollection
	 * for object-based adapter implementations.
	 * 
	 * @param thornhillSnmpCollection
	 *            the ThornhillSnmpCollection represented by this object.
	 * @param genericServices
	 *            the generic services object.
	 * @param parentComponent
	 *            the parent component, may be null.
	 * @param bundledConstructUI
	 *            the bundled construct UI manager.
	 */
	public ThornhillSnmpCollectionSelectable(ThornhillSnmpCollection thornhillSnmpCollection,
			IGenericServices genericServices, Component parentComponent,
			ABundledConstructManagerUserInterface bundledConstructUI)
	{
		super(thornhillSnmpCollection, genericServices, parentComponent, bundledConstructUI);
		// Kept with its own type so getProperty can reach the grouping without a cast.
		fThornhillSnmpCollection = thornhillSnmpCollection;
	}

	/**
	 * Returns the metric grouping for "MetricGroupingProperty", otherwise delegates to the super class.
	 */
	public Object getProperty(String propertyKey)
	{
		if ("MetricGroupingProperty".equals(propertyKey))
		{
			try
			{
				// If the grouping is not found, the trace is printed and control falls through to
				// super.getProperty with the same key, so the caller gets whatever the super class
				// holds for it.
				return fThornhillSnmpCollection.getThornhillMetricGrouping();
			}
			catch (ConstructNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		return super.getProperty(propertyKey);
	}

	/**
	 * Returns true for "MetricGroupingProperty" or any key the super class has.
	 */
	public boolean hasProperty(String key)
	{
		// Reports the key as present even when the grouping lookup in getProperty fails, so
		// callers may still receive the super class value for it.
		if ("MetricGroupingProperty".equals(key) || super.hasProperty(key))
			return true;

		return false;
	}
}
