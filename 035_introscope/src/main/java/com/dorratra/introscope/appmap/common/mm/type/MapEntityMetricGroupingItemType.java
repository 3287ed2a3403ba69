/*
 * Metric grouping item type with a single singleton, used by ESEMapEntityMetricGroupingID; it
 * builds on BaseMetricGroupingItemType rather than EntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.BaseMetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 * Item Category for MapEntityMetricGrouping
 */
public class MapEntityMetricGroupingItemType extends
		BaseMetricGroupingItemType {

	public static final ItemType kMapEntityMetricGroupingItemType = new MapEntityMetricGroupingItemType(
			"MapEntityMetricGrouping", "MapEntityMetricGrouping_Noun", "MapEntityMetricGrouping_Plural_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$

	public MapEntityMetricGroupingItemType() {
	}

	/**
	 * Private, so the singleton is the only instance given a category; other code can call only
	 * the public no-arg constructor, and no subclass can use this one.
	 */
	private MapEntityMetricGroupingItemType(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}

	

}
