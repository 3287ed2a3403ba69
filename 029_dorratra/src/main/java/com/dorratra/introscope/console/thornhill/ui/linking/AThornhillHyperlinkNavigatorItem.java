/*
 * Base for hyperlink navigator items tied to a gizmo. The first constructor finds the tracking
 * manager for the item's type, and the second takes that manager as given. isValid asks the
 * manager whether the gizmo can still be found. Names are shown full or simple according to the
 * logged-in user's properties. The first constructor calls the abstract getItemGizmoID, so a
 * subclass must answer it before its own field initializers have run.
 */
package com.dorratra.introscope.console.thornhill.ui.linking;

import com.dorratra.introscope.console.thornhill.manager.AGizmoTrackingManager;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ContainerNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.ui.linking.AHyperlinkNavigatorItem;

public abstract class AThornhillHyperlinkNavigatorItem extends AHyperlinkNavigatorItem {
	protected ThornhillUserInterface fThornhillUI;
	/**
	 * Null when no gizmo ID was available or no managing container was found; isValid then reports
	 * false.
	 */
	protected AGizmoTrackingManager fBundledConstructTrackingConsoleManager;
	
	public AThornhillHyperlinkNavigatorItem(String name, Object item, ThornhillUserInterface thornhillUserInterface) {
		super(name, item);
		
		fThornhillUI = thornhillUserInterface;
		
		// Resolves the managing UI by the ID's item type and casts its console manager to
		// AGizmoTrackingManager; a ContainerNotFoundException leaves the manager null.
		try {
			AESEGizmoID itemGizmoID = getItemGizmoID();
			if (null != itemGizmoID) {
				AManagerUserInterface managerUI = 
					fThornhillUI.findManagingUserInterface(itemGizmoID.getItemType());
				fBundledConstructTrackingConsoleManager = 
					(AGizmoTrackingManager)managerUI.getThornhillConsoleManager();
			} else {
				fBundledConstructTrackingConsoleManager = null;
			}
		} catch (ContainerNotFoundException e) {
			fBundledConstructTrackingConsoleManager = null;
		}
	}
	
	/**
	 * Uses the supplied manager directly and does no lookup, so getItemGizmoID is not called
	 * during construction.
	 */
	public AThornhillHyperlinkNavigatorItem(
			String name, 
			Object item,
			ThornhillUserInterface thornhillUserInterface,
			AGizmoTrackingManager bundledConstructTrackingConsoleManager) {
		super(name, item);
		
		fThornhillUI = thornhillUserInterface;
		fBundledConstructTrackingConsoleManager = bundledConstructTrackingConsoleManager;
	}
	
	public abstract AESEGizmoID getItemGizmoID();
	
	/**
	 * True only when a manager exists and findThornhillGizmo completes without
	 * ConstructNotFoundException for this item's ID.
	 */
	public boolean isValid() {
		if (null == fBundledConstructTrackingConsoleManager) {
			return false;
		}
		
		try {
			fBundledConstructTrackingConsoleManager.findThornhillGizmo(getItemGizmoID());
			return true;
		} catch (ConstructNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Walks from the nexus manager's login session to the logged-in user's properties; a
	 * ServerNotAvailableException propagates to the caller.
	 */
	private boolean hasFullNameSpecified() throws ServerNotAvailableException {
	    ThornhillUser user = null;
        
        user = fThornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser();
        
        ThornhillUserProperties properties = user.getThornhillUserProperties();
        return properties.hasFullNameSpecified(); 
	}
	
    /**
     * Full name when the user has the full-name preference; simple name otherwise, and also when
     * the server is not available.
     */
    protected String getThornhillItemName(IThornhillItem thornhillItem) {
        try {
            if(hasFullNameSpecified()) {
                return thornhillItem.getFullName();
            } else {
                return thornhillItem.getSimpleName();
            }
        } catch (ServerNotAvailableException e) {
            return thornhillItem.getSimpleName();
        } 
    }
}
