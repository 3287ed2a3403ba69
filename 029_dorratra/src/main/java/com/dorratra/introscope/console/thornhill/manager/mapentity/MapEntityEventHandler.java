/*
 * Wraps another IConstructEventListener in a ConstructEventHandler that is also typed as
 * IThornhillMapEntityListener, adding no behaviour of its own.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentity;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventHandler;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

public class MapEntityEventHandler extends ConstructEventHandler implements IThornhillMapEntityListener {

	public MapEntityEventHandler(IConstructEventListener listener) {
		super(listener);
	}
}
