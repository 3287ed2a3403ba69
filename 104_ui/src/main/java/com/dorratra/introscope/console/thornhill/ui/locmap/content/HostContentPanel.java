/*
 * Shows a host's agents in an upper list and, after a list row is chosen, that agent's frontends
 * in a lower table, stacked in a two-row grid. setContent fills the list from a Host or
 * VirtualHost and then selects the agent named by the controller's item parser. For a virtual host
 * it also keeps the context and starts a hosted-entities query; addVirtualHostInternal and
 * addDatabaseInternal append virtual host and database rows only when their host equals the kept
 * context's host. Disabling the panel clears both models and switches to disabled colors.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.apm.catalyst.common.CatalystNotification;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.Database;
import com.dorratra.apm.catalyst.common.VirtualSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.CatalystNotificationFactory;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.locmap.catalyst.HostedEntitiesCatalystCallback;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

// Shows the contents of a VirtualHost or Host item in a Location map 
public class HostContentPanel extends AContentPanel {	
    private static final long serialVersionUID = -1621213846042000917L;
    
	private final JList fContentList;
	private final TooltipSavyJTable fDetailTable; 
	
	private final JScrollPane fDetailViewport;
	private final JScrollPane fContentViewport;
	
	private final ContentListModel fContentModel;
    private final DetailTableModel fDetailModel;
    private final TableSorter_v2 fDetailSorter;
    
    private CatalystNotification fNotification;

    private VirtualHost fContext = null; // Virtual Host only, otherwise null
    
	public HostContentPanel(LocMapController controller, TypeViewerHelper helper) {
		super(controller, helper);
		
		JPanel body = new JPanel(new GridLayout(2, 1));
 										
 		fContentModel = new ContentListModel(fLog);
 		fContentList = makeContentList(fContentModel);
 		fContentViewport = new JScrollPane(fContentList);
 		body.add(fContentViewport);
 		
 		// Passing true makes the detail table use frontend group titles and frontend group alert
 		// status.
 		fDetailModel = new DetailTableModel(true, fLog, fController);
 		fDetailSorter  = new TableSorter_v2(fDetailModel);
 		fDetailTable = makeDetailTable(fDetailSorter, fDetailModel);
 		fDetailViewport = new JScrollPane(fDetailTable);
 		// The detail table starts hidden and is shown by setDetail once a row is selected.
 		fDetailViewport.setVisible(false);
 		setToEnabledDetailTableColors(fDetailTable);
 		body.add(fDetailViewport);
 		
 		this.add(body, BorderLayout.CENTER);
 		
 		this.addAgentListClickHandler(fContentList, fContentModel);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if (fLog.isDebugEnabled() ) {
			fLog.debug(String.format("setEnabled(%b)", enabled)); //$NON-NLS-1$
 	   	}   	   
 		
		if (enabled) {
			setToEnabledListColors(fContentList);
			setToEnabledDetailTableColors(fDetailTable);
		}
		else {
			// Disabling drops all rows; enabling only restores colors, so the list stays empty
			// until the next setContent.
			fContentModel.clear();
			fDetailModel.clear();
			setToDisabledListColors(fContentList);
			setToDisabledTableColors(fDetailTable);
		}	
	}

	public void setContent(ILocationMapModelEntity context) {
		super.setContent(context);
		
		if (context instanceof VirtualHost) {
			VirtualHost virtualHost = (VirtualHost)context;
			fContext = virtualHost;
			
    		// The notification pairs the main post office with a callback bound to this panel, and
    		// is passed to the executor's query for the entities hosted on the virtual host's
    		// underlying host.
    		fNotification = CatalystNotificationFactory.getCatalystNotification(fHelper.getMainPostOffice(), 
        																		  new HostedEntitiesCatalystCallback(this, fCatalystQueryExecutor, fLog));
    		fCatalystQueryExecutor.gethostedEntites(virtualHost.getHost(), fNotification);

			Agent[] agents = virtualHost.getAgents();
			// Clearing first makes the list show only this host's agents instead of appending to
			// the previous host's.
			fContentModel.clear();
			fContentModel.addContent(ContentRowType.ContentType.AGENT, agents);				

			fDetailViewport.setVisible(false);
		}
		else if (context instanceof Host) {
			Host host = (Host)context;
			fContext = null;

			Agent[] agents = host.getAgents();
			fContentModel.clear();
			fContentModel.addContent(ContentRowType.ContentType.AGENT, agents);				
			
			fDetailViewport.setVisible(false);
		}
		
		// Select (and show) current agent details
		// Do this even it's preselected. detail table is not visible by default
		selectCurrentAgent(fController.getItemParser().getAgentName());
	}
	
	protected void setDetail(ContentRowType row) {
		super.setDetail(row);		
		// Agent rows replace the detail rows with that agent's frontends; database rows hide the
		// table and return early; other row types leave the detail rows as they were but still
		// make the table visible.
		if (row.getType() == ContentRowType.ContentType.AGENT) {
			Agent parent = (Agent)row.getEntity();			
			Frontend[] frontends = parent.getFrontends();
			
			fDetailModel.clear();
			fDetailModel.addDetails(frontends);
			
		} else if (row.getType() == ContentRowType.ContentType.DATABASE) {
			fDetailViewport.setVisible(false);
			return;
		}
		
		if (!fDetailViewport.isVisible()) {
			fDetailViewport.setVisible(true);
		}
	}


	protected void addVirtualHostInternal(ComputerSystem host, VirtualSystem virtualHost) {
		super.addVirtualHostInternal(host, virtualHost);
    
		// Each call adds a single virtual host row, and only for the host that the current virtual
		// host context sits on.
		if (host.equals(fContext.getHost())) {
			ContentVirtualHost cvh = new ContentVirtualHost(virtualHost);
			fContentModel.addContent(ContentRowType.ContentType.VIRTUAL_HOST, new ContentVirtualHost[] { cvh });
		}		
	}
	
	protected void addDatabaseInternal(ComputerSystem host, Database database) {
		super.addDatabaseInternal(host, database);
		
		// The row text comes from getDatabaseLabel, and the row is added only when the database is
		// on the current context's host.
		if (host.equals(fContext.getHost())) {
			 String databaseName = getDatabaseLabel(database);
		     ContentDatabase db = new ContentDatabase(databaseName);
		     fContentModel.addContent(ContentRowType.ContentType.DATABASE, new ContentDatabase[] { db });
		}		
	}

	
	/**
	 * Leaves the selection as it is when the name is null or findIndexOf gives a negative index,
	 * meaning no agent row matches.
	 */
	private void selectCurrentAgent(String currentAgent) {
		
		if (currentAgent != null) {
			int row = fContentModel.findIndexOf(ContentRowType.ContentType.AGENT, currentAgent);
			if (row >= 0) {
				fContentList.setSelectedIndex(row);
			}
		}
	}

	
}
