package com.dorratra.introscope.console.thornhill.ui.activefeedback;

/**
 * Interface for Feedback Viewer Factory class.
 */
public interface IFeedbackViewerFactory {
	/**
	 * Both controllers create viewers from the extension point's class attribute, not through this
	 * factory.
	 */
	IFeedbackViewer createFeedbackViewer();
}
