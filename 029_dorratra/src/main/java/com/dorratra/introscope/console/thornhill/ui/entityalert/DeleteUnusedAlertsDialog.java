/*
 * Modal dialog that lists alerts from DeleteUnusedAlertsTableDataModel in a sortable two-column
 * table, with a status icon and an alert name, and deletes the rows the user selects. The table
 * starts sorted by alert name, and the Delete button is enabled only while at least one row is
 * selected. Pressing Delete gathers the selected names and asks for confirmation. It then looks up
 * each alert by name in the data model, re-checks that it is still unused, and removes it through
 * the map entity alert manager. Failures for individual alerts are collected into one error
 * message. Both buttons end in cancel(), and dispose() ends the data model's alert subscriptions.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.AlertPersistenceErrors;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableModalDialog;
import com.dorratra.ui.swing.ActionPerformingConfirmationDialog;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DeleteUnusedAlertsDialog extends AValidatableModalDialog implements KThornhillConsoleImagesKeys, KWilyUserInterfaceConstants, ActionListener
{
	private static final long serialVersionUID = -5343346258252738091L;
	private static final String DELETE_BUTTON_COMMAND = "Delete"; 
	private static final String CANCEL_BUTTON_COMMAND = "cancel"; 
	private JButton fDeleteButton;
	private JButton fCancelButton;
	private TooltipSavyJTable fAlertsTable;
	private TableSorter_v2 fTableSorter;
	private JScrollPane fScrollPane;
	private MapEntityAlertManager fMapEntityAlertMgr;
	private UnusedAlertsTableCellRenderer fUnusedAlertsTableCellRenderer = new UnusedAlertsTableCellRenderer();
	private TableCellRenderer fTableHeaderRenderer;
	private IUserInterfaceServices fUserInterfaceServices;
	
	/**
	 * Column positions in the model, in the same order as the model's column names and classes:
	 * status first, then name.
	 */
	public final static int kStatusColumnIndex = 0; 
	public final static int kAlertNameColumnIndex = 1; 

	/**
	 * Builds a document-modal dialog that cannot be resized and takes the map entity alert manager
	 * from the services for later deletions.
	 */
	public DeleteUnusedAlertsDialog(IUserInterfaceServices pUserInterfaceServices, Frame pParent, AgentMetricPrefix pMetricLocation, boolean pSetNotificationMode)
	{
    	super(pUserInterfaceServices.getGenericServices(), pParent, 
    			com.dorratra.introscope.console.thornhill.ui.alert.Messages.getString("MapObjectContextualMenuProvider.DeleteUnusedAlerts.Label"), 
    			Dialog.ModalityType.DOCUMENT_MODAL);
    	setResizable(false);
    	fUserInterfaceServices = pUserInterfaceServices;
    	
    	fMapEntityAlertMgr = pUserInterfaceServices.getAllManagersHandle().getMapEntityAlertManager();
    	initializeUI(pSetNotificationMode);
	}
	
	private void initializeUI(boolean pSetNotificationMode)
	{
		JPanel contentPanel = new JPanel();
		setContentPane(contentPanel);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8,12,8,12));
		contentPanel.setPreferredSize(new Dimension(500, 550));
		
		JLabel label = new JLabel(Messages.getString("DeleteUnusedAlertsDialog.SelectLabel"));
		contentPanel.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		contentPanel.add(label,BorderLayout.NORTH);
		
		// Creating the model loads all alerts and subscribes state listeners, so rows can still be
		// appended after the dialog is shown.
		DeleteUnusedAlertsTableDataModel modelData = new DeleteUnusedAlertsTableDataModel(fUserInterfaceServices);
		fTableSorter = new TableSorter_v2(modelData);
		fTableSorter.sortByColumn(kAlertNameColumnIndex);
		fAlertsTable = new TooltipSavyJTable(fTableSorter);
		fScrollPane = new JScrollPane(fAlertsTable);
		// Uses the sorter's selection model, and allows several separate intervals so many alerts
		// can be deleted at once.
		fAlertsTable.setSelectionModel(fTableSorter.getSortedSelectionModel());
		fAlertsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fAlertsTable.setPreferredScrollableViewportSize(new Dimension(500, 200));
		
		//Col name
		fTableHeaderRenderer = fAlertsTable.getTableHeader().getDefaultRenderer();
		fAlertsTable.getTableHeader().setDefaultRenderer(fTableHeaderRenderer); 

		//Status column
		fAlertsTable.setDefaultRenderer(UnusedAlertStatusType.class, fUnusedAlertsTableCellRenderer);
		
		// Keeps the Delete button enabled exactly while the selection is non-empty.
		fAlertsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e) 
			{
				fDeleteButton.setEnabled(!(fAlertsTable.getSelectionModel().isSelectionEmpty()));
			}
			
		});
		
		fAlertsTable.getSelectionModel().clearSelection();
		
		// Attaches the sorter to the header so that clicking a column header re-sorts the table.
		fTableSorter.setTableHeader(fAlertsTable.getTableHeader());
		
		// Column 0 holds only a status icon, so it is capped at 60 pixels.
		TableColumn column = fAlertsTable.getColumnModel().getColumn(0);
		column.setMaxWidth(60);
		column.setPreferredWidth(60);
		
		contentPanel.add(fScrollPane,BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
		String localizedDeleteString = getStringLocalizer().IStringLocalizer_getLocalizedString(DELETE_BUTTON_COMMAND);
		String localizedCancelString = getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel");
		
		fDeleteButton = new JButton(localizedDeleteString);
		FontMetrics metrics = fDeleteButton.getFontMetrics(fDeleteButton.getFont());
		// Both buttons get the same width: the wider label plus 50, so labels 40 and 46 pixels
		// wide give 96.
		int buttonWidth = Math.max(metrics.stringWidth(localizedDeleteString), metrics.stringWidth(localizedCancelString)) + 50;
        
		fDeleteButton.setName("Delete");
		fDeleteButton.setActionCommand(DELETE_BUTTON_COMMAND);
		fDeleteButton.addActionListener(this);
		fDeleteButton.setPreferredSize(new Dimension(buttonWidth, fDeleteButton.getPreferredSize().height));
		// Starts disabled because nothing is selected yet.
		fDeleteButton.setEnabled(false);
		buttonPanel.add(fDeleteButton); 

		fCancelButton = new JButton(localizedCancelString);
		fCancelButton.setName("cancelbtn");
		fCancelButton.setActionCommand(CANCEL_BUTTON_COMMAND);
		fCancelButton.addActionListener(this);
		fCancelButton.setPreferredSize(new Dimension(buttonWidth, fCancelButton.getPreferredSize().height));
		// Cancel, not Delete, is the default button.
		setDefaultButton(fCancelButton);
		buttonPanel.add(fCancelButton);
		
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Ends the data model's listener subscriptions before closing. The model sits behind the
	 * sorter, so it is unwrapped first.
	 */
	public void dispose()
	{
        TableSorter_v2 tableModelData = (TableSorter_v2)fAlertsTable.getModel();
        DeleteUnusedAlertsTableDataModel tableData = (DeleteUnusedAlertsTableDataModel)tableModelData.getTableModel();
        tableData.removeListenerSubscriptions();
        super.dispose();
	}

	public void teardown() {
		// do nothing
	}


	/**
	 * Handles only events from buttons, and dispatches on the action command.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (!(e.getSource() instanceof JButton))
		  return;

		JButton button = (JButton)e.getSource();
		if(button.getActionCommand().equals(DELETE_BUTTON_COMMAND))
		{
			int[] selectedRows = fAlertsTable.getSelectedRows();
			AlertPersistenceErrors fErrors = new AlertPersistenceErrors();
			// Selected names are joined with a newline after each one, so rows "A" and "B" give
			// "A\nB\n" for the confirmation text.
			String alertName = "";
			for (int i = 0; i < selectedRows.length; i++) 
			{
				int row = selectedRows[i];
				alertName+=(String)fAlertsTable.getModel().getValueAt(row, kAlertNameColumnIndex)+"\n";
			}
			// If the user declines, nothing is deleted and the dialog stays open.
			if(confirmDeletion(alertName,selectedRows.length))
			{
				try
				{
					// A wait cursor is shown during the removals, and the finally block restores
					// it even if a removal throws an unchecked exception.
					getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					for (int i = 0; i < selectedRows.length; i++) 
					{
						int row = selectedRows[i];
						alertName = (String)fAlertsTable.getModel().getValueAt(row, kAlertNameColumnIndex);
				        
						TableSorter_v2 tableModelData = (TableSorter_v2)fAlertsTable.getModel();
				        DeleteUnusedAlertsTableDataModel tableData = (DeleteUnusedAlertsTableDataModel)tableModelData.getTableModel();
						ThornhillMapEntityAlert alert = tableData.getAlert(alertName);
						try {
							// Re-checks the alert because a listener may have changed its state
							// since it was listed. An alert that is now active is skipped without
							// any error.
							if(tableData.isAlertCurrentlyUnused(alert.getMapEntityAlertID()))
							{
								fMapEntityAlertMgr.removeAlert(alert);
							}
						} catch (ESEException ee) {
							// Records the failure under the alert name, so the loop goes on with
							// the remaining rows.
							fErrors.addAlertError(alertName, ee.getMessage());
						}
					}
				}
				finally
				{
					getContentPane().setCursor(Cursor.getDefaultCursor());	
				}
				// All failures are reported together in one dialog after every selected row has
				// been tried.
				if (fErrors.getCount() > 0)
				{
					JOptionPane.showMessageDialog(null, 
							Messages.getString("DeleteUnusedAlertsDialog.AlertDeletionError", fErrors.toString()),
							Messages.getString("DeleteUnusedAlertsDialog.AlertDeletionErrorTitle"),
							JOptionPane.ERROR_MESSAGE);
				}
				// The dialog closes after a confirmed delete whether or not some removals failed.
				teardown();
				cancel();
			}	
	    
		}
		else if(button.getActionCommand().equals(CANCEL_BUTTON_COMMAND)){
			teardown();
			cancel();
		}
	}
	
	/**
	 * The single action offered by the confirmation dialog; it only supplies the OK label.
	 */
	private class AcceptAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 1656488996426913378L;
		
		public AcceptAction()
		{
			super(Messages.getString("EntityAlertDialog.ConfirmOk"));
		}
	
		public void doTriggerAction(ActionEvent pEvent)
		{
			//Happens in actionPerformed(ActionEvent)
		}
	
	}
	
	/**
	 * Picks the plural message when more than one row is selected and the singular one for exactly
	 * one. It returns the confirmation dialog's result.
	 */
	private boolean confirmDeletion(String pAlertName, int pSelectedRows)
	{
		
		String messageToUser = "";
		if(pSelectedRows > 1)
		{
			messageToUser = Messages.getString("DeleteUnusedAlertsDialog.ConfirmDelAlertsTitleMultiple", pAlertName);
		}
		else
		{
			messageToUser = Messages.getString("DeleteUnusedAlertsDialog.ConfirmDelAlertsTitleSingle", pAlertName);
		}
		
		IExtendedAction[] actions = new IExtendedAction[1];
		actions[0] = new AcceptAction();
		
		boolean result = ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(getGenericServices(), getContentPane(), messageToUser, pAlertName, actions, 0, true);

		return result;
	}
	
	
	/**
	 * Draws the status cell as a centered icon only. Null values and values of other types show no
	 * icon.
	 */
	private class UnusedAlertsTableCellRenderer extends TooltipSavyTableCellRenderer
	{
		private static final long serialVersionUID = 9066793464417200056L;

		public UnusedAlertsTableCellRenderer()
		{
			super();
			setHorizontalAlignment(CENTER);
		}
	
		protected void setValue(Object pVal) {
			if(pVal == null) {
				setIcon(null);
			} else if(pVal instanceof UnusedAlertStatusType) {
				UnusedAlertStatusType type = (UnusedAlertStatusType) pVal;
				setIcon(type.getIcon());
			} else {
				setIcon(null);
			}
		}
	
	}
	
}
