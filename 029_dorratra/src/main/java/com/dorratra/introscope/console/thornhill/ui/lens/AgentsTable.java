/*
 * Shows a filterable, sortable table of agents for the user to select from, with a filter field
 * above it and a red error area below it. Rows come from a historical model when a non-live range
 * is given; otherwise they come from a live model fed by agent manager broadcasts. Data flows from
 * the model through a TableSearcher, which filters it, and a TableSorter_v2, which sorts it, into
 * the JTable. getAgentAtRow maps a view row back along that chain. Rows matching a previous lens
 * are preselected, and setSelectionFromTable turns the current selection into a new AgentLens.
 * teardown must be called to release the model's listener.
 */
package com.dorratra.introscope.console.thornhill.ui.lens;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEvent;
import com.dorratra.introscope.console.thornhill.ui.ThornhillAgentTableModel;
import com.dorratra.introscope.console.thornhill.ui.agent.HistoricalAgentsTableModel;
import com.dorratra.introscope.console.thornhill.ui.agent.IAgentTableModel;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.HistoricalAgentName;
import com.dorratra.introscope.spec.server.beans.agentservice.HistoricalAgentsException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.org.apache.lucene.swing.models.TableSearcher;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.lucene.queryParser.ParseException;

public class AgentsTable extends JPanel
{
	private static final long serialVersionUID = 6515099215128884947L;
	/**
	 * Either a HistoricalAgentsTableModel or the live AgentTableModel, chosen in the constructor
	 * by the query range.
	 */
	private IAgentTableModel fAgentTableModel;
	private TableSearcher fTableSearcher;
	
	private JTable fAgentTable;
	/**
	 * volatile so that the write from the listener's rewind-complete callback is visible to the
	 * constructor's check.
	 */
	private volatile boolean fAgentsRewound = false;
	private TableSorter_v2 fSortTableModel;
	private AllManagersHandle fAllManagers;
	private IGenericServices fGenericServices;
	private JScrollPane fAgentsScrollPane;
	private final JTextField filterText;
	private JLabel filterLabel;

	//Constants for the default height and width
	private final static int kPreferredWidth = 300;
	private final static int kPreferredHeight = 200;

