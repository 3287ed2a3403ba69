/*
 * Accepts a construct only when its whole item type integer equals the value fixed at
 * construction; the constructor asserts that the primary part of that value is 32768.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.ItemTypeInfo;
import com.dorratra.wilyassert.Assertion;

/** 
 * filter that accepts only constructs whose item type equals the given alert type
 */
 
public class AlertTypeFilter implements IConstructFilter
{
	
	private final int fType;
	
	public AlertTypeFilter(int type)
	{
		// Only the primary type is asserted, but the comparison below uses the whole value, so
		// secondary parts must match exactly.
		Assertion.wilyAssert(ItemTypeInfo.getPrimaryType(type)== 32768);
		fType = type;
	}
	
	/**
	 * 
	 * @see com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter#IConstructFilter_isValidConstruct(AThornhillGizmo)
	 */
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
	{
		if (targetGizmo.getItemType()==fType)
			return true;
		return false;
		
	}
	
}
