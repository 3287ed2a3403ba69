/*
 * Hyperlink navigator item that also exposes the Thornhill item it points to.
 */
package com.dorratra.introscope.console.thornhill.ui.linking;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;

public interface IThornhillHyperlinkNavigatorItem extends IHyperlinkNavigatorItem {
	public IThornhillItem getThornhillItem();
}
