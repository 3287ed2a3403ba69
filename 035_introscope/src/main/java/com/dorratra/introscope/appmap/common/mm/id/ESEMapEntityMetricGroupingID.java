package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.MapEntityMetricGroupingItemType;
import com.dorratra.introscope.spec.server.id.AESEMetricGroupingID;

/**
 * ID for the category MapEntityMetricGrouping
 */
public class ESEMapEntityMetricGroupingID extends AESEMetricGroupingID {

	private static final long serialVersionUID = 6365570887701351677L;

	/**
	 * Extends the metric grouping ID, not AESEEntityID, so it is no entity ID despite the map
	 * entity name.
	 */
	public ESEMapEntityMetricGroupingID(long instanceId) {
		super(MapEntityMetricGroupingItemType.kMapEntityMetricGroupingItemType, instanceId);
	}
	
	public ESEMapEntityMetricGroupingID() {
		// ensure can be instantiated for unmarshalling after transport
	}

}
