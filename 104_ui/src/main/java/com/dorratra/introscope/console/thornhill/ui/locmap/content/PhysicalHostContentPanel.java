/*
 * Shows the contents of one physical host in two stacked areas: the top list holds the host's
 * agents, virtual hosts and databases, and the bottom area is a card stack that switches between a
 * table of an agent's frontends and a list of a virtual host's agents. setContent fills the top
 * list from the model and starts an asynchronous hosted-entities query whose callback is handed
 * this panel; virtual hosts and databases added afterwards go through addVirtualHostInternal and
 * addDatabaseInternal. setDetail records which entity the bottom area shows in fSecondary and
 * fSecondaryName, and addFrontend uses that record on the Swing event thread to decide whether a
 * new frontend belongs in the visible table.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.apm.catalyst.common.CatalystNotification;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.Database;
import com.dorratra.apm.catalyst.common.VirtualSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.CatalystNotificationFactory;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.locmap.catalyst.HostedEntitiesCatalystCallback;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentRowType.ContentType;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.PhysicalHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.ContentMetricTreeNotification;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryBuilder;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricPathQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PhysicalHostContentPanel extends AContentPanel {

	private static final long serialVersionUID = -4979085216358200362L;

	/**
	 * Card names for the bottom stack: the "Agent" card lists a virtual host's agents, the
	 * "Frontend" card tables an agent's frontends.
	 */
	private static final String kAgentDetail = "Agent";
	private static final String kFrontendDetail = "Frontend";

	private final JList fContentList;
	private final JList fDetailList;
	private final TooltipSavyJTable fDetailTable;

	private final JScrollPane fDetailListViewport;
	private final JScrollPane fDetailTableViewport;
	private final JScrollPane fContentViewport;

	private final ContentListModel fContentModel;
	private final ContentListModel fDetailListModel;
	private final DetailTableModel fDetailTableModel;
	private final TableSorter_v2 fDetailSorter;

	private final CardLayout fDetailStack;
	private final JPanel fDetail;

	/**
	 * Replaced with a new notification each time setContent receives a PhysicalHost.
	 */
	private CatalystNotification fNotification;

	private final MetricDataQueryBuilder fQueryBuilder;
	private final MetricPathQueryExecutor fQueryExecutor;

	private ContentMetricTreeNotification fMetricTreeNotification;

	/**
	 * Kind and name of the entity whose details the bottom area shows; reset to NONE by setContent
	 * and compared by addFrontendInternal before a frontend is added.
	 */
	private AContentPanel.DisplayElementType fSecondary = AContentPanel.DisplayElementType.NONE;
	private String fSecondaryName = null;

	/**
	 * Set by setContent; addVirtualHostInternal and addDatabaseInternal compare incoming hosts
	 * against its host, so they rely on setContent having run with a PhysicalHost first.
	 */
	private PhysicalHost fContext = null;

	public PhysicalHostContentPanel(final LocMapController controller, final TypeViewerHelper helper) {
		super(controller, helper);

		// Two equal rows: the content list on top, the detail card stack below.
		final JPanel body = new JPanel(new GridLayout(2, 1));
		fContentModel = new ContentListModel(fLog);
		fContentList = makeContentList(fContentModel);
		fContentViewport = new JScrollPane(fContentList);
		body.add(fContentViewport);

		fDetailStack = new CardLayout();
		fDetail = new JPanel(fDetailStack);

		fDetailListModel = new ContentListModel(fLog);
		fDetailList = makeDetailList(fDetailListModel);
		fDetailListViewport = new JScrollPane(fDetailList);
		fDetailListViewport.setVisible(false);
		setToEnabledDetailListColors(fDetailList);
		fDetail.add(fDetailListViewport, kAgentDetail);

		fDetailTableModel = new DetailTableModel(true, fLog, fController);
		fDetailSorter = new TableSorter_v2(fDetailTableModel);
		fDetailTable = makeDetailTable(fDetailSorter, fDetailTableModel);
		fDetailTableViewport = new JScrollPane(fDetailTable);
		fDetailListViewport.setVisible(false);
		setToEnabledDetailTableColors(fDetailTable);
		fDetail.add(fDetailTableViewport, kFrontendDetail);

		body.add(fDetail);
		add(body, BorderLayout.CENTER);

		fQueryBuilder = new MetricDataQueryBuilder(fHelper);
		fQueryExecutor = new MetricPathQueryExecutor(fHelper);

		addAgentListClickHandler(fContentList, fContentModel);
		addAgentListClickHandler(fDetailList, fDetailListModel);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (fLog.isDebugEnabled()) fLog.debug(String.format("setEnabled(%b)", enabled));
		if (enabled) {
			setToEnabledListColors(fContentList);
			setToEnabledDetailListColors(fDetailList);
			setToEnabledDetailTableColors(fDetailTable);
		} else {
			// Disabling drops every row from all three models, so nothing from the previous host
			// remains when the panel is enabled again.
			fContentModel.clear();
			fDetailListModel.clear();
			fDetailTableModel.clear();
			setToDisabledListColors(fContentList);
			setToDisabledListColors(fDetailList);
			setToDisabledTableColors(fDetailTable);
		}
	}

	@Override
	public void setContent(final ILocationMapModelEntity context) {
		super.setContent(context);
		// Any other kind of context only reaches the superclass; the lists and fContext keep their
		// previous values.
		if (context instanceof PhysicalHost) {
			final PhysicalHost physicalHost = (PhysicalHost) context;

			fContext = physicalHost;

			// The query is keyed on the host's ComputerSystem, and its results come back through
			// the callback rather than being returned here.
			fNotification = CatalystNotificationFactory.getCatalystNotification(fHelper.getMainPostOffice(),
					new HostedEntitiesCatalystCallback(this, fCatalystQueryExecutor, fLog));
			fCatalystQueryExecutor.gethostedEntites(physicalHost.getHost(), fNotification);

			fContentModel.clear();

			// Add Agents
			Agent[] agents = physicalHost.getAgents();
			// When the model holds no agents for this host, agents are looked up by host name
			// instead.
			if(agents.length == 0) agents = lookUpAgentsForHost(physicalHost.getHostName());
			fContentModel.addContent(ContentType.AGENT, agents);

			// Add VirtualHosts
			final VirtualHost[] virtualHosts = physicalHost.getVirtualHosts();
			fContentModel.addContent(ContentType.VIRTUAL_HOST, virtualHosts);

			// A new host starts with no detail shown, so both detail views are hidden and the
			// table emptied.
			fSecondary = AContentPanel.DisplayElementType.NONE;
			fDetailListViewport.setVisible(false);
			fDetailTableModel.clear();
			fDetailTableViewport.setVisible(false);

			// Preselects the virtual host named by the controller's item parser; e.g. if it names
			// "vh1" and a VIRTUAL_HOST row "vh1" sits at index 3, row 3 is selected.
			selectCurrentVirtualHost(fController.getItemParser().getHostName());
		}
	}

	/**
	 * A null name or a negative index from findIndexOf (no matching row) leaves the current
	 * selection unchanged.
	 */
	private void selectCurrentVirtualHost(String currentVirtualHost) {
		if(currentVirtualHost != null) {
			final int row = fContentModel.findIndexOf(ContentType.VIRTUAL_HOST, currentVirtualHost);
			if (row >= 0) fContentList.setSelectedIndex(row);
		}
	}

	@Override
	protected void addVirtualHostInternal(ComputerSystem host, final VirtualSystem virtualHost) {
		super.addVirtualHostInternal(host, virtualHost);
		// Results for any host other than the current one are ignored; reselecting after each
		// addition lets the current virtual host be selected once its row arrives.
		if(host.equals(fContext.getHost())) {
			final ContentVirtualHost cvh = new AContentPanel.ContentVirtualHost(virtualHost);
			fContentModel.addContent(ContentType.VIRTUAL_HOST, new ContentVirtualHost[] { cvh });
			selectCurrentVirtualHost(fController.getItemParser().getHostName());
		}
	}

	@Override
	protected void addDatabaseInternal(ComputerSystem host, final Database database) {
		super.addDatabaseInternal(host, database);
		// Databases for the current host are appended without changing the selection.
		if(host.equals(fContext.getHost())) {
			final String databaseName = getDatabaseLabel(database);
			ContentDatabase db = new AContentPanel.ContentDatabase(databaseName);
			fContentModel.addContent(ContentType.DATABASE, new ContentDatabase[] { db });
		}
	}

	private void addFrontendInternal(final String agentName, final String frontendName, final String frontendMetricPath, final boolean frontendAged) {
		if (fLog.isDebugEnabled())
			fLog.debug(String.format("addFrontendInternal(%s, %s, %s, %b)", agentName, frontendName,  frontendMetricPath, frontendAged));
		final Frontend f = new Frontend(frontendName, frontendMetricPath, frontendAged);
		// A frontend for an agent that is not the one shown below is built but not stored anywhere
		// here.
		if (fSecondary == AContentPanel.DisplayElementType.AGENT && fSecondaryName.equals(agentName)) {
			fDetailTableModel.addDetails(new Frontend[] { f });
		}
	}

	@Override
	protected void setDetail(final ContentRowType row) {
		super.setDetail(row);
		if (row.getType() == ContentType.AGENT) {
			final Agent parent = (Agent) row.getEntity();
			fSecondary = AContentPanel.DisplayElementType.AGENT;
			fSecondaryName = parent.getName();

			// Only ContentAgent rows start a metric query, using a prefix built from the agent
			// name; results go to a new ContentMetricTreeNotification that holds this panel.
			if(parent instanceof ContentAgent) {
				fMetricTreeNotification = new ContentMetricTreeNotification(this, fLog);
				fQueryExecutor.startQueryExecution(fQueryBuilder.createMetricPrefixSpecifier(parent.getAgentName()), fMetricTreeNotification);
			}

			// The table is rebuilt from the frontends the agent holds now; ones reported later
			// arrive through addFrontend.
			final Frontend[] frontends = parent.getFrontends();
			fDetailTableModel.clear();
			fDetailTableModel.addDetails(frontends);
			fDetailStack.show(fDetail, kFrontendDetail);
			if (!fDetailTableViewport.isVisible()) fDetailTableViewport.setVisible(true);
		} else if (row.getType() == ContentType.DATABASE) {
			// Database rows have no detail card, so both detail views are hidden.
			fSecondary = AContentPanel.DisplayElementType.DATABASE;
			fSecondaryName = row.getEntity().getName();
			fDetailTableViewport.setVisible(false);
			fDetailListViewport.setVisible(false);
		} else if (row.getType() == ContentType.VIRTUAL_HOST) {
			final VirtualHost parent = (VirtualHost) row.getEntity();
			fSecondary = AContentPanel.DisplayElementType.VIRTUAL_HOST;
			fSecondaryName = parent.getName();

			final Agent[] agents = parent.getAgents();
			fDetailListModel.clear();
			fDetailListModel.addContent(ContentType.AGENT, agents);
			fDetailStack.show(fDetail, kAgentDetail);
			if (!fDetailListViewport.isVisible()) fDetailListViewport.setVisible(true);
		}
	}

	/**
	 * Queues the add on the Swing event thread so the table model is only changed there; the
	 * agent-name check runs when the task runs, so the detail shown at that moment decides whether
	 * the frontend appears.
	 */
	public final void addFrontend(final String agentName, final String frontendName, final String frontendMetricPath, final boolean frontendAged) {
		if (fLog.isDebugEnabled()) fLog.debug(String.format("addFrontend: Name = %s", frontendName));
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addFrontendInternal(agentName, frontendName,  frontendMetricPath, frontendAged);
			}
		});
	}
}
