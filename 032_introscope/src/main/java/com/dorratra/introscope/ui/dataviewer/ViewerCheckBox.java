/*
 * A check box that takes its selected and unselected icons from the image broker and the dashboard
 * label font and color. Both constructors apply this styling through setupCheckBox right after the
 * JCheckBox constructor.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KIntroscopeImageKeys;

import javax.swing.JCheckBox;

public class ViewerCheckBox extends JCheckBox implements KIntroscopeImageKeys {

	private static final long serialVersionUID = 7636610206335802353L;

	public ViewerCheckBox(ImageBroker imageBroker) {
		super();
		setupCheckBox(imageBroker);
	}

	public ViewerCheckBox(String string, ImageBroker imageBroker) {
		super(string);
		setupCheckBox(imageBroker);
	}
	
	protected void setupCheckBox(ImageBroker imageBroker) {
		setSelectedIcon(imageBroker.getImageIcon("Wily_CheckBox_Selected_Icon"));
		setIcon(imageBroker.getImageIcon("Wily_CheckBox_Unselected_Icon"));
		setFont(KMetricViewerConstants.kDashboardLabelFont);
		setForeground(KMetricViewerConstants.kDashboardLabelForegroundColor);
		// JCheckBox does not paint its border by default, so this turns border painting on.
		setBorderPainted(true);
	}
}
