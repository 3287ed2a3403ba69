/*
 * Modal dialog that lets the user pick one historical agent that is not currently mounted. The
 * constructor lays out a card panel holding a sortable table, a status label and Choose/Cancel
 * buttons, then starts a daemon AgentListFetcher. That thread asks the agent manager for
 * historical processes away from the event thread and passes them to setHistoricalAgents. That
 * method fills the HistoricalAgentsTableModel and, through invokeLater, either updates the status
 * text or, when no rows were added, shows a warning and disposes the dialog. Callers then read the
 * selection with getChosenProcess, which maps the sorted view row back to model columns to build
 * an AgentName.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.HistoricalAgentName;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AGenericModalDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.event.ExtendedMouseAdapter;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HistoricalAgentChooserDialog extends AGenericModalDialog implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys, KWilyUserInterfaceConstants {

	/**
	 * These two names register the table panel and the empty panel in the CardLayout in buildUI,
	 * and setAndShowText selects the table panel by NORMAL_CARD.
	 */
	private static final String NORMAL_CARD = Messages.getString("HistoricalAgentChooserDialog.NormalCard"); //$NON-NLS-1$
	private static final String EMPTY_CARD = Messages.getString("HistoricalAgentChooserDialog.EmptyCard"); //$NON-NLS-1$

    private AgentManagerUserInterface fAgentUI;
    
    /**
     * Starts with the please-wait text and is replaced by the select message once rows have
     * loaded.
     */
    private ExtendedJLabel fStatusMessage;
    /**
     * The model keeps rows in load order while the sorter presents them sorted, so view selection
     * indices must go through getSortIndex before reading model cells.
     */
    private HistoricalAgentsTableModel fProcessTableModel;
    private TableSorter_v2 fTableSorter;
    private TooltipSavyJTable fProcessTable; // Shows available processes
    /**
     * Enabled only while a row is selected; the double-click handler and the Enter default button
     * both depend on that state.
     */
    private JButton fAcceptButton;
    private JPanel fContentPane;
    private CardLayout fLayout;
    
    /**
     * Localized once in buildUI so the Runnable in showNoAgentsAvailableMessage only reads ready
     * strings on the event thread.
     */
    private String fNoAgentsAvailableMessage;
    private String fNoAgentsAvailableMessageTitle;
    
	// PROCESS TABLE COLUMN DEFINITIONS
	static final String[] kColumnNamesKeys = new String[] {
		"HistoricalAgentChooserDialogDomainColumnName", //$NON-NLS-1$
		"HistoricalAgentChooserDialogHostColumnName",
		"HistoricalAgentChooserDialogProcessColumnName", //$NON-NLS-1$
		"HistoricalAgentChooserDialogAgentIDColumnName",
		"HistoricalAgentChooserDialogProcessStartTimestampColumnName", //$NON-NLS-1$
		"HistoricalAgentChooserDialogProcessEndTimestampColumnName" }; //$NON-NLS-1$
    

    // constructor
    public HistoricalAgentChooserDialog( IGenericServices genericServices, Component parentComponent, AgentManagerUserInterface agentUI )
    {
        super( genericServices, parentComponent, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Historical_Agent_Choose_Dialog_Title")); //$NON-NLS-1$
        
        fAgentUI = agentUI;
        // buildUI must finish before the fetcher starts, because the fetcher thread writes rows
        // into fProcessTableModel and updates fStatusMessage.
        buildUI();

        // The server query runs on its own thread so the Swing event thread is not blocked while
        // this modal dialog is built and shown.
        AgentListFetcher fetcher = new AgentListFetcher();
        fetcher.start();
    }
	
    AgentManagerUserInterface getAgentManagerUI()
    {  
        return fAgentUI;
    }
    
    private void buildUI()
    {
    	IStringLocalizer local = getStringLocalizer();
        // Build up the top main pane of the dialog contents.
        fContentPane = new JPanel();
        setContentPane(fContentPane);
        fLayout = new CardLayout();
        fContentPane.setLayout(fLayout);
        fContentPane.setBorder(kStandardDialogBorder);

        
        // create the regular "Found agents" panel
        JPanel normalPanel = new JPanel( new BorderLayout());
        
	    // The two-argument constructor excludes live agents, so only historical names that are not
	    // already mounted can appear.
	    fProcessTableModel = new HistoricalAgentsTableModel( getAgentManagerUI().getAgentManager(), local);
	    fTableSorter = new TableSorter_v2( fProcessTableModel );
	    // Initial sort is on column 3, the agent ID column
	    // (HistoricalAgentsTableModel.kIDColumnIndex).
	    fTableSorter.sortByColumn(3); 
	    
	    fProcessTable = new TooltipSavyJTable( fTableSorter );
	    fProcessTable.setSelectionModel( fTableSorter.getSortedSelectionModel() );
	    fProcessTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
	    // The listener uses fAcceptButton, which is assigned further down this method; this works
	    // because selection events only arrive after buildUI returns and rows exist.
	    fProcessTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
	    	
	    	public void valueChanged( ListSelectionEvent e )
	    	{
	    		
	    		fAcceptButton.setEnabled( ! fProcessTable.getSelectionModel().isSelectionEmpty() );
	    		
	    	}
			
		});
	    
		fTableSorter.setTableHeader( fProcessTable.getTableHeader() );

		
    	// Render the Domain model
	
        TooltipSavyTableCellRenderer domainRenderer = new TooltipSavyTableCellRenderer()
		{
			private static final long serialVersionUID = 3231403534795542083L;

			public void setValue(Object value) {
				
				// A null domain comes from rows whose domain the table model could not look up; in
				// that case no text is set for the cell.
				if (value != null) // we may get null here
				{
					Assertion.wilyAssert(value instanceof ThornhillDomain);
					setText(((ThornhillDomain)value).getSimpleName());
				}

			}

		};
		
		// getColumnClass returns ThornhillDomain.class for column 0, so that column is drawn with
		// the domain's simple name.
		fProcessTable.setDefaultRenderer(ThornhillDomain.class, domainRenderer);



		// Presenter for the Date objects
        TooltipSavyTableCellRenderer myDateRenderer = new TooltipSavyTableCellRenderer() {
			private static final long serialVersionUID = 1254001230973579618L;
			// Formats both date and time in the SHORT style of the default locale.
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
            public void setValue(Object value) {
                // Live-agent rows hold null timestamps and show as blank cells.
                setText( value == null ? "" : formatter.format(value)); //$NON-NLS-1$
            }
        };
        
        myDateRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        fProcessTable.setDefaultRenderer( Date.class, myDateRenderer);

        // Set up the cell renderer for Integer columns.
        // We want to right justify the text, so we need a new Renderer.
        TooltipSavyTableCellRenderer myIntegerRenderer = new TooltipSavyTableCellRenderer() {
			private static final long serialVersionUID = -1787132539116034305L;

			public void setValue( Object value) {
            	setText( value.toString());
            }
        };
        myIntegerRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        fProcessTable.setDefaultRenderer( Integer.class, myIntegerRenderer);

        // The four name columns get 80 pixels each and the two timestamp columns get 110, to leave
        // room for both date and time.
        fProcessTable.getColumnModel().getColumn(0).setPreferredWidth( 80);
        fProcessTable.getColumnModel().getColumn(1).setPreferredWidth( 80);
        fProcessTable.getColumnModel().getColumn(2).setPreferredWidth( 80);
        fProcessTable.getColumnModel().getColumn(3).setPreferredWidth( 80);
        fProcessTable.getColumnModel().getColumn(4).setPreferredWidth( 110);
        fProcessTable.getColumnModel().getColumn(5).setPreferredWidth( 110);

	    JScrollPane scrollPane = new ExtendedJScrollPane( fProcessTable); 
	    scrollPane.setPreferredSize( new Dimension( 580, 300));
	    
	        
        normalPanel.add( scrollPane, BorderLayout.CENTER);

        // We display the fetching and selection messages in this status label.
        fStatusMessage = new ExtendedJLabel( local.IStringLocalizer_getLocalizedString("Historical_Agent_Choose_Please_Wait_Message")); //$NON-NLS-1$
        fStatusMessage.setHorizontalAlignment( SwingConstants.CENTER);
        normalPanel.add( fStatusMessage, BorderLayout.NORTH);
        

    

        ///////////////////////////////////////////////////
        //
        // now create the dialog buttons
        //
        JButton cancelButton = new JButton( local.IStringLocalizer_getLocalizedString("Cancel")); //$NON-NLS-1$
        cancelButton.addActionListener( getCancelAction());

        fAcceptButton = new JButton( local.IStringLocalizer_getLocalizedString("Choose")); //$NON-NLS-1$
        // The button starts disabled because nothing is selected yet; the selection listener
        // enables it later.
        fAcceptButton.setEnabled(false);
        fAcceptButton.addActionListener( getAcceptAction());
        // As the default button, Enter triggers Choose, but only while the button is enabled.
        this.getRootPane().setDefaultButton( fAcceptButton);        
        
        JPanel buttonsBar = new JPanel( new FlowLayout( FlowLayout.LEFT));
	    buttonsBar.add( fAcceptButton );
	    buttonsBar.add( cancelButton );
	    JPanel buttonPanel = new JPanel();
	    buttonPanel.add( buttonsBar );
	    normalPanel.add( buttonPanel, BorderLayout.SOUTH );
	    
	    // Create the "all done" panel
	    
        JButton okButton = new JButton(local.IStringLocalizer_getLocalizedString("OK")); //$NON-NLS-1$
        // OK on the empty card closes the dialog through the same cancel action as Cancel.
        okButton.addActionListener( getCancelAction());

        JPanel labelPanel = new JPanel();
        labelPanel.add( new JLabel( local.IStringLocalizer_getLocalizedString("HistoricalAgentChooserNoMoreUnmountedAgents"))); //$NON-NLS-1$
        
        fNoAgentsAvailableMessage = local.IStringLocalizer_getLocalizedString("HistoricalAgentChooserNoMoreUnmountedAgents"); //$NON-NLS-1$
        fNoAgentsAvailableMessageTitle = local.IStringLocalizer_getLocalizedString("HistoricalAgentChooserNoMoreUnmountedAgentsTitle"); //$NON-NLS-1$
        
        JPanel okPanel = new JPanel();
        okPanel.add( okButton);
        
        JPanel emptyPanel = new JPanel();
        emptyPanel.setLayout( new BoxLayout( emptyPanel, BoxLayout.Y_AXIS));
        emptyPanel.add( Box.createGlue());
        emptyPanel.add( labelPanel);
        emptyPanel.add( okPanel);
        emptyPanel.add( Box.createGlue());
        
        
        fContentPane.add( normalPanel, NORMAL_CARD);
        fContentPane.add( emptyPanel, EMPTY_CARD);
        
        // Start out showing the fetching message
        fLayout.show(fContentPane, NORMAL_CARD);
        
        // A double-click acts as Choose only when a row is selected, which is what keeps the
        // button enabled.
        fProcessTable.addMouseListener( new ExtendedMouseAdapter() {
            public void mouseDoubleClicked( MouseEvent evt ) {
                if ( fAcceptButton.isEnabled() ) {
                    fAcceptButton.doClick();
                }
            }
        } );
	    
    }

    // Retrieve the name of the process in the table that the user last selected.
	// Will be null if nothing is selected
    
    public AgentName getChosenProcess() throws Exception
    {
        AgentName agentName = null;
        ListSelectionModel selectionModel = fProcessTable.getSelectionModel();
        
        if ( ! selectionModel.isSelectionEmpty() ) {
            // Single-selection mode means the minimum index is the one selected row.
            int rowIndex = selectionModel.getMinSelectionIndex();
            
            // [note: convert the tableSorter row index to the tableModel row index]
            rowIndex = fTableSorter.getSortIndex( rowIndex);

            ThornhillDomain domain = (ThornhillDomain) fProcessTableModel.getValueAt(rowIndex, 0);
            String host = (String) fProcessTableModel.getValueAt(rowIndex, 1);
            String process = (String) fProcessTableModel.getValueAt(rowIndex, 2);
            // The ID is read through toString rather than a cast, so the name does not depend on
            // the cell's runtime type.
            String id = fProcessTableModel.getValueAt(rowIndex, 3).toString();
            try
            {
    	        // The dialog only shows unmounted agents, and we checked to see if there were any.
    	        // So the domain manager should be able to look up an agent domain
    	        // by a given name, and get a valid entry.
                
    			if(domain == null )
    				throw new ValidationException( new SimpleLocalizableMessage(getStringLocalizer().IStringLocalizer_getLocalizedString(Messages.getString("HistoricalAgentsChooser.MountErrorNullDomain"))), false); //$NON-NLS-1$
    			
    			// Uses the domain's full name, not the simple name the table displays.
    			agentName = AgentName.getAgentName(domain.getName(), host, process, id);
    			
            }
			catch (BadlyFormedNameException e)
			{
				fAgentUI.getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Log_Historical_Agent_Mount_Failed_Message"));  //$NON-NLS-1$
				fAgentUI.getModuleFeedback().verbose(e);
			} 
        }
        
        return agentName;
    }
    
    // exposed for the inner Runnable classes
    protected IGenericServices getGenericServices()
    {
    	return super.getGenericServices();
    }
        
    protected JDialog getSurrogateDialog()
    {
    	return super.getSurrogateDialog();
    }
    
    /**
     * Called from the fetcher thread. invokeLater moves the modal warning and the dispose onto the
     * event thread; the warning blocks until the user answers, and then this dialog is closed.
     */
    private void showNoAgentsAvailableMessage()
    {
        final Icon icon = WilyUIUtilities.getStandardWarningIcon();
        
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                WilyJDialog.showMessageDialog( getGenericServices(), getSurrogateDialog(), fNoAgentsAvailableMessage, fNoAgentsAvailableMessageTitle,  JOptionPane.OK_OPTION, icon);

                // now tear this down
                dispose();
                
            }
        });
    }
    
    public void setHistoricalAgents( HistoricalAgentName[] historicalProcessNames )
    {
        // Two paths lead to the no-agents warning: the server returned nothing, or the model
        // filtered out every name. For example, two names that are both already mounted give an
        // add count of 0.
        if ( historicalProcessNames.length == 0 )
        {
            showNoAgentsAvailableMessage();
        }
        else
        {
            int numProcessesAdded = fProcessTableModel.setHistoricalAgents( historicalProcessNames );

            if ( numProcessesAdded == 0 )
            {
            	showNoAgentsAvailableMessage();
            }
            else
            {
                // The string is localized on the calling thread; only the label update is deferred
                // to the event thread.
                final String message =  getStringLocalizer().IStringLocalizer_getLocalizedString("Historical_Agent_Choose_Please_Select_Message");  //$NON-NLS-1$
                
                SwingUtilities.invokeLater( new Runnable() {
                    public void run()
                    {
                        setAndShowText( message );
                    }
                });
            }
            
        }
    }

    // Set and display a new status message, switching to the normal card
    private void setAndShowText( String msg )
    {
        // Also re-shows the normal card, so the table panel is visible whenever a new status
        // appears.
        fStatusMessage.setText( msg );
        fLayout.show(fContentPane, NORMAL_CARD);
    }
	
    // retrieve agent names from AgentManager.  Must be done on a separate thread.
    private class AgentListFetcher extends Thread
    {

        // constructor
        public AgentListFetcher()
        {
            super(  Messages.getString("HistoricalAgentChooserDialog.AgentListFetcher") ); //$NON-NLS-1$
            // A daemon thread, so a server call still in progress does not keep the JVM alive.
            this.setDaemon( true );
        }
        
        public void run()
        {
            try
            {
                // A blocking server call made on this background thread.
                HistoricalAgentName[] processList = getAgentManagerUI().getAgentManager().getAvailableHistoricalProcessesOnServer();
                setHistoricalAgents( processList );
            }
            catch (Exception e)
            {
                // On failure the error is reported and the status label keeps its waiting text;
                // the dialog stays open until the user cancels.
                getAgentManagerUI().getModuleFeedback().error( e );
            }
        }

    }	
    
}
