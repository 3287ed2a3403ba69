/*
 * Modal dialog that lists thread dump files and lets the user pick one. buildUI creates two cards.
 * The normal card holds a one-column grid of file timestamps with OK and Cancel. The empty card
 * holds a message with its own OK. OK stays disabled until the grid has a selection, and
 * getChosenFile returns that selection. When the list is empty, show_Messages schedules a warning
 * and then disposes this dialog.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.threaddump.common.TDFileInfo;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AGenericModalDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnFormatter;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.vpat.Messages;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Label;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TDFileNameChooser extends AGenericModalDialog implements
		KThornhillConsoleStringsKeys, KCoreCommonStringsKeys, KWilyUserInterfaceConstants
{
	/**
	 * CardLayout keys; the same string must be used when a card is added and when it is shown.
	 */
	private static final String NORMAL_CARD = "Normal card"; //$NON-NLS-1$
	private static final String EMPTY_CARD = "Empty card"; //$NON-NLS-1$
	
	/**
	 * Wraps the constructor's array through Arrays.asList, so it has that array's fixed size.
	 */
	private List<TDFileInfo> fTDFilesNames;
	private ExtendedJLabel fStatusMessage;
	private JButton fAcceptButton;
	
	private JPanel fContentPane;
	private CardLayout fLayout;
	protected String fNoFilesAvailableMessageTitle;
	protected String fNoFilesAvailableMessage;
	private Grid<TDFileInfo> fTDGrid;
	
	/**
	 * buildUI runs here, so the dialog is assembled and the empty-list check has run by the time
	 * the constructor returns.
	 */
	public TDFileNameChooser(IGenericServices genericServices,
			Component parentComponent, TDFileInfo[] filenames)
	{

		super(genericServices, parentComponent, Messages.getString("TDFileNameChooser.Dialogtitle")); //$NON-NLS-1$
		fTDFilesNames = Arrays.asList(filenames);
		buildUI();
	}

	private void buildUI()
	{
		IStringLocalizer local = getStringLocalizer();
		fContentPane = new JPanel();
		setContentPane(fContentPane);
		fLayout = new CardLayout();
		fContentPane.setLayout(fLayout);
		fContentPane.setBorder(kStandardEmptyBorder);

		JPanel normalPanel = new JPanel(new BorderLayout());
		
		// file names end in "_<timestamp>"; show the timestamp as a date
		GridColumnFormatter tdFormatter = new GridColumnFormatter()
		{
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
			public Object format(Object value)
			{
				if(value == null) return ""; //$NON-NLS-1$
				String str = (String) value;
				
				// Keeps the text after the last underscore; with no underscore lastIndexOf gives
				// -1, so the whole name is parsed. Example: "td_5000" yields "5000".
				str = str.substring(str.lastIndexOf('_') + 1);
				// Throws NumberFormatException if that suffix is not a whole number, for example
				// "td_final".
				long temp =Long.valueOf(str);
				// DateFormat.format accepts a Number and reads it as milliseconds since the epoch,
				// so 5000 formats as five seconds after it.
				return formatter.format(Long.valueOf(temp));				
			}			
		};
		
		GridColumnSpecification[] colSpecs = new GridColumnSpecification[] {new GridColumnSpecification(
			com.dorratra.introscope.console.thornhill.ui.agent.Messages.getString("TDFileNameChooser.TDTimeStamp"), "getFFilename", false, tdFormatter, //$NON-NLS-1$ //$NON-NLS-2$
			GridColumnSpecification.HorizontalAlignment.CENTER, 100) };
		
		fTDGrid = new Grid<TDFileInfo>("", colSpecs, true); //$NON-NLS-1$
		fTDGrid.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		fTDGrid.setPreferredSize(new Dimension(400,150));
		
		((TableSorter_v2) fTDGrid.getTable().getModel()).sortByColumn(0);
		fTDGrid.addData(fTDFilesNames);
		fTDGrid.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips intermediate events while a selection is still changing and updates once
				// it settles.
				if (e.getValueIsAdjusting())
				{
					return;
				}
				// OK is enabled exactly while the grid has a selection.
				fAcceptButton.setEnabled(fTDGrid.hasSelectedItems());
			}

		});
		
		normalPanel.add(fTDGrid, BorderLayout.CENTER);
		
		// Panel with Waiting Label
		String message = local.IStringLocalizer_getLocalizedString(Messages.getString("TDFileNameChooser.wait"));

		fStatusMessage = new ExtendedJLabel(message);		
		fStatusMessage.setHorizontalAlignment(SwingConstants.CENTER);
		
		JButton cancelButton = new JButton(local
				.IStringLocalizer_getLocalizedString("Cancel")); //$NON-NLS-1$
		cancelButton.addActionListener(getCancelAction());
		fAcceptButton = new JButton(local.IStringLocalizer_getLocalizedString("OK")); //$NON-NLS-1$
		// Disabled at start because the grid begins with nothing selected.
		fAcceptButton.setEnabled(false);
		fAcceptButton.addActionListener(getAcceptAction());
		// Enter triggers OK, which has no effect while the button is disabled.
		getRootPane().setDefaultButton(fAcceptButton);
		JPanel buttonsBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonsBar.add(fAcceptButton);
		buttonsBar.add(cancelButton);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonsBar);
		normalPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		JButton okButton = new JButton(local.IStringLocalizer_getLocalizedString("OK")); //$NON-NLS-1$
		// This OK sits on the empty card and closes the dialog through the cancel action, since
		// there is nothing to accept.
		okButton.addActionListener(getCancelAction());
		
		
		JPanel labelPanel = new JPanel();
		fNoFilesAvailableMessage = com.dorratra.introscope.console.thornhill.ui.agent.Messages.getString("TDFileNameChooser.NoThreadDump"); //$NON-NLS-1$
		labelPanel.add(new Label(fNoFilesAvailableMessage));
		fNoFilesAvailableMessageTitle = com.dorratra.introscope.console.thornhill.ui.agent.Messages.getString("TDFileNameChooser.TDNotAvailable"); //$NON-NLS-1$
		
		JPanel okPanel = new JPanel();
		okPanel.add(okButton);
				
		JPanel emptyPanel = new JPanel();
		emptyPanel.setLayout(new BoxLayout(emptyPanel, BoxLayout.Y_AXIS));
		emptyPanel.add(Box.createGlue());
		emptyPanel.add(labelPanel);
		emptyPanel.add(okPanel);
		emptyPanel.add(Box.createGlue());
		
		
		fContentPane.add(normalPanel, NORMAL_CARD);
		fContentPane.add(emptyPanel, EMPTY_CARD);	
		fLayout.show(fContentPane, NORMAL_CARD);
		
		// Must run last, because it reads the file list, the status label and the card layout set
		// up above.
		show_Messages();

	}
	
	
	public TDFileInfo getChosenFile() throws Exception
	{
		return fTDGrid.getSelectedItem();
	}
	
	protected IGenericServices getGenericServices()
	{
		return super.getGenericServices();
	}

	protected JDialog getSurrogateDialog()
	{
		return super.getSurrogateDialog();
	}
	
	// Shows an error message as no thread dump is available
	private void showNoFilesAvailableMessage()
	{
		// Finds the System Icon for Warnings
		Icon icon = WilyUIUtilities.getStandardWarningIcon();

		// invokeLater delays the warning until construction has finished; the runnable shows the
		// message and then disposes this dialog.
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				WilyJDialog.showMessageDialog(getGenericServices(),
						getSurrogateDialog(), fNoFilesAvailableMessage,
						fNoFilesAvailableMessageTitle,
						0, icon);
				dispose();
			}
		});
	}
	
	
	public void show_Messages()
	{
		{
			// An empty array leads to the warning and disposal; otherwise the selection prompt
			// goes into the status label.
			if (fTDFilesNames.isEmpty())
			{
					showNoFilesAvailableMessage();
				
			}

			else
			{
				String message = com.dorratra.introscope.console.thornhill.ui.agent.Messages.getString("TDFileNameChooser.SelectThreadDump"); //$NON-NLS-1$

				setAndShowText(message);

			} // end of else

		}

	}

	private void setAndShowText(String msg)
	{
		fStatusMessage.setText(msg);
		fLayout.show(fContentPane, NORMAL_CARD);
	}

	
}
