/*
 * Edits one figure attribute, TristateViewerType, through a two-choice combo box of localized
 * widget names. The constructor builds the controls, then selects the choice that matches the
 * figure's current attribute value. getProperties maps the selection back to a number. The match
 * relies on comparing localized strings, so the two names must localize to different text.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEUIConstants;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AlertMiscPanel extends ADataViewingWidgetPropertyPanel implements KESEUIConstants {

	
	private static final long serialVersionUID = 1623614889885672122L;
	
	
	private JComboBox      fTristateComboBox;

	

	public AlertMiscPanel(IGenericServices genericServices, Component parentComponent, Figure originalFigure) {
		super(genericServices, parentComponent, originalFigure);
		
		
		buildGUI();
		
		// The figure must carry TristateViewerType as a non-null Integer; the unboxing in
		// setCurrentTristateType fails otherwise.
		setCurrentTristateType((Integer)originalFigure.getAttribute("TristateViewerType"));
	}
	
	private void buildGUI() {
		setLayout(new BorderLayout());
		
		String[]    choices;

		choices = new String[2];
		
		choices[0] = getStringLocalizer().IStringLocalizer_getLocalizedString("SingleLightWidgetNameKey");
		choices[1] = getStringLocalizer().IStringLocalizer_getLocalizedString("MultipleLightWidgetNameKey");
			
		fTristateComboBox = new JComboBox(choices);
		
		JPanel tristatePanel = new JPanel();
		// A one-row grid with any number of columns puts the label and combo box side by side.
		// Placing them WEST inside a NORTH container keeps them at their preferred size in the
		// top-left corner.
		tristatePanel.setLayout(new GridLayout(1, 0));
		tristatePanel.add(new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogTrafficLightType")));
		tristatePanel.add(fTristateComboBox);
		
		JPanel container = new JPanel();
		container.setLayout(new BorderLayout());
		
		container.add(tristatePanel, BorderLayout.WEST);
		
		add(container, BorderLayout.NORTH);
	}
	
	/**
	 * Every value other than 341 selects the multiple-light choice, so an unknown type shows as
	 * multiple.
	 */
	private void setCurrentTristateType(Integer type) {
		// 341 is the single light type
		if(type.intValue() == 341) {
			fTristateComboBox.setSelectedItem(getStringLocalizer().IStringLocalizer_getLocalizedString("SingleLightWidgetNameKey"));
		} else {
			fTristateComboBox .setSelectedItem(getStringLocalizer().IStringLocalizer_getLocalizedString("MultipleLightWidgetNameKey"));
		}
	}
		
	/**
	 * The selection is compared to the freshly localized single-light name. Any other selection
	 * yields 340, so a figure read as 999 is written back as 340.
	 */
	private Integer getCurrentTristateType() {
		Object selection = fTristateComboBox.getSelectedItem();
		
		// 341 is the single light type, 340 the multiple light type
		if(selection.equals(getStringLocalizer().IStringLocalizer_getLocalizedString("SingleLightWidgetNameKey"))) {
			return new Integer(341);
		} else {
			return new Integer(340);		
		}
	}
	
	
	/**
	 * No constraints apply, so validation never throws.
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
	}
	
	public String getLocalizedTitle() {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogTrafficLightTabName");
	}
	
	public KeyValuePair[] getProperties() {
		KeyValuePair type = new KeyValuePair("TristateViewerType", getCurrentTristateType());
		
		return new KeyValuePair[] {type};
	}
	
	/**
	 * Only TristateViewerType is editable. A null key throws, because equals is called on it.
	 */
	public boolean canEditProperty(String property) {
		return (property.equals("TristateViewerType"));
	}

}
