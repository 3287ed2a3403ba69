/*
 * Decides which item types and which individual item IDs a view includes.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.introscope.spec.server.type.ItemType;

public interface IItemFilter {
	public boolean includeItemType(ItemType tt);
	public boolean includeItem(AESEID id);
}
