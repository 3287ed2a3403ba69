/*
 * Read-only table model listing agents the user may mount, with one row per agent holding domain,
 * host, process, ID and earliest and latest timestamps. setHistoricalAgents rebuilds every row
 * from a server list, optionally preceded by live agents. It skips duplicates and agents the
 * AgentManager already knows, and returns how many rows it kept. Rows are installed directly on
 * the event thread or asynchronously from other threads, and the accepted AgentNames are kept in
 * row-insertion order for getAgentName. getColumnClass decides which renderer the table applies to
 * each column.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.HistoricalAgentName;
import com.dorratra.ui.swing.SynchronizedTableModel;
import com.dorratra.util.text.IStringLocalizer;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

/** 
 * Table model for storing historical agent names, typically to be picked from by the user while mounting a historical agent
 */
public class HistoricalAgentsTableModel extends SynchronizedTableModel implements IAgentTableModel {

	private static final long serialVersionUID = -2889403237951256282L;
	// columns of data in the table (in this order)
    public final static int kDomainColumnIndex = 0;
    public final static int kHostColumnIndex = 1;
    public final static int kProcessColumnIndex = 2;
    public final static int kIDColumnIndex = 3;
    /**
     * Both timestamp columns hold Date values, or null for live-agent rows.
     */
    public final static int kStartTimestampColumnIndex = 4;
    public final static int kEndTimestampColumnIndex = 5;
    
    private AgentManager fAgentManager;
    /**
     * Every constructor overwrites this value; the two-argument constructor passes false.
     */
    private boolean fIncludeLiveAgents = true;
    /**
     * Stays null until the first setHistoricalAgents call.
     */
    private AgentName[] fAgentNames;

	public HistoricalAgentsTableModel( AgentManager agentManager, IStringLocalizer stringLocalizer)
    {
		this( agentManager, stringLocalizer, false);
    }

    public HistoricalAgentsTableModel(AgentManager agentManager, IStringLocalizer stringLocalizer, boolean includeLiveAgents)
    {
        // Header names come from kColumnNamesKeys, whose order must match the column index
        // constants above; the model starts with zero rows.
        super( stringLocalizer.IStringLocalizer_getLocalizedStrings( HistoricalAgentChooserDialog.kColumnNamesKeys) , 0 );
        fAgentManager = agentManager;
        fIncludeLiveAgents = includeLiveAgents;
    }
    
    public int setHistoricalAgents( HistoricalAgentName[] historicalAgents )
    {
        // Rows are collected in a fresh vector and swapped in at once, so the table never shows a
        // half-built list.
        Vector newData = new Vector();

        // LinkedHashSet rejects duplicate names and keeps them in the same order as the rows were
        // added.
        Set agentList = new LinkedHashSet();
        
        if ( fIncludeLiveAgents )
        {
            ThornhillAgent[] agents = fAgentManager.getAllThornhillAgents();
        	for ( int i = 0; i < agents.length; i++ )
        	{ 
           		Vector rowData = new Vector();
        		rowData.add( agents[i].getThornhillDomain() );
        		AgentName agentName = agents[i].getCurrentESEAgentIntrinsics().getAgentName();
            	rowData.add( agentName.getHost() ); 
                rowData.add( agentName.getProcess() ); 
                rowData.add( agentName.getAgentName() ); 
                rowData.add( null ); // TODO: add in start time - from agent intrinsics
                rowData.add( null );
                agentList.add(agentName);
           		newData.add( rowData );  
        	}
        }
        for ( int i = 0; i < historicalAgents.length; i++ )
        {
            HistoricalAgentName anESEHistoricalProcess = historicalAgents[i];
            AgentName anAgentName = anESEHistoricalProcess.getAgentName();
            ThornhillDomain domain = null;
            // Entries without an AgentName are dropped and get no row.
            if (anAgentName != null)
            {
            	domain = fAgentManager.getDomainManager().lookupDomain(anAgentName.getDomain());
            	
            	
            	// For example, given names A, B and A again, where B is mounted: A is added, B is
            	// skipped by lookupAgent, and the second A is skipped by the set, so 1 is
            	// returned.
            	if ( ! agentList.contains(anAgentName) && fAgentManager.lookupAgent(anAgentName) == null ) // don't bother with currently mounted agents
            	{
            		Vector rowData = new Vector();
                    // An unknown domain is logged, but the row is still added with a null domain;
                    // getChosenProcess rejects such a row if it is chosen.
                    if ( domain == null ) {
                    	fAgentManager.getModuleFeedback().error( MessageFormat.format(Messages.getString("HistoricalAgents.UnknownDomain"), anAgentName.getDomain(), anAgentName) ); //$NON-NLS-1$
                    }
                    rowData.add( domain );
                    rowData.add( anAgentName.getHost() ); 
                    rowData.add( anAgentName.getProcess() ); 
                    rowData.add( anAgentName.getAgentName() );
                    // The earliest and latest long timestamps are wrapped as Date values so the
                    // table's Date renderer formats them.
                    rowData.add( new Date(anESEHistoricalProcess.getEarliestTimeStamp()) );
                    rowData.add( new Date(anESEHistoricalProcess.getLatestTimeStamp()));
                    agentList.add(anAgentName);
                    newData.add( rowData );        
            	}

            }
        }
        
        // The fetcher thread calls this method, so the non-event-thread path hands the data over
        // asynchronously instead of replacing it directly.
        if ( SwingUtilities.isEventDispatchThread() )
        {
        	setDataVector( newData);
        }
        else 
        {
        	setDataVectorAsync( newData);
        }
       
        // Each row add is paired with an agentList.add, so array index i names model row i.
        fAgentNames = (AgentName[]) agentList.toArray(new AgentName[0]);
        
        // Counts rows, not input names; the dialog treats 0 as nothing available to mount.
        return newData.size();
    }

     public AgentName getAgentName(int rowIndex)
    {
    	// Requires a prior setHistoricalAgents call, and rowIndex must be a model index, not a
    	// sorted view index.
    	AgentName agentName = fAgentNames[rowIndex];
 
    	return agentName;

    }

    /**
     * The dialog registers renderers by these classes: ThornhillDomain for column 0 and Date for
     * columns 4 and 5.
     */
    public Class getColumnClass(int column)
    {
        switch ( column )
        {
            case kDomainColumnIndex:
                return ThornhillDomain.class;	
	            case kHostColumnIndex:
	                return String.class;
	            case kProcessColumnIndex:
	                return String.class;
	        case kIDColumnIndex:
	            return String.class;
            case kStartTimestampColumnIndex:
                return Date.class;
            case kEndTimestampColumnIndex:
                return Date.class;
        default:
            return String.class;
        }
    }

    public boolean isCellEditable( int row, int column )
    {
        // Every cell is read-only, so the table is used only for selection.
        return false;
    }

	/**
	 * 
	 * @see com.dorratra.introscope.console.thornhill.ui.agent.IAgentTableModel#teardown()
	 */
	public void teardown() {
		// TODO clear any data and/or listeners	
	}
	
 
}
