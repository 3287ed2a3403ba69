/*
 * Lets the user pick an agent lens from an agents table and returns it as the dialog's production.
 * The double-click handler and the apply button both copy the table selection into fAgentLens and
 * then accept. The clear button sets fAgentLens to null and then accepts. Cancel only cancels. A
 * selection listener enables apply only while at least one row is selected. The validatable
 * rejects acceptance whenever no lens has been captured.
 */
package com.dorratra.introscope.console.thornhill.ui.lens;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SetDataLensDialog extends AValidatableProducingModalDialog {
	
	private JTable fAgentTable;
	/**
	 * Result handed out by getProduction. It is written by the apply step, the double-click
	 * handler and ClearAction, and stays null if none of them ran.
	 */
	private AgentLens fAgentLens;
	/**
	 * Lens in force when the dialog opened; the table receives it, and a null value disables the
	 * clear button.
	 */
	private final AgentLens fPreviousAgentLens;
	private CompoundExtendedAction fApplyLensAction;
	
	private AllManagersHandle fAllManagers;
	private IGenericServices fGenericServices;
	
    AgentsTable agentsPanel;
    private String fButtonText;
    private HistoricalQueryRange fHistoricalQueryRange;
	
	/**
	 * Every argument is stored before initUI runs, because initUI builds the table and buttons
	 * from these fields.
	 */
	public SetDataLensDialog(
			IGenericServices genericServices, 
			Component parentComponent, 
			String localizedTitle,
			String okButtonText,
			AllManagersHandle allManagers, 
			AgentLens previousAgentLens,
			HistoricalQueryRange range) {
		super(genericServices, parentComponent, localizedTitle);
		
		fPreviousAgentLens = previousAgentLens;
		fAllManagers = allManagers;
		fGenericServices = genericServices;
		fButtonText = okButtonText;
		fHistoricalQueryRange = range;
		
		// Must stay after the field assignments; moving it earlier would hand null services, lens
		// and range to AgentsTable.
		initUI();
	}

	/**
	 * Same dialog with the localized "Confirm_OK" string as the apply button text.
	 */
	public SetDataLensDialog(IGenericServices genericServices, Component parentComponent, String localizedTitle, AllManagersHandle allManagers, AgentLens previousAgentLens, HistoricalQueryRange range){
		this(genericServices, parentComponent, localizedTitle, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Confirm_OK"), allManagers, previousAgentLens, range);
	}

	/**
	 * Besides the normal window disposal, also tears down the table panel created in initUI.
	 */
	public void dispose() {
		super.dispose();
		agentsPanel.teardown();
	}
    
	private void initUI() {
		agentsPanel = new AgentsTable(fGenericServices, fPreviousAgentLens, fAllManagers, fHistoricalQueryRange);
		fAgentTable = agentsPanel.getAgentTable();
		
		fAgentTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) { // process a double-click!
					fAgentLens = agentsPanel.setSelectionFromTable(); // get info now, before dialog disposal
					accept(); // double clickable!
				}
			}
		});
		
		// create the main panel, with a border and BorderLayout
		JPanel panelContent = new JPanel(new BorderLayout());
		panelContent.setBorder(new EmptyBorder(5, 5, 5, 5));
		panelContent.add(agentsPanel, BorderLayout.CENTER);
		
		panelContent.validate();
		panelContent.repaint();
		
		//the panel for the actions
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		// The listener keeps the apply action's enabled state in step with the table selection on
		// every change.
		fAgentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Enable the apply action only while rows are selected
				updateTableSelection();
			}
		});

		//action to apply the lens (ok button)
		fApplyLensAction = new CompoundExtendedAction(fButtonText);
		// The first step of the compound action reads the selection into fAgentLens. It must
		// precede the accept action added next, so the lens is set before acceptance and
		// getProduction.
		fApplyLensAction.addExtendedAction(new AOneWayExtendedAction() {
			private static final long serialVersionUID = -163242808126002201L;
			protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
				fAgentLens = agentsPanel.setSelectionFromTable();
			}});
		fApplyLensAction.addExtendedAction(getAcceptAction());

		// Sets the initial enabled state from the rows selected at construction; with none
		// selected, apply starts disabled.
		updateTableSelection();
		
		JButton applyLensButton = new JButton(fApplyLensAction);
		buttonPanel.add(applyLensButton);
		applyLensButton.setMnemonic('a');
		
		
		CompoundExtendedAction clearAction = new CompoundExtendedAction(getLocalizedString("ConsoleLensClearKey"));
		// With no previous lens there is nothing to clear, so the button is disabled and has no
		// steps; otherwise it nulls the lens and then accepts.
		if (fPreviousAgentLens == null) {
			clearAction.setEnabled(false);
		} else {
			clearAction.addExtendedAction(new ClearAction());
			clearAction.addExtendedAction(getAcceptAction());
		}
		JButton clearButton = new JButton(clearAction);
		buttonPanel.add(clearButton);
		clearButton.setMnemonic('c');
		

		//action to cancel
		CompoundExtendedAction cancelAction = new CompoundExtendedAction(getLocalizedString("ConsoleLensCancelKey")); 
		cancelAction.addExtendedAction(getCancelAction());
		buttonPanel.add(new JButton(cancelAction));

	
		// finish the window construction
		panelContent.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(panelContent);

		// Live or null range gives 400x300; a historical range widens to 700 and heightens to 400.
		int height = 300;
		int width = 400;
		if (fHistoricalQueryRange != null && !fHistoricalQueryRange.isLive()) {
			height += 100;
			width += 300;
		}
		panelContent.setPreferredSize(new Dimension(width, height));
		
		// Pressing Enter in the dialog runs the apply action.
		getRootPane().setDefaultButton(applyLensButton);
	}

	protected void cancel() {
		super.cancel();
	}

	protected void accept() {
		super.accept();
	}
		
	/**
	 * Enabled exactly when getSelectedRows returns a non-empty array.
	 */
	private void updateTableSelection() {
		boolean rowsSelected = (fAgentTable.getSelectedRows().length > 0);
		fApplyLensAction.setEnabled(rowsSelected);
	}
	
	/**
	 * Null after cancel, after clear, or when no selection was ever applied.
	 */
	public Object getProduction() {
		return fAgentLens;
	}
	
	private String getLocalizedString(String strToLocalize) {
		return getStringLocalizer().IStringLocalizer_getLocalizedString(strToLocalize);
	}
	
	private class ClearAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = -7202991641579603814L;

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			fAgentLens = null;
		}
	}
	
	/**
	 * The no-argument validate throws ValidationException when fAgentLens is null; the overload
	 * taking constraint flags performs no check.
	 */
	private class Validatable implements IValidatable
	{
		public void IValidatable_validate() throws ValidationException 
		{
			if(fAgentLens == null)
				throw new com.dorratra.util.validate.ValidationException();
		}

		public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		}
	}

	
	/**
	 * A new instance on each call, reading fAgentLens at the moment validation runs.
	 */
	protected IValidatable getValidatable() {
		return new Validatable();
	}
}
