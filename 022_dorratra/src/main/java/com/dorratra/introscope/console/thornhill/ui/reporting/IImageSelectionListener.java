/*
 * Callback interface told when the selected image reference changes.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

public interface IImageSelectionListener {
	public void selectionChanged(ImageReference imageReference);
}
