/*
 * Selects metric path items by testing each item's metric prefix against a prefix specifier. The
 * base class first lets through only plain, application and business metric path item types, so
 * internalMatchesItem sees items of those three types alone. toString gives a localized
 * description for display.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.workstation.properties.Messages;

import java.util.Arrays;
import java.util.List;

public class ThornhillMetricPathItemSpecifier extends AThornhillItemSpecifier<ThornhillMetricPath>
{
	private final IMetricPrefixSpecifier fMetricPrefixSpecifier;
	
	/**
	 * Built once and shared by every instance. Casting the first constant to ItemType makes the
	 * list a List<ItemType>, so the other two constants fit into the type the base constructor
	 * takes.
	 */
	private final static List<ItemType> kMetricPathItemTypes = Arrays.asList((ItemType)MetricPathItemType.kMetricPathItemType,
																			  ApplicationMetricPathItemType.kApplicationMetricPathItemType,
																			  BusinessMetricPathItemType.kBusinessMetricPathItemType);
		
	public ThornhillMetricPathItemSpecifier(IMetricPrefixSpecifier pMetricPrefixSpecifier)
	{
		super(kMetricPathItemTypes);
		fMetricPrefixSpecifier = pMetricPrefixSpecifier;
	}

	@Override
	protected boolean internalMatchesItem(ThornhillMetricPath pItem)
	{
		// Only prefixes of items that passed the type filter are tested here.
		return fMetricPrefixSpecifier.matchesMetricPrefix(pItem.getMetricPrefix());
	}

	@Override
	public String toString()
	{
		// The description is a localized message with the prefix specifier's own text filled in.
		return Messages.getString("ThornhillMetricPathItemSpecifier.PathsMatching", fMetricPrefixSpecifier.toString());
	}
}
