/*
 * Wraps another IConstructEventListener in a ConstructEventHandler typed as
 * IThornhillMapEntityAlertListener; ThornhillMapEntityAlert returns it from
 * createTypedEventListener.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventHandler;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

public class MapEntityAlertEventHandler extends ConstructEventHandler implements IThornhillMapEntityAlertListener {

	public MapEntityAlertEventHandler(IConstructEventListener listener) {
		super(listener);
	}
}
