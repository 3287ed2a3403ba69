package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ThornhillAgentTableModel;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.ComponentFigure;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Figure that wraps a panel listing the agents matched by the bundle's agent expressions. A label
 * is always shown; the table appears only when at least one agent matches.
 */
public class BundlePreviewPanel extends ComponentFigure
{
	private IGenericServices fGenericServices;
	private AgentManager fAgentManager;
	
	private final ThornhillBundle fCurrentBundle;	
	private BundleAgentTableModel fAgentTableModel;
    
    /** The width in pixels of the preview list table and panel. */
    private final static int kTableWidth = 300;
    /** The height in pixels of the preview list table and panel. */
    private final static int kTableHeight = 100;
    
	private JLabel fLabelTable;
    private TooltipSavyJTable fAgentTable;
    private JScrollPane fAgentTableScroller;
    
    // Listen for changes to the bundle and rebuild the agent table
    private ConstructEventAdapter fBundleListener;

    private static final Color kLabelForegroundColor = Color.black;
    
	/** 
	 * Constructs a new BundlePreviewPanel showing the agents matched by the given bundle.
	 * 
	 * @param parent the parent container
	 * @param genericServices the generic services
	 * @param agentManager the agent manager
	 * @param bundle current bundle being defined/edited
	 */
    public BundlePreviewPanel(Container parent, 
    							  IGenericServices genericServices,
    							  AgentManager agentManager,
    							  ThornhillBundle bundle)
    {
        super(new JPanel(), parent);
        
        fGenericServices = genericServices;
        fAgentManager = agentManager;

        fCurrentBundle = bundle; 

        initUI();
        
        // Deferred to the event thread so the first table-or-message choice runs after
        // construction has finished.
        SwingUtilities.invokeLater(new Runnable()
        {
           public void run() 
           {
        	   updateVisibility();
           }});

        // A descriptor change can change the bundle's agent expressions, so the whole table is
        // rebuilt. The rebuild is queued on the event thread because Swing models and listeners
        // are touched there.
        fBundleListener = new ConstructEventAdapter<ThornhillConstructEvent>()
        {
           public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillConstructEvent event) 
           {
        	   SwingUtilities.invokeLater(new Runnable(){
        		   public void run()
	   	           {
	   	               fAgentTableModel.reconstructModel();
	   	           }});

           }
        };
        
