/*
 * Modal dialog that shows, in a sortable read-only table, the agents matched by the trace
 * controller's agent specifier. The specifier is looked up once through the AgentManager when the
 * window is built, so the list does not refresh later. A single OK button closes the dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillAgentTableModel;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.AGenericModalDialog;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Package-private helper that is only built with a controller and agent manager supplied by its
 * caller.
 */
class SelectedAgentWindow extends AGenericModalDialog implements KCoreCommonStringsKeys, KThornhillConsoleStringsKeys
{
	private TransactionTraceController 	fController;
	private AgentManager					fAgentManager; 

	public SelectedAgentWindow( IGenericServices genericServices, Component parentComponent, TransactionTraceController controller, AgentManager agentManager )
	{
		super( genericServices, parentComponent );
		fController = controller;
		fAgentManager = agentManager;
	
		setTitle( getLocalizedString( "ITTShowAgentsWindowTitle" ) ); //$NON-NLS-1$
	
		// Runs after the fields are set, because building the table reads the controller and the
		// agent manager.
		buildUI();
	}

	private void buildUI()
	{
		JPanel content = new JPanel();
		setContentPane( content );
		content.setLayout( new BorderLayout() );
		content.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        ThornhillAgentTableModel tableModel = new ThornhillAgentTableModel(getGenericServices());
		IAgentNameSpecifierIgnoringDomain agentSpec = fController.getAgents();
		// Resolves the specifier to concrete agents once; the table is a snapshot taken at that
		// moment.
		ThornhillAgent[] agents = fAgentManager.lookupAgent( agentSpec );
		tableModel.addAgents( agents );
		TableSorter_v2 sorter = new TableSorter_v2(tableModel);
		// Rows start sorted by the first column; setting the header afterwards lets the user
		// re-sort by clicking columns.
		sorter.sortByColumn( 0 );        
		TooltipSavyJTable table = new TooltipSavyJTable(sorter);
		sorter.setTableHeader(table.getTableHeader());
		// Uses the sorter's selection model so that selections follow rows through re-sorting.
		table.setSelectionModel(sorter.getSortedSelectionModel());
		JScrollPane tableScroller = new JScrollPane( table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		tableScroller.setBorder( BorderFactory.createLoweredBevelBorder() );
		// A vertical scrollbar is always shown and no horizontal one, so columns are fitted into
		// the preferred 400 by 200 area.
		tableScroller.setPreferredSize( new Dimension( 400, 200 ) );
		content.add( tableScroller, BorderLayout.CENTER );

		JPanel p = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		JButton okButton = new JButton( getLocalizedString( "OK" ) );
		// OK uses the cancel action, so closing the dialog triggers no OK-specific handling.
		okButton.addActionListener( getCancelAction() );
		p.add( okButton );
		content.add(p, BorderLayout.SOUTH);
	}

	private String getLocalizedString(String key)
	{
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString( key );
	}
}
