/*
 * Shows a modal dialog for editing a figure's historical query range, built around a
 * CustomHistoricalQueryRangePanel. The OK button runs the panel as this dialog's validatable
 * through the validate-and-accept action, and getProduction returns the panel's properties. A
 * standard close tears the panel down before the base class closes the dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Dialog for editing the historical query range of a figure
 */
public class HistoricalQueryRangeDialog
	extends AValidatableProducingModalDialog
	implements KFigureAttributeConstants
{


	/**
	 * The figure whose query range is edited by this dialog
	 */

	private final Figure fOriginalFigure;

	/**
	 * Serves as the content, the validatable and the source of the production, so it must be built
	 * in buildUI before any of those are used.
	 */
	private CustomHistoricalQueryRangePanel fHistoricalQueryRangePanel;



	public HistoricalQueryRangeDialog(IGenericServices genericServices, Component parentComponent, String localizedTitle, Figure originalFigure)
	{
		super(genericServices, parentComponent, localizedTitle);
		fOriginalFigure = originalFigure;
		buildUI();
	}


	private void buildUI()
	{
		getContentPane().setLayout(new BorderLayout());
		fHistoricalQueryRangePanel = new CustomHistoricalQueryRangePanel(getGenericServices(), getParentComponent(), fOriginalFigure);
		getContentPane().add(fHistoricalQueryRangePanel, BorderLayout.CENTER);

		// OK / Cancel buttons
		JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
		WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);
		JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
		// Validation errors are shown under the dialog title with a time-range prefix; Enter
		// triggers this button because it is made the default button.
		WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getSurrogateDialog().getTitle(), new SimpleLocalizableMessage("TimeRangeValidationErrorPrefix")), acceptButton);
		getRootPane().setDefaultButton(acceptButton);

		JPanel toolBar = new JPanel();
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
		toolBar.add(acceptButton);
		toolBar.add(cancelButton);
		getContentPane().add(toolBar, BorderLayout.SOUTH);
	}


	public void
	display()
	{
		// pack sizes the dialog to its content before it is fixed at that size and shown.
		pack();
		setResizable(false);
		show();
	}






	public IValidatable getValidatable() {
		return fHistoricalQueryRangePanel;
	}






	/* (non-Javadoc)
	 * @see com.dorratra.ui.swing.AValidatableProducingModalDialog#doStandardClose()
	 */
	protected void doStandardClose() {
		// The panel is torn down first, while the base close still has the dialog available.
		tearDownDialog();
		super.doStandardClose();
	}


	public void tearDownDialog() {
		fHistoricalQueryRangePanel.tearDownPropertyPanel();
	}






	/* (non-Javadoc)
	 * @see com.dorratra.ui.swing.AValidatableProducingModalDialog#getProduction()
	 */
	public Object getProduction() {
		// Returns the panel's property values.
		return fHistoricalQueryRangePanel.getProperties();
	}

}
