package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

/**
 * ThornhillMapEntityAlert hands this class to its base constructor as its listener type.
 */
public interface IThornhillMapEntityAlertListener extends IConstructEventListener {
	// there are no mandatory notifications for MapEntityAlert listeners
}
