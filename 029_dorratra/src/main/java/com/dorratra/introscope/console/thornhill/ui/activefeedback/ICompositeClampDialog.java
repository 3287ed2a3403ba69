package com.dorratra.introscope.console.thornhill.ui.activefeedback;

/**
 * Interface for dialogs that provide a clamp name and a base component name
 */
public interface ICompositeClampDialog {
	/**
	 * Every IClampsUpdateListener must implement this, since it extends this interface.
	 */
	String getClampName();

	String getBaseComponentName();
}
