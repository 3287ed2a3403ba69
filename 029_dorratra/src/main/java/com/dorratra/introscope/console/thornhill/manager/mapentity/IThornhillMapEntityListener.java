/*
 * Marker listener type for map entity events; declares nothing beyond IConstructEventListener.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentity;

import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

public interface IThornhillMapEntityListener extends IConstructEventListener {
}
