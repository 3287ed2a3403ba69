/*
 * Wraps one thornhill item together with the window class a hyperlink should open, for use through
 * the navigator linking interface. getName picks the item's full or simple name from the logged-in
 * user's properties, and toString reuses it. The icon is looked up by the item's image key through
 * the image broker of the UI services. Equality and hashing use only the target window class and
 * the item, so two wrappers with different UI services still compare equal.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.ui.linking.IThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;

import javax.swing.Icon;

public class ThornhillHyperlinkNavigatorItem implements IThornhillHyperlinkNavigatorItem {

	private final IThornhillItem fThornhillItem;
	private final IUserInterfaceServices fUserInterfaceServices;
	private final Class fTargetWindowClass;
	
	public ThornhillHyperlinkNavigatorItem(IUserInterfaceServices uiServices, IThornhillItem item, Class targetWindowClass) {
		fThornhillItem = item;
		fTargetWindowClass = targetWindowClass;
		fUserInterfaceServices = uiServices;
	}
	
	public IUserInterfaceServices getUserInterfaceServices() {
		return fUserInterfaceServices;
	}

	/**
	 * Always true: an instance is never considered stale.
	 */
	public boolean isValid() {
		return true;
	}
	
	public Object getItem() {
		return fThornhillItem;
	}
	
	public IThornhillItem getThornhillItem() {
		return fThornhillItem;
	}
	
	public String getName() {
		// The preference is read again on each call, so a change to the user's properties shows up
		// on the next call without rebuilding the item.
		return (isUseFullName(fUserInterfaceServices)) ? fThornhillItem.getFullName() : fThornhillItem.getSimpleName();
	}
	
	public Class getTargetWindowClass() {
		return fTargetWindowClass;
	}
	
	protected boolean isUseFullName(IUserInterfaceServices uiServices) {
		try {
			// Only ServerNotAvailableException is caught here; any other exception thrown along
			// this chain reaches the caller of getName.
			ThornhillUserProperties userProperties = uiServices.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
			return userProperties.hasFullNameSpecified();
		}
		catch (ServerNotAvailableException e) {
			// With no server the simple name is shown.
			return false;
		}
	}
	
	public Icon getIcon() {
		return fUserInterfaceServices.getGenericServices().IGenericServices_getImageBroker().getImageIcon(fThornhillItem.getImageKey());
	}
	
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// Null fields add 0, so a wrapper with both fields null hashes to 31 * 1 + 0 = 31, then 31
		// * 31 + 0 = 961.
		final int prime = 31;
		int result = 1;
		result =
			prime * result + ((fTargetWindowClass == null) ? 0 : fTargetWindowClass.hashCode());
		result =
			prime * result + ((fThornhillItem == null) ? 0 : fThornhillItem.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match means a subclass instance never equals a base instance, even with the
		// same item and target.
		if (getClass() != obj.getClass())
			return false;
		final ThornhillHyperlinkNavigatorItem other =
			(ThornhillHyperlinkNavigatorItem)obj;
		if (fTargetWindowClass == null) {
			if (other.fTargetWindowClass != null)
				return false;
		} else if (!fTargetWindowClass.equals(other.fTargetWindowClass))
			return false;
		if (fThornhillItem == null) {
			if (other.fThornhillItem != null)
				return false;
		} else if (!fThornhillItem.equals(other.fThornhillItem))
			return false;
		return true;
	}

}
