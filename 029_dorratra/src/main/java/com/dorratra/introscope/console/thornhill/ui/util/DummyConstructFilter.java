package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;

/**
 * DummyConstructFilter
 * This class is used to turn off filtering of APM components.
 */
public final class DummyConstructFilter implements IConstructFilter
{
	private final boolean	fDummyValue;

	public DummyConstructFilter(boolean dummyValue)
	{
		fDummyValue = dummyValue;
	}
	
	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter#IConstructFilter_isValidConstruct(com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo)
	 */
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
	{
		// Every gizmo gets the same answer: true shows all components and false hides all of them.
		return fDummyValue;
	}

}
