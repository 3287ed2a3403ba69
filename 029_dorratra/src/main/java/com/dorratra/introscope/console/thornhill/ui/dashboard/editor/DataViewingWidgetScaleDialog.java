/*
 * Shows a modal dialog that holds a single scale panel for a dashboard figure. OK validates that
 * panel, getProduction returns the panel's key/value pairs unchanged as the dialog result, and
 * closing the dialog tears the panel down.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public class DataViewingWidgetScaleDialog 
	extends AValidatableProducingModalDialog 
	implements KFigureAttributeConstants, IValidatable
{
	/**
	 * This is the final dialog size, applied by display after pack.
	 */
	private static final int kStartingWidth = 600;
	private static final int kStartingHeight = 400;
	
	private final Figure fOriginalFigure;
	private ADataViewingWidgetPropertyPanel fScalePanel;
	
	/**
	 * Constructs a dialog for setting widget's scale properties
	 * 
	 * @param genericServices
	 * @param parentComponent
	 * @param localizedTitle The title for our dialog
	 * @param originalFigure The original figure that we are editing
	 */
    public DataViewingWidgetScaleDialog(IGenericServices genericServices, Component parentComponent, String localizedTitle, Figure originalFigure, ThornhillUserInterface thornhillUserInterface) {
        super(genericServices, parentComponent, localizedTitle);

        fOriginalFigure = originalFigure;
        // Validation, production and teardown all use fScalePanel, so the panel must be built here
        // before any of them run.
        buildUI();
    }
	
	private void buildUI()
	{
		getContentPane().setLayout(new BorderLayout());
		// The panel is added with no constraint, so BorderLayout places it in the center and the
		// toolbar takes the south edge.
		fScalePanel = new ScalePanel(
			getGenericServices(), 
			getParentComponent(), 
			fOriginalFigure);
		getContentPane().add(fScalePanel);
		JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
		WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);
		JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
		WilyUIUtilities.setActionForButton(
			getValidateAndAcceptAction(
				getStringLocalizer().IStringLocalizer_getLocalizedString("OK"),
				new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix")), acceptButton);
		getRootPane().setDefaultButton(acceptButton);
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolBar.add(acceptButton);
		toolBar.add(cancelButton);
		getContentPane().add(toolBar, BorderLayout.SOUTH);
	}
	
	/**
	 * perform layout and show self to the user
	 */
	public void display()
	{
		pack();
		// The fixed size replaces the size pack computed from the panel's preferred size.
		setSize(new Dimension(kStartingWidth, kStartingHeight));
		show();
	}
	
    public IValidatable getValidatable() {
        return this;
    }

	protected void doStandardClose()
	{
		// Panel teardown runs before the base class closes the dialog.
		tearDownDialog();
		super.doStandardClose();
	}
	
	public void tearDownDialog() 
	{
		fScalePanel.tearDownPropertyPanel();
	}

	/**
	* Check if all the fields of the panel are entered correctly
	*/
    public void IValidatable_validate() throws ValidationException {
        IValidatable_validate(0);
        }

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException 
	{
		// Only the scale panel is checked, and the flags argument is ignored.
		ADataViewingWidgetPropertyPanel cur = fScalePanel;
		if(cur != null) {
			cur.IValidatable_validate();
		}
	}
	
	public Object getProduction() 
	{
		Vector v = new Vector();
        // The panel's pairs are copied in order into a new KeyValuePair array. Unlike the tabbed
        // properties dialog, nothing is merged or dropped.
        KeyValuePair[] pairs = fScalePanel.getProperties();
        for (int p = 0; p < pairs.length; p++)
            v.addElement(pairs[p]);
		return v.toArray(new KeyValuePair[0]);
	}

}
