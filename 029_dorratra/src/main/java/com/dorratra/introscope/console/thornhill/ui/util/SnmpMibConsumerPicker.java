/*
 * Lets the user tick any combination of four check boxes and reports the choice as a bit flag,
 * with one bit per box in display order. Validation requires at least one selection. Since the
 * first box starts checked, a freshly built picker already passes validation and yields flag 1.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Panel of check boxes for picking the SNMP MIB consumer types.
 */
public class SnmpMibConsumerPicker
	extends JPanel 
	implements IValidatable
{
	private static final long serialVersionUID = -965250371443445161L;

	// for pulling strings when needed...
	private IStringLocalizer fStringLocalizer;

	private JPanel fMibTypesPanel;

	private JCheckBox fOpenViewCheckBox;

	private JCheckBox fBMCCheckBox;

	private JCheckBox fLoadRunnerCheckBox;

	private JCheckBox fOtherCheckBox;
	
	public SnmpMibConsumerPicker(IStringLocalizer stringLocalizer)
	{
		fStringLocalizer = stringLocalizer;
		initUI();
	}

	/**
	 * Bits are 0x1, 0x2, 0x4 and 0x8 for the first through fourth boxes. Example: first and third
	 * checked gives 0x1 | 0x4 = 5; none checked gives 0, which validation rejects.
	 */
	public Integer getMibTypesFlag()
	{
		return new Integer ((fOpenViewCheckBox.isSelected() ? 0x1 : 0x0) | 
							(fBMCCheckBox.isSelected() ? 0x2 : 0x0) | 
							(fLoadRunnerCheckBox.isSelected() ? 0x4 : 0x0) |
							(fOtherCheckBox.isSelected() ? 0x8 : 0x0));
	}
	
	private IStringLocalizer getStringLocalizer()
	{
		return fStringLocalizer;
	}

	private void initUI()
	{
		setLayout(new SimpleVerticalLayout());

		String HPOpenViewLabelTitle = getStringLocalizer().IStringLocalizer_getLocalizedString(
				"HPOpenViewLabel");
		String BMCPatrolLabelTitle = getStringLocalizer().IStringLocalizer_getLocalizedString(
				"BMCPatrolLabel");
		String MercuryLoadRunnerLabelTitle = getStringLocalizer().IStringLocalizer_getLocalizedString(
				"MercuryLoadRunnerLabel");
		String OtherLabelTitle = getStringLocalizer().IStringLocalizer_getLocalizedString(
				"OtherLabel");

		// Only the first box starts selected.
		fOpenViewCheckBox = new JCheckBox(HPOpenViewLabelTitle, true);
		fBMCCheckBox = new JCheckBox(BMCPatrolLabelTitle, false);
		fLoadRunnerCheckBox = new JCheckBox(MercuryLoadRunnerLabelTitle, false);
		fOtherCheckBox = new JCheckBox(OtherLabelTitle, false);

		Border border = BorderFactory.createLineBorder(Color.black);
		
		fOpenViewCheckBox.setBorder(border);
		fBMCCheckBox.setBorder(border);		
		fLoadRunnerCheckBox.setBorder(border);
		fOtherCheckBox.setBorder(border);
		
		fOpenViewCheckBox.setBorderPainted(false);
		fBMCCheckBox.setBorderPainted(false);		
		fLoadRunnerCheckBox.setBorderPainted(false);
		fOtherCheckBox.setBorderPainted(false);
				
		// The boxes are stacked vertically in their own panel, which is the only child added to
		// this picker's vertical layout.
		fMibTypesPanel = new JPanel();
		fMibTypesPanel.setLayout(new BoxLayout(fMibTypesPanel, BoxLayout.Y_AXIS));
		fMibTypesPanel.add(fOpenViewCheckBox);
		fMibTypesPanel.add(fBMCCheckBox);
		fMibTypesPanel.add(fLoadRunnerCheckBox);
		fMibTypesPanel.add(fOtherCheckBox);
		
		add(fMibTypesPanel);
	}

	/**
	 * Must have at least one box checked.
	 */
	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}

	/**
	 * validationConstraints is ignored; the check fails only when all four boxes are clear,
	 * throwing with a localized message key and the flag false.
	 */
	public void IValidatable_validate(int validationConstraints)
			throws ValidationException
	{
		if (!fOpenViewCheckBox.isSelected() && !fLoadRunnerCheckBox.isSelected() && !fBMCCheckBox.isSelected() && !fOtherCheckBox.isSelected())
		{
			throw new ValidationException(new SimpleLocalizableMessage(
					"Validation_Requires_Selection_Condition"), false);
		}

	}

}
