package com.dorratra.introscope.console.thornhill.ui.activefeedback;

/**
 * Interface for an Dialog that listens to clamp updates
 */
public interface IClampsUpdateListener extends ICompositeClampDialog {
	/**
	 * Updates the status of the clamps. These could be either all active clamps
	 * or important events based on the registered listener. 
	 * @param clampData
	 */
	void activeClampsUpdated(ClampData[] clampData);
	
}