	public AgentsTable(IGenericServices genericServices, AgentLens fPreviousAgentLens, AllManagersHandle allManagers, HistoricalQueryRange historicalQueryRange)
	{
		fAllManagers = allManagers;
		fGenericServices = genericServices;
		
		// Holds the localized message for an unparsable filter. It is styled like a label: panel
		// background, red text and no focus.
		final JTextArea errorFeedback = new JTextArea();
		errorFeedback.setLineWrap(true);
		errorFeedback.setEditable(false);
		errorFeedback.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		errorFeedback.setBackground(getBackground());
		errorFeedback.setForeground(Color.RED);
		errorFeedback.setFocusable(false);
		
		filterLabel = new JLabel(getLocalizedString("ConsoleLensEnterSearchStringKey")+":");
    	filterText = new JTextField();
    	// On each key release the trimmed text plus '*' is searched, so typing "web" searches
    	// "web*". Blank text passes null to clear the filter. fTableSearcher is assigned later in
    	// the constructor and is read only here when a key is released.
    	filterText.addKeyListener(new KeyAdapter()
		{
	    	@Override
			public void keyReleased(KeyEvent e) 
	    	{
	    		String search = filterText.getText().trim();
	    		try
	    		{
	    			if (search.length() > 0)
	    				fTableSearcher.search (search+'*');
	    			else
	    				fTableSearcher.search (null);
	    			// A successful search clears any earlier error message.
	    			errorFeedback.setText (null);
	    		}
	    		catch (ParseException ex)
	    		{
	    			// A bad query is logged, beeps and is shown in the error area rather than
	    			// being thrown out of the key handler.
	    			genericServices.IGenericServices_getModuleFeedback().error(Messages.getString("AgentsTable.ExpressionParsingError_Log")); //NOI18N
	    			genericServices.IGenericServices_getModuleFeedback().debug(ex);
	    			Toolkit.getDefaultToolkit().beep();
					errorFeedback.setText(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("LuceneTableSearcherParseError"));
	    		}
			}
		});
    	final JPanel entryPanel = new JPanel(new BorderLayout());
	    entryPanel.add(filterLabel, BorderLayout.NORTH);
	    entryPanel.add(filterText, BorderLayout.CENTER);
	    
	    // A null range or a live range falls through to the live model.
	    if (historicalQueryRange != null && ! historicalQueryRange.isLive())
	    {
	    	HistoricalAgentsTableModel model = new HistoricalAgentsTableModel(fAllManagers.getAgentManager(), getStringLocalizer(), true);
	    	try
	    	{
				// If this lookup throws, the exception is only logged at verbose level and the
				// model is used without any agents set.
				HistoricalAgentName[] processList = fAllManagers.getAgentManager().getAvailableHistoricalProcessesOnServer(historicalQueryRange);
				model.setHistoricalAgents(processList);
			}
			catch (IllegalActivityException e)
			{
				getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
			}
			catch (HistoricalAgentsException e)
			{
				getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
			} 
			catch (ESEException e)
			{
				getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
			} 
			
			fAgentTableModel = model;
	    }
	    else
	    {
			// Constructing the live model registers its listener with the agent manager.
			fAgentTableModel = new AgentTableModel (getGenericServices ());
			
			// The rewind is expected to have completed once the listener is registered;
			// the flag is set by the rewind-complete notification from the agent manager.
			Assertion.wilyAssert (fAgentsRewound);
	    }
		
		// The chain runs model to searcher to sorter to table. Sorting applies to filtered rows,
		// and view indices must be mapped back through both layers.
		fTableSearcher = new TableSearcher (fAgentTableModel, getGenericServices ().IGenericServices_getModuleFeedback ());
		// Create a sorter so that clicking on header does sorting
		fSortTableModel = new TableSorter_v2 (fTableSearcher);
		fAgentTable = new TooltipSavyJTable (fSortTableModel);
		// Hooking the header lets clicks on a column sort it, and the table takes its selection
		// model from the sorter.
		fSortTableModel.setTableHeader (fAgentTable.getTableHeader());
		fAgentTable.setSelectionModel(fSortTableModel.getSortedSelectionModel());
		fSortTableModel.sortByColumn(0);	
		// Preselection runs after the initial sort on column 0, so i is a sorted view index.
		// getAgentAtRow turns it back into a model agent before matching it against the previous
		// lens's specifier.
		if (fPreviousAgentLens != null)
		{
			for (int i = 0; i < fSortTableModel.getRowCount (); i++)
			{
				if (fPreviousAgentLens.getAgentSpecifier ().matchesAgentName (getAgentAtRow (i)))
					fAgentTable.addRowSelectionInterval (i, i);
			}
		}
		// Only whole rows can be selected, so each selected row stands for one agent.
		fAgentTable.setCellSelectionEnabled(false);
		fAgentTable.setColumnSelectionAllowed(false);
		fAgentTable.setRowSelectionAllowed(true);
		fAgentsScrollPane = new JScrollPane(fAgentTable,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		fAgentsScrollPane.setBorder(ESEWidget.kDefaultBorder);
		fAgentsScrollPane.setBackground(Color.gray);
		fAgentsScrollPane.getViewport().setBackground (ESEWidget.kDefaultBackgroundColor);
		
		// The grid has three rows: the filter at gridy 0, the table at gridy 1, which alone takes
		// extra height through weighty 1, and the error area at gridy 2.
		final GridBagLayout gbl = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		final JPanel panelContent = this;

		panelContent.setLayout( gbl );
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		gbl.setConstraints(entryPanel, c);
		panelContent.add(entryPanel);
		
		// The default insets are saved so the error row can drop the 4-pixel top gap given to the
		// table.
		final Insets defaultInsets = c.insets;
		c.insets = new Insets (4,0,0,0);
		c.fill = GridBagConstraints.BOTH;
		c.gridy=1;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		c.weighty = 1;
		gbl.setConstraints(fAgentsScrollPane, c);
		panelContent.add(fAgentsScrollPane);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = defaultInsets;
		c.weightx = 1;
		c.weighty = 0.0;
		c.gridy = 2;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		gbl.setConstraints(errorFeedback, c);
		panelContent.add(errorFeedback);
		
		// Applies the 300 by 200 default to the table and the scroll pane.
		setDefaultSize (kPreferredWidth, kPreferredHeight);

	}
	
	/**
	 * Live table model that subscribes to the agent manager when constructed and unsubscribes in
	 * teardown.
	 */
	private class AgentTableModel extends ThornhillAgentTableModel
	{

		private static final long	serialVersionUID	= 1431321044817856606L;
		private AgentListener fAgentListener = new AgentListener ();

		public AgentTableModel(IGenericServices genericServices)
		{
			super(genericServices, false);
			
			fAllManagers.getAgentManager ().addBroadcastListenerWithRewind (fAgentListener, true);
			
		}

		@Override
		public void teardown()
		{
			super.teardown();
			
			fAllManagers.getAgentManager ().removeBroadcastListener (fAgentListener);
			
		}

		private final class AgentListener extends AgentManagerEventAdapter
		{

			@Override
			protected void gizmosAdded(Collection agents)
			{
				// Every element must be a ThornhillAgent, or toArray throws ArrayStoreException.
				addAgents((ThornhillAgent[]) agents.toArray(new ThornhillAgent [0]));
			}

			public void IGizmoManagerEventListener_gizmoDisappeared(
					ThornhillGizmoEvent event)
			{
				// The generic event is narrowed to an agent event so that its agent can be removed
				// from the rows.
				ThornhillAgentEvent typedEvent = castThornhillEventToThornhillAgentEvent(event);
				removeAgent(typedEvent.getThornhillAgent());
			}
			public void IGizmoManagerEventListener_gizmosRewindComplete(
					ThornhillGizmoEvent event)
			{
				fAgentsRewound = true;
			}
		}

	}
	public AgentLens setSelectionFromTable()
	{
		// An empty selection gives a lens with zero agents, whose name and regex then come from
		// the specifier derived from the empty array.
		AgentLens fAgentLens = null;

		final int [] rows = fAgentTable.getSelectedRows ();
		final AgentName [] agents = new AgentName [rows.length];
		// Each selected view row is mapped to its agent in selection order.
		for (int i = 0; i < rows.length; i++)
			agents [i] = getAgentAtRow (rows [i]);
		fAgentLens = new AgentLens (agents);

		return fAgentLens;
	}
	/**
	 * Given a row in the table, return the AgentName of its corresponding Agent.
	 * The row will typically be derived from the JTable.
	 * @param row An integer specifying the row in the table.
	 * @return The AgentName of the agent in the row specified.
	 */
	public AgentName getAgentAtRow(int row)
	{
		// The view row becomes a searcher row through the sort index, and the searcher row becomes
		// an underlying model row. For example, view row 0 after sorting may be model row 5.
		final int searcherRow = fSortTableModel.getSortIndex(row);
		int modelRow = fTableSearcher.getModelRow(searcherRow);
		return fAgentTableModel.getAgentName(modelRow);
	}

	private IGenericServices getGenericServices()
	{
		return fGenericServices;
	}
	
	protected IStringLocalizer getStringLocalizer()
	{
		return getGenericServices().IGenericServices_getStringLocalizer();
	}

	private String getLocalizedString(String key)
	{
		return getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}
	
	public JTable getAgentTable()
	{
		return fAgentTable;
	}
	public TableSorter_v2 getSortTableModel()
	{
		return fSortTableModel;
	}

	public JScrollPane getAgentsScrollPane()
	{
		return fAgentsScrollPane;
	}
	
	//To set the current size of the table
	public void setPreferredSize (int width, int height)
	{
		// Applies one dimension to the table's minimum size, the scroll pane, the table's viewport
		// size and this panel.
		fAgentTable.setMinimumSize (new Dimension(width,height));
		fAgentsScrollPane.setPreferredSize (new Dimension(width,height));
		fAgentTable.setPreferredScrollableViewportSize (new Dimension(width,height));
		setPreferredSize (new Dimension(width,height));
	}
	
	public void setDefaultSize(int width, int height)
	{
		// Same sizing as setPreferredSize, except that the panel's preferred size is pinned to its
		// currently computed value instead of the given dimension.
		fAgentTable.setMinimumSize (new Dimension(width,height));
		fAgentsScrollPane.setPreferredSize (new Dimension(width,height));
		fAgentTable.setPreferredScrollableViewportSize (new Dimension(width,height));
		setPreferredSize(getPreferredSize());
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabling clears the selection, so setSelectionFromTable then yields a lens with no
		// agents.
		if (!enabled)
			getAgentTable().clearSelection();
		getAgentTable().setEnabled(enabled);
		fAgentsScrollPane.setEnabled(enabled);
		filterText.setEnabled(enabled);
		filterLabel.setEnabled(enabled);
	}
	public void teardown ()
	{
		// Releases the model; for the live model this removes its broadcast listener from the
		// agent manager.
		fAgentTableModel.teardown ();
	}
}
