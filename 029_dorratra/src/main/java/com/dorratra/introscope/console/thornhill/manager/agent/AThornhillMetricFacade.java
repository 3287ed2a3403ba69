/*
 * Wraps another IThornhillItem and forwards most item calls to it, so a subclass can add behaviour
 * around an existing item, while getInternal exposes the wrapped one. The two type cookie getters
 * are worked out locally from getType. Adapter lookups go to the Eclipse platform adapter manager
 * with the facade itself as the adaptable object.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.util.text.IStringLocalizer;

import java.beans.PropertyChangeListener;
import java.text.CollationKey;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * Facade that delegates all item calls to an internal Thornhill item.
*/	
public class AThornhillMetricFacade extends Object implements IThornhillItem, IAdaptable {
	
	/**
	 * Set once in the constructor; a null item makes every forwarding call throw
	 * NullPointerException.
	 */
	private final IThornhillItem fInternal;
	
	public AThornhillMetricFacade(IThornhillItem internal) {
		fInternal = internal;
	}
	
	protected IThornhillItem getInternal() {
		return fInternal;
	}
	
	public ItemType getType() {
		return fInternal.getType();
	}
	
	/**
	 * Both item type getters return the cookie of the forwarded ItemType instead of forwarding the
	 * wrapped item's own getters, so a subclass that overrides getType changes them too.
	 */
	public int getItemType() {
		return getType().getTypeCookie();
	}
	
	public int getPrimaryManagerItemType() {
		return getType().getTypeCookie();
	}
	
	public String getSimpleName() {
		return fInternal.getSimpleName();
	}
	
	public String getFullName() {
		return fInternal.getFullName();
	}
	
	public String getTruncatedName(int charLimit, String truncationMarker) {
		return fInternal.getTruncatedName(charLimit, truncationMarker);
	}
	
	public String getImageKey() {
		return fInternal.getImageKey();
	}
	
	public boolean isValid() {
		return fInternal.isValid();
	}
	
	public String getToolTipText(final String fontName) {
		return fInternal.getToolTipText(fontName);
	}

	public CollationKey getSimpleNameCollationKey() {
		return fInternal.getSimpleNameCollationKey();
	}
	
	public CollationKey getFullNameCollationKey() {
		return fInternal.getFullNameCollationKey();
	}
	
	public String getTypeNameSingularLocalizationKey() {
		return fInternal.getTypeNameSingularLocalizationKey();
	}
	
	public String getTypeNamePluralLocalizationKey() {
		return fInternal.getTypeNamePluralLocalizationKey();
	}
	
	public String getTypeNameSingularLocalizedString(IStringLocalizer local) {
		return fInternal.getTypeNameSingularLocalizedString(local);
	}

	public String getTypeNamePluralLocalizedString(IStringLocalizer local) {
		return fInternal.getTypeNamePluralLocalizedString(local);
	}

	
	/**
	 * Listeners are held by the wrapped item, and the facade keeps no listener list of its own.
	 */
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		fInternal.addPropertyChangeListener(propertyChangeListener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		fInternal.removePropertyChangeListener(propertyChangeListener);
	}
	
	public AESEGizmoID getESEGizmoID() {
		return fInternal.getESEGizmoID();
	}
	
	/**
	 * Asks the platform adapter manager instead of the wrapped item, so adapter factories receive
	 * the facade as the object being adapted.
	 */
	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
