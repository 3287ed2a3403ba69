/*
 * Shows details for the selected location-map entity in a closable titled panel by switching a
 * card stack between host, physical-host and agent content panels. It listens to the controller's
 * data model. A MODEL event queues displayPrimaryContext on the Swing event thread, which uses the
 * controller's item parser to find the entity for the current context. Selecting a map node
 * through setMapContext disables the previously shown card and shows that node instead, or falls
 * back to the primary context when nothing is selected. Frontends and backends are shown through
 * the agent that owns them. displayItem must set the context before any primary lookup runs,
 * because that lookup switches on it.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails.AlertDetailContentPanel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.AgentContentPanel;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentRowType;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.HostContentPanel;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.PhysicalHostContentPanel;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.PhysicalHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.ui.swing.WilyCloseableTitledPanel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class LocMapContentPanel extends WilyCloseableTitledPanel implements ILocMapPane, ILocMapDataModelListener {
	
	private final TypeViewerHelper fHelper;
	private final LocMapController fController;
	private final LocMapDataModel fDataModel;
	
	/**
	 * Context from the latest displayItem call; it selects which data model lookup
	 * displayPrimaryContext performs.
	 */
	private LocMapContext fContext;

	private final HostContentPanel fHostContentPanel;
	private final AgentContentPanel fAgentContentPanel;
	private final PhysicalHostContentPanel fPhysicalHostContentPanel;
	private final AlertDetailContentPanel fAlertDetailContentPanel;

	private final CardLayout fContentStack;
	/**
	 * Card currently in use, so clearOldDisplayMode knows which panel to disable; NONE after the
	 * primary entity could not be found.
	 */
	private DisplayMode fDisplayMode; 
	private final JPanel fContent;
	private final IModuleFeedbackChannel fLog;
	private final static long serialVersionUID = -4649688394978019161L;

	public LocMapContentPanel(LocMapController controller, TypeViewerHelper helper) {
		super(helper.getGenericServices());
		fDisplayMode = DisplayMode.NONE;
		fController = controller;
		fDataModel = fController.getDataModel();
		fDataModel.addListener(this);
		fHelper = helper;
		fLog = helper.getFeedback();
		ContentRowType.loadImageIcons(helper.getImageBroker());
		setCloseTooltip(Messages.getString("LocMapContentPanel.CloseIconTooltip"));
		fContentStack = new CardLayout();
		fContent = new JPanel(fContentStack); //Use a card layout to hold the different display modes
		fHostContentPanel = new HostContentPanel(fController, fHelper);
		fAgentContentPanel = new AgentContentPanel(fController, fHelper);
		fPhysicalHostContentPanel = new PhysicalHostContentPanel(fController, fHelper);
		fAlertDetailContentPanel = new AlertDetailContentPanel(fHelper);
		// Cards are keyed by DisplayMode names so displayContent can show them with
		// fDisplayMode.toString(); the alert detail panel is registered under the FRONTEND key.
		fContent.add(fHostContentPanel, DisplayMode.HOST.toString());
		fContent.add(fAgentContentPanel, DisplayMode.AGENT.toString());
		fContent.add(fPhysicalHostContentPanel, DisplayMode.PHYSICAL_HOST.toString());
		fContent.add(fAlertDetailContentPanel, DisplayMode.FRONTEND.toString());
		add(fContent, BorderLayout.CENTER);
		fContentStack.show(fContent, DisplayMode.HOST.toString()); // Show the host panel to start.
		
		addComponentListener(new ComponentAdapter() {

			public void componentShown(ComponentEvent e) {
				// The cast requires this panel to sit directly inside a JSplitPane; on every show
				// the divider moves to 80% of the split, e.g. 800 pixels of a 1000-pixel pane.
				JSplitPane parent = (JSplitPane)getParent();
				parent.setDividerLocation(0.80);
			}
			public void componentHidden(ComponentEvent e) {
				// Nothing to do
			}
		});
		
	}

	// Implementation of ILocMapDataModelListener

	@Override
	public void dataModelChanged(LocMapDataModelEvent event) {
		// Debug only: for INFRASTRUCTURE events it logs the host name followed by each alert's MDR
		// element id, e.g. "hostA: id1 id2"; a host with no alerts logs nothing extra.
		if (fHelper.getFeedback().isDebugEnabled()) {
			fHelper.getFeedback().debug(String.format("dataModelChanged: Event Type = %s  Item Name = %s", 
					event.getEventType(), event.getName()));
			if (event.getEventType() == LocMapDataModelEvent.EventType.INFRASTRUCTURE) {
				// Debug logging
				Host host = fDataModel.getHost(event.getName());
				Alert[] alerts = host.getAlerts();
				if (alerts.length > 0) {
					StringBuilder sb = new StringBuilder(host.getName());
					sb.append(":");
					for (Alert alert : alerts) {
						sb.append(' ');
						sb.append(alert.getMdrElementId());
					}
					fHelper.getFeedback().debug(sb.toString());
				}
			}
		}
		// Only MODEL events refresh the content, and the refresh is posted with invokeLater so
		// Swing components change on the event dispatch thread whatever thread fired the event.
		if ( event.getEventType() == LocMapDataModelEvent.EventType.MODEL ) {
			// Update the contents panel
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					displayPrimaryContext();
				}
			});					
		}
	}
	
	/**
	 * Only the agent card is repainted; the host and physical-host cards are left as they are.
	 */
	public void alertStatusChanged() {
		fAgentContentPanel.repaint();
	}

	/**
	 * Finds the entity from the item parser's names: an agent by host and agent name, a frontend
	 * or backend by adding the frontend and backend names, a host by host name alone. A found
	 * entity is displayed; otherwise the current card is disabled and the mode reset to NONE.
	 */
	private void displayPrimaryContext() {
		if (fLog.isDebugEnabled())
			fLog.debug(String.format("displayPrimaryContext(%s)", fController.getItemParser()));
		ILocationMapModelEntity mapObject = null;
        final LocMapItemParser itemParser = fController.getItemParser();
		switch (fContext) {
		case AGENT:
			mapObject = fDataModel.findAgent(itemParser.getHostName(), itemParser.getAgentName());
			break;
		case FRONTEND:
			mapObject = fDataModel.findFrontend(itemParser.getHostName(), itemParser.getAgentName(), itemParser.getFrontendName());
			break;
		case CALLED_BACKEND:
			mapObject = fDataModel.findBackend(itemParser.getHostName(), itemParser.getAgentName(), itemParser.getFrontendName(), itemParser.getBackendName());
			break;
		case HOST:
			mapObject = fDataModel.getHost(itemParser.getHostName());
			break;
		}
		if (mapObject != null) {
			displayContent(mapObject);
		}
		else {
			disablePanel();
			fDisplayMode = DisplayMode.NONE;
		}
	}

	// Implementation of Interface ILocMapPane	
	
	@Override
	public void displayItem(LocMapContext context, IThornhillItem item) {
		if (fLog.isDebugEnabled())
			fLog.debug(String.format("displayItem(%s - %s)", context, item));
		// Stored before the lookup because displayPrimaryContext switches on it; the item argument
		// itself is not read, since the names come from the controller's item parser.
		fContext = context;
		displayPrimaryContext();
	}

	// Implementation of Interface ILocMapPane - continued	
	@Override
	public void setMapContext(TSEObject context) {
		if (fLog.isDebugEnabled())
			fLog.debug(String.format("setMapContext()"));
		// The previous card is disabled first, so a card stays enabled only while it shows the
		// current selection.
		clearOldDisplayMode();
		if (context == null) {	// Nothing selected on either canvas.  Display the primary context
			displayPrimaryContext();
		}
		else {
			// Each selected node's user object must be a location-map entity, or this cast throws
			// ClassCastException.
			ILocationMapModelEntity mapObject = (ILocationMapModelEntity)context.getUserObject();
			displayContent(mapObject);
		}
	}
	
	/**
	 * Display the contents of the pane
	 * @param mapObject data model object to be displayed
	 */
	private void displayContent(ILocationMapModelEntity mapObject) {
		if (fLog.isDebugEnabled())
			fLog.debug(String.format("dispayContent(%s)", mapObject.getName()));
		// Subtypes are tested inside the Host branch, so a physical or virtual host gets its own
		// handling before the plain host case; a virtual host replaces the host title just set
		// with its own.
		if (mapObject instanceof Host) {
			setPanelTitle(Messages.getString("LocMapTypeViewer.HostContentPane.Title"));
			if (mapObject instanceof PhysicalHost) {
				fDisplayMode = DisplayMode.PHYSICAL_HOST;
				fContentStack.show(fContent, fDisplayMode.toString());
				fPhysicalHostContentPanel.setContent(mapObject);
				fPhysicalHostContentPanel.setEnabled(true);
			}
			else if (mapObject instanceof VirtualHost) {
				setPanelTitle(Messages.getString("LocMapContentPanel.VirtualHostContents.Title"));
				fDisplayMode = DisplayMode.HOST;
				fContentStack.show(fContent, fDisplayMode.toString());
				fHostContentPanel.setContent(mapObject);
				fHostContentPanel.setEnabled(true);
			}
			else {
				fDisplayMode = DisplayMode.HOST;
				fContentStack.show(fContent, fDisplayMode.toString());
				fHostContentPanel.setContent(mapObject);
				fHostContentPanel.setEnabled(true);
			}
		}
		else if (mapObject instanceof com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent){
			fDisplayMode = DisplayMode.AGENT;
			fContentStack.show(fContent, fDisplayMode.toString());
			fAgentContentPanel.setContent(mapObject);
			fAgentContentPanel.setEnabled(true);
			setPanelTitle(Messages.getString("LocMapTypeViewer.AgentContentPane.Title"));
		} else if (mapObject instanceof Frontend){
			// A frontend is shown as its owning agent. The agent name comes from parsing the
			// frontend's metric path, or from the item parser when the path cannot be parsed.
			AgentName agentName = getAgentNameFromPath(mapObject.getFullMetricPath());
			if (agentName == null){
				//  See if we can get the agentName from the fController.getItemParser()
				agentName = fController.getItemParser().getAgentNameObject();
			}
			Agent agent = fDataModel.findAgent(agentName.getHost(), agentName.getAgentName());
			fDisplayMode = DisplayMode.AGENT;
			fContentStack.show(fContent, fDisplayMode.toString());
			fAgentContentPanel.setContent(agent);
			fAgentContentPanel.setEnabled(true);
			setPanelTitle(Messages.getString("LocMapTypeViewer.AgentContentPane.Title"));
		} else if (mapObject instanceof Backend){
			// Backends follow the same path as frontends: the owning agent is resolved and shown
			// on the agent card.
			AgentName agentName = getAgentNameFromPath(mapObject.getFullMetricPath());
			if (agentName == null){
				//  See if we can get the agentName from the fController.getItemParser()
				agentName = fController.getItemParser().getAgentNameObject();
			}
			Agent agent = fDataModel.findAgent(agentName.getHost(), agentName.getAgentName());
			fDisplayMode = DisplayMode.AGENT;
			fContentStack.show(fContent, fDisplayMode.toString());
			fAgentContentPanel.setContent(agent);
			fAgentContentPanel.setEnabled(true);
			setPanelTitle(Messages.getString("LocMapTypeViewer.AgentContentPane.Title"));
		}		

	}

	/**
	 * Set the current display mode panel to be disabled.
	 */
	private void clearOldDisplayMode() {
		// FRONTEND and BACKEND disable the agent panel, the card on which those entities are
		// displayed.
		switch (fDisplayMode) {
		case HOST:
			fHostContentPanel.setEnabled(false);
			break;
		case PHYSICAL_HOST:
			fPhysicalHostContentPanel.setEnabled(false);
			break;
		case AGENT:
			fAgentContentPanel.setEnabled(false);
			break;
		case FRONTEND:
		case BACKEND:
			fAgentContentPanel.setEnabled(false);
			break;
		case NONE:
			break;
		}
	}

	/**
	 * Disable the current display mode panel.
	 * Used when the data model no longer has a node referenced by the data model.
	 */
	private void disablePanel() {
		clearOldDisplayMode();
	}

	@Override
	public void tearDown() {
		// Unregistering stops further dataModelChanged callbacks once the pane is torn down.
		fDataModel.removeListener(this);
	}

	/**
	 * Resolve the name of the associated agent based on the metric path.
	 * @param fullMetricPath metric path string
	 * @return AgentName object associated with the metric path; null if one cannot be found
	 */
	private AgentName getAgentNameFromPath(String fullMetricPath){
		try {
			// A parse failure is logged at debug level and turned into null, so displayContent can
			// fall back to the item parser's agent name.
			return MetricPrefix.getMetricPrefix(fullMetricPath).getAgentName();
		} catch (BadlyFormedNameException e) {
			fLog.debug(String.format("Cannot get MetricPrefix for (%s)", fullMetricPath), e);
			return null;
		}
	}

	public void close() {
		// Closing is handed to the controller's toggleContentPane instead of being handled in this
		// panel.
		fController.toggleContentPane();
	}

	/**
	 * Modes double as card keys via toString(); NONE means no card holds a current entity.
	 */
	private enum DisplayMode {
		NONE, HOST, PHYSICAL_HOST, AGENT, FRONTEND, BACKEND
	};
}
