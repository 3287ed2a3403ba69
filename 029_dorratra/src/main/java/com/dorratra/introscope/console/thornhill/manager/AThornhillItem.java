package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.util.text.IStringLocalizer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 *	Abstract base class for all console manager items
 */
public abstract class AThornhillItem implements IThornhillItem, IAdaptable, KThornhillConsoleImagesKeys,KCoreCommonStringsKeys {
	/*
	 *	Constructor copy description:
	 *		This class has no constructors.
	 */

	/*
	 *	Class copy description:
	 *		I am an incredibly simple abstract base class.  I expressly do not maintain parent/child
	 *		relationships because the hierarchy I represent might have all kinds of odd cross-referencing
	 *		all over the place.  Consider Gizmos and Pods.  A Gizmo doesn't "own" its Pods, because Pods
	 *		can be subscribed to by any number of Gizmos.  A Pod doesn't "own" its Gizmo because the Gizmo
	 *		might be transient, and the Pod wants to stick around.
	 *		
	 *		Likewise, I do not want to have wired in textual or visual information.  BundleManagers ask
	 *		questions about an item's name and type.  I'm not in charge of answering that kind of stuff!  I
	 *		only keep lightweight information about my item!
	 */

	private List fPropertyChangeListeners;
	/**
	 * Only passed to toArray to fix the array's element type; it has no slots, so one shared
	 * instance is enough.
	 */
	private static final PropertyChangeListener[] kZeroLengthPropertyChangeListenerArray = new PropertyChangeListener[0];

	/**
	 * The type's primary item type, reduced to its integer cookie, so callers can compare item
	 * kinds as ints.
	 */
	public int getPrimaryManagerItemType() {
		return getType().getPrimaryItemType().getTypeCookie();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem#getTruncatedName(int, java.lang.String)
	 */
	public String getTruncatedName(int charLimit, String truncationMarker) {
		// Result is at most charLimit - 1 characters. For example, limit 10, marker "..." and a
		// 15-character name give the first 6 characters plus "...", 9 in all. Names of charLimit
		// characters or fewer come back unchanged.
		String simpleName = getSimpleName();

		/*
		 *	Truncate if needed and necessary
		 */
		if (simpleName.length() > charLimit) {
			// When the marker would fill the whole budget it is dropped and the name is cut
			// plainly. charLimit must be at least 1 here, or substring gets a negative end and
			// throws.
			if (truncationMarker.length() >= charLimit) {
				simpleName = simpleName.substring(0, charLimit - 1);
			}
			else {
				simpleName = simpleName.substring(0, charLimit - 1 - truncationMarker.length()) + truncationMarker;
			}
		}

		return simpleName;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem#getImageKey()
	 */
	public String getImageKey() {
		// Fallback image key; subclasses with their own icon override this.
		return "Default_Item_Image";
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem#getToolTipText(java.lang.String)
	 */
	public String getToolTipText(String fontName) {
		/*
		 *	Headless strings will not contain <br> tags for newlines. You can safely
		 *	reimplement to return a formatted string.
		 */
		return getFullName();
	}

	public String getTypeNameSingularLocalizationKey() {
		return getType().getNameSingularLocalizationKey();
	}

	public String getTypeNamePluralLocalizationKey() {
		return getType().getNamePluralLocalizationKey();
	}

	public String getTypeNameSingularLocalizedString( IStringLocalizer local ) {
		return local.IStringLocalizer_getLocalizedString( getTypeNameSingularLocalizationKey() );
	}

	public String getTypeNamePluralLocalizedString( IStringLocalizer local ) {
		return local.IStringLocalizer_getLocalizedString( getTypeNamePluralLocalizationKey() );
	}

	/**
	 *	Properties API.  Each item needs to know when internal state changes in ways that
	 *	are displayed to the end user.  Yes, IConstructEventListener basically does the same
	 *	thing, but that is also wired to live running constructs.  By having built-in support
	 *	for properties, a BundleManager can query a disconnected list of Gizmos for their descriptors
	 *	as a (rather expensive) means of regenerating display information
	 */

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		// The list is created lazily, so items nobody listens to hold no list at all.
		if (fPropertyChangeListeners == null) {
			fPropertyChangeListeners = new LinkedList();
		}

		// Duplicates are kept, so a listener added twice is notified twice per change.
		fPropertyChangeListeners.add(propertyChangeListener);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		if (fPropertyChangeListeners == null) {
			return;
		}

		// Removes one occurrence only; a listener added twice stays registered once.
		fPropertyChangeListeners.remove(propertyChangeListener);

		// Dropping back to null keeps the rule that a null list means no listeners, which lets
		// firePropertyChange return early.
		if (fPropertyChangeListeners.isEmpty()) {
			fPropertyChangeListeners = null;
		}
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		/*
		 *	Extract as an array for thread safety.
		 */
		PropertyChangeListener[] listeners = (PropertyChangeListener[])null;
		// Copy the listeners under the lock, then notify outside it. Listeners may then add or
		// remove listeners during the callback without disturbing the loop, and no callback runs
		// while this item's monitor is held.
		synchronized (this) {
			if (fPropertyChangeListeners == null) {
				return;
			}

			listeners = (PropertyChangeListener[])fPropertyChangeListeners.toArray(kZeroLengthPropertyChangeListenerArray);
		}

		/*
		 *	Create property change event once to avoid one-per-listener
		 */
		PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);

		for (int i = 0; i < listeners.length; i++) {
			listeners[i].propertyChange(event);
		}
	}

	protected void fireBooleanPropertyChange(String propertyName, boolean newValue) {
		// The old value is always the opposite of the new one; callers fire this only on a real
		// transition.
		if (newValue) {
			firePropertyChange(propertyName, Boolean.FALSE, Boolean.TRUE);
		}
		else {
			firePropertyChange(propertyName, Boolean.TRUE, Boolean.FALSE);
		}
	}

	/**
	 * Lookup goes through the Eclipse adapter manager, so adapters come from registered factories,
	 * not from this class; null when none applies.
	 */
	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * Gives the simple name, so debug output and default listener names read as the item's name.
	 */
	public String toString() {
		return getSimpleName();
	}

}/* AThornhillItem */
