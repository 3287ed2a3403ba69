/*
 * Abstract base panel for entity alert editing pages. It holds a working model and an original
 * model, the UI services and the metric prefix, and derives the string localizer, module feedback
 * and Thornhill UI from the services. refreshUI, loadDataModel and teardown are empty hooks, and
 * isValidState defaults to true, so subclasses override only what they need.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.OverriddenUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertModel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

public abstract class AEntityAlertPanel extends JPanel {
	private static final long serialVersionUID = -7522943908323240476L;
	
	private IUserInterfaceServices fUserInterfaceServices;
	protected EntityAlertModel fWorkingDataModel;
	protected EntityAlertModel fOriginalDataModel;
	protected AgentMetricPrefix fMetricPrefix;
	/**
	 * Shared cell spacing for subclasses: 7 pixels on top and 5 on the left, none below or to the
	 * right.
	 */
	protected final Insets kStandardInsets = new Insets(7, 5, 0, 0);

	AEntityAlertPanel(EntityAlertModel workingDataModel, EntityAlertModel originalDataModel, IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix) {
		fWorkingDataModel = workingDataModel;
		fOriginalDataModel = originalDataModel;
		fUserInterfaceServices = uiServices;
		fMetricPrefix = metricPrefix;
	}

	/**
	 * This replaces only the original model; the working model keeps its current reference.
	 */
	public void setOriginalDataModel(EntityAlertModel dataModel) {
		fOriginalDataModel = dataModel;
	}

	public IGenericServices getGenericServices() {
		return fUserInterfaceServices.getGenericServices();
	}
	
	public IUserInterfaceServices getUserInterfaceServices() {
		return fUserInterfaceServices;
	}
	
	public ThornhillUserInterface getThornhillUI() {
		// Returns the services themselves when they are a ThornhillUserInterface, and unwraps an
		// OverriddenUserInterfaceServices to reach its Thornhill UI. Any other services type
		// yields null, so callers must handle null.
		if (fUserInterfaceServices instanceof ThornhillUserInterface)
			return (ThornhillUserInterface)fUserInterfaceServices;
		else if (fUserInterfaceServices instanceof OverriddenUserInterfaceServices)
			return ((OverriddenUserInterfaceServices)fUserInterfaceServices).getThornhillUserInterface();
		else return null;
	}

	public void refreshUI() {
	}
	
	protected void loadDataModel() {
	}
	
	// Document that only accepts digits (and control characters).
	protected class IntegerDocument extends PlainDocument {
	    private static final long serialVersionUID = -3476546022693747933L;

		@Override
		public void insertString(int offset, String str, AttributeSet a) {
			// An insert is refused as a whole when its first character is not a control character
			// and any of its characters is not a digit. Typing 7 or pasting 42 is kept, pasting
			// 4a2 inserts nothing, and a string that starts with a control character passes
			// unchecked.
			if (!Character.isISOControl(str.charAt(0)) && !isInteger(str)) {
				return;
			}
			
			try {
				// Any exception from the base insert, including one raised inside document
				// listeners it notifies, is swallowed silently.
				super.insertString(offset, str, a);
			} catch (Exception e) {
			}
		}
		
	    private boolean isInteger(String str) {
	    	for (int i = 0; i < str.length(); i++) {
	    		if (Character.isDigit(str.charAt(i)) == false) return false;
	    	}
	    	return true;
	    }
	}
	
    /**
     * Default validation always passes; subclasses with checkable input override it.
     */
    public boolean isValidState() {
    	return true;
    }

	public IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return getGenericServices().IGenericServices_getModuleFeedback();
	}

	protected void teardown() {
	}
}
