/*
 * Metric grouping ID whose item type is passed in by the caller, unlike its subclass that fixes
 * the type; it also implements IContainableType and adds no state.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.IContainableType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class AESEMetricGroupingID extends AESEGroupedConstructID implements IContainableType
{
    private static final long serialVersionUID = 6365570887701351677L;

    public AESEMetricGroupingID(ItemType type, long serial) 
    {
		super(type, serial);
	}

    public AESEMetricGroupingID()
    {
    }
}