        // Add broadcast listener hoping to catch mutations based on bundle membership query
        fCurrentBundle.addBroadcastListenerWithRewind(fBundleListener);
	}
    
    /** Inits the message label and the agent table. */
    private void initUI()
    {
        fLabelTable = new JLabel(Messages.getString("BundlePreviewPanel.NoMatchingAgents"));
		
        fAgentTableModel = new BundleAgentTableModel(fGenericServices, fAgentManager);
        // Every model event, including the row deletion fired by reconstructModel, re-evaluates
        // whether the table or only the message is shown.
        fAgentTableModel.addTableModelListener(new TableModelListener(){
			/* (non-Javadoc)
			 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
			 */
			public void tableChanged(TableModelEvent e)
			{
				updateVisibility();
			}});
        
        TableSorter_v2 sortTableModel = new TableSorter_v2(fAgentTableModel);

        fAgentTable = new TooltipSavyJTable();
        fAgentTable.setModel(sortTableModel);
        fAgentTable.setCellSelectionEnabled(false);
        fAgentTable.setColumnSelectionAllowed(false);
        fAgentTable.setRowSelectionAllowed(true);

        // The header exists only once the table is built, so this has to follow the table's
        // creation and setModel.
        sortTableModel.setTableHeader(fAgentTable.getTableHeader());
        fAgentTable.setSelectionModel(sortTableModel.getSortedSelectionModel());
        
        fAgentTableScroller = new JScrollPane(fAgentTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        fAgentTableScroller.setPreferredSize(new Dimension(kTableWidth, kTableHeight));
        fAgentTableScroller.setBorder(ESEWidget.kDefaultBorder);
        fAgentTableScroller.setBackground(Color.blue);
        fAgentTableScroller.getViewport().setBackground(ESEWidget.kDefaultBackgroundColor);

        
        getPanel().setLayout(new BorderLayout(5, 5));
        getPanel().setBackground(ESEWidget.kDefaultBackgroundColor);
        getPanel().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        fLabelTable.setForeground(kLabelForegroundColor);

        getPanel().add(fAgentTableScroller, BorderLayout.CENTER);
        getPanel().add(fLabelTable, BorderLayout.NORTH);

        
        // The label is made focusable so keyboard users can reach the match message, and it gets
        // the focus border.
        fLabelTable.setFocusable(true);
        AccessibilityUtils.setWilyOnFocusBorder(fLabelTable);
    }
    
    /** Returns the panel held by this view. */
    private JPanel getPanel()
    {
        return (JPanel)getComponent();
    }

    /** Make sure we display the appropriate widget; either table or message will always be displayed.*/
    private void updateVisibility()
    {
    	// The label stays visible in both branches and only its text changes. Only the scroller is
    	// hidden, so the panel is never blank.
    	if (fAgentTableModel.getRowCount() == 0){
    		fLabelTable.setText(Messages.getString("BundlePreviewPanel.NoMatchingAgents"));
    		fAgentTableScroller.setVisible(false);
    	}
    	else
    	{
    		fLabelTable.setText(Messages.getString("BundlePreviewPanel.MatchingAgents"));
    		fAgentTableScroller.setVisible(true);
    	}
    }

	/** 
	 * Specialized table model that only shows agents matched by the bundle. 
	 */
	private class BundleAgentTableModel extends ThornhillAgentTableModel
	{
		public BundleAgentTableModel(IGenericServices genericServices, AgentManager agentManager)
		{
			super(genericServices, agentManager);
		}

		
	    /** 
	     * Clears current agent data and resets it from server data. 
	     */
	    public void reconstructModel()
	    {
	    	// Empty current contents
	    	BundlePreviewPanel.this.fAgentManager.removeBroadcastListener(fAgentListener);
	    	
	        // The row count is read before clearing so the deletion event covers the old rows. For
	        // example, 4 rows fire a deletion of rows 0 to 3.
	        int oldNumRows = getRowCount();
	        
	        fAgents.clear();
	        // No event is fired for an empty model, since 0 to -1 would not be a valid row range.
	        if (oldNumRows > 0) { fireTableRowsDeleted(0, oldNumRows - 1); }

	        // The agent listener was removed before the clear and is re-added with rewind. Agents
	        // therefore come back only after the old rows are gone, each through the filtering add
	        // below.
	        BundlePreviewPanel.this.fAgentManager.addBroadcastListenerWithRewind(fAgentListener);
	    }

	    /**
	     * Add agent to this model without firing notification of change, but only if one of the bundle's
	     * agent expressions matches it.
	     *
	     * @param agent
	     */
	    public boolean addAgentWithoutFiringChange(ThornhillAgent agent)
	    {
	    	// The expressions are read on every call, so matching always uses the bundle's current
	    	// descriptor.
	    	IAgentNameSpecifierIgnoringDomain[] agentExpressions = BundlePreviewPanel.this.fCurrentBundle.getCurrentESEBundleDescriptor().getAgentExpressions();
	    	
		    // The first matching expression adds the agent once, even if other expressions also
		    // match. An empty expression array matches nothing and returns false.
		    for (int i=0; i<agentExpressions.length; i++) 
		    {
		    	IAgentNameSpecifierIgnoringDomain agentExpression = agentExpressions[i];
		    	if (agentExpression.matchesAgentName(agent.getAgentName()))
		    	{
		    		return super.addAgentWithoutFiringChange(agent);
		    	}
		    }
		
		    return false;
	    }
	}

	/* (non-Javadoc)
	 * @see com.dorratra.ui.jhotdraw.ComponentFigure#teardownComponentFigure()
	 */
	protected void teardownComponentFigure()
	{
		super.teardownComponentFigure();

        // Removed before the model is torn down so no further descriptor change queues a rebuild.
        fCurrentBundle.removeBroadcastListener(fBundleListener);
        
        fAgentTableModel.teardown();
	}
}
