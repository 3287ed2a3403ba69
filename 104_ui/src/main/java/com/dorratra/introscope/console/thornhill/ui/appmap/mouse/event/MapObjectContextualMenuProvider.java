/*
 * Builds the right-click menu for nodes, edges and connectors drawn on an application map, and
 * runs the action chosen from it. Each call to ITSContextualMenuProvider_getContextualMenu wraps
 * the clicked graph object, stores it in fRightclickedMapObject, and adds only the items that the
 * wrapper says apply, with their labels set for that object. The listeners attached once in the
 * constructor read that stored object when an item fires. A menu must therefore be built before
 * any of its actions run, and each action works on whatever object was right-clicked most
 * recently.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.business.IThornhillBusinessItem;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.AWrappedTSMapObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapConnector;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapEdge;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapNode;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityUtils;
import com.dorratra.introscope.console.thornhill.ui.entityalert.EntityAlertDialog;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.console.thornhill.ui.manager.ManagerWindow;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.timcollectionservice.ITimCollectionService;
import com.dorratra.introscope.spec.server.beans.timcollectionservice.TimCollectionServiceBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.util.BrowserControl;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Every menu item below is created once and reused for each menu built; its text and enabled state
 * are reset each time it is shown.
 */
public class MapObjectContextualMenuProvider implements ITSContextualMenuProvider {
	private final JMenuItem showLocMenuItem;
	private final JMenuItem fShowResourcesMenuItem;
	private final JMenuItem viewHealthMenuItem;
	private final JMenuItem displayMapMenuItem;
	private final JMenuItem showAllDepMenuItem;
	private final JMenuItem showAlertDetailsMenuItem;
	private final JMenuItem editAlertMenuItem;

	private final JMenuItem browseCEMetricsMenuItem;
	private final JMenuItem viewMetricsMenuItem;
	private final JMenuItem findCEMIndicentsMenuItem;

	private final JMenuItem showDbAlertsMenuItem;

	/**
	 * The map viewer this provider serves. It supplies UI services, the helper for feedback and
	 * hyperlinks, the selection, and the table and alert-detail toggles.
	 */
	private AAppMapTypeViewer fMap;
	/**
	 * The object most recently right-clicked. It is replaced at the start of each menu build, and
	 * every listener reads it, so it is null until the first menu is requested.
	 */
	private AWrappedTSMapObject fRightclickedMapObject;

	/**
	 * Holds the last alert dialog opened from the Edit Alert item; each use replaces it with a new
	 * dialog.
	 */
	private EntityAlertDialog fSummaryAlertDlg;
	/**
	 * Stays empty if the console service cannot be reached in the constructor. It is used both in
	 * the incidents URL and as the fallback host in getTCSHostName.
	 */
	private String fEMHost;
	private String fWebServerPort;

	private String kEnterpriseManagerWebPortPropertyKey = "introscope.enterprisemanager.webserver.port";

	/**
	 * Creates the reusable items and wires their listeners. It also reads, once, the web server
	 * port and the enterprise manager host that the incidents URL needs.
	 */
	public MapObjectContextualMenuProvider(AAppMapTypeViewer map) {
		fMap = map;
		showLocMenuItem = new JMenuItem();
		fShowResourcesMenuItem = new JMenuItem();
		viewHealthMenuItem = new JMenuItem();
		displayMapMenuItem = new JMenuItem();
		showAllDepMenuItem = new JMenuItem();
		showAlertDetailsMenuItem = new JMenuItem();
		editAlertMenuItem = new JMenuItem();
		showDbAlertsMenuItem = new JMenuItem();

		browseCEMetricsMenuItem = new JMenuItem();
		viewMetricsMenuItem = new JMenuItem();
		findCEMIndicentsMenuItem = new JMenuItem();
		fEMHost = "";

		// "8081" is the value returned when the server property is not available.
		fWebServerPort = fMap.getUserInterfaceServices().getAllManagersHandle().getPreferencesManager()
				.getServerPropertySafe(kEnterpriseManagerWebPortPropertyKey, "8081");

		// A ConnectionException here is only logged at verbose level, so construction still
		// succeeds and fEMHost keeps its empty value.
		try {
			IConsoleService consoleManager = MessageServiceFactory.getServiceSafe(fMap.getHelper()
					.getMainPostOffice(), IConsoleService.class);

			fEMHost = consoleManager.getFullyQualifiedEMHostName();
		} catch (ConnectionException exc) {
			fMap.getHelper().getFeedback().verbose(exc);
		}

		// Shows or hides the locations table for the clicked object: the context must be set
		// before the toggle so that the table shows this object.
		fShowResourcesMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fMap.setPhysicalTableContext(fRightclickedMapObject.getObject());
				fMap.toggleLocationsTable();
			}
		});

		showLocMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fMap.setPhysicalTableContext(fRightclickedMapObject.getObject());
				fMap.toggleLocationsTable();
			}
		});

		// Jumps to the health metric path of the clicked object. Any failure, including a missing
		// prefix, is reported as an info message naming the object and whatever target was
		// resolved so far; jumpTarget stays empty if resolution failed.
		viewHealthMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String jumpTarget = "";
				try {
					MetricPrefix metricPrefix = fRightclickedMapObject.IWrappedTSMapObject_getHealthNodeMetricPrefix();
					jumpTarget = metricPrefix.toString();
					HyperlinkHelper.jumpToHyperlink(fMap.getHelper(), metricPrefix);
				} catch (Exception ex) {
					String clickedObject = "";
					if (fRightclickedMapObject.getName() != null)
						clickedObject = fRightclickedMapObject.getName();

					fMap.getHelper().getFeedback().info(
							Messages.getString("MapObjectContextualMenuProvider.ViewHealthInfoMessage", clickedObject,
									jumpTarget));

					if (fMap.getHelper().getFeedback().isDebugEnabled())
						fMap.getHelper().getFeedback().debug(ex.getMessage(), ex);
				}
			}
		});

		// Same pattern as View Health, but uses the tree-node prefix. The message reports only its
		// agent part, so a failure after that point still names the agent prefix.
		displayMapMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String jumpTarget = "";
				try {
					MetricPrefix metricPrefix = fRightclickedMapObject.IWrappedTSMapObject_getTreeNodeMetricPrefix();
					jumpTarget = metricPrefix.getAgentMetricPrefix().toString();
					HyperlinkHelper.jumpToHyperlink(fMap.getHelper(), metricPrefix);
				} catch (Exception ex) {
					String clickedObject = "";
					if (fRightclickedMapObject.getName() != null)
						clickedObject = fRightclickedMapObject.getName();

					fMap.getHelper().getFeedback().info(
							Messages.getString("MapObjectContextualMenuProvider.DisplayMapInfoMessage", clickedObject,
									jumpTarget));

					if (fMap.getHelper().getFeedback().isDebugEnabled())
						fMap.getHelper().getFeedback().debug(ex.getMessage(), ex);
				}
			}
		});

		// Flips the clicked object between showing and hiding all of its dependencies. The label
		// chosen in the menu build reflects isShowingDependencies at that moment.
		showAllDepMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fRightclickedMapObject.toggleRolledState(fMap);
			}
		});

		// Opens the entity alert dialog, but only when the dialog reports support for the current
		// UI services. If the prefix is badly formed, an error is logged and the dialog is still
		// opened with whatever entity and prefix were resolved, possibly null.
		editAlertMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!EntityAlertDialog.isSupported(fMap.getUserInterfaceServices(),
						fMap.getHelper().getFeedback()))
					return;

				Frame parentFrame = WilyUIUtilities.getOwningFrameForComponent(fMap.getComponent());

				AgentMetricPrefix metricPrefix = null;
				ThornhillMapEntity entity = null;
				try {
					metricPrefix = getMetricPrefixForSelectedMapObject().getAgentMetricPrefix();
					entity = AppMapEntityUtils.getMapEntityFromMetricPrefix(fMap.getUserInterfaceServices(),
							metricPrefix);
				} catch (BadlyFormedNameException e1) {
					fMap.getHelper().getFeedback().error(
							Messages.getString("MapObjectContextualMenuProvider.Log_EditAlertMetricPrefixError",
									fRightclickedMapObject.getName()));

				}

				fSummaryAlertDlg = new EntityAlertDialog(fMap.getUserInterfaceServices(), parentFrame, entity,
						metricPrefix,
						false);
				fSummaryAlertDlg.packAndShow();
			}
		});

		// Sets the alert-details context to the clicked object before toggling, as the table items
		// do.
		showAlertDetailsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fMap.setAlertDetailsContext(fRightclickedMapObject.getObject());
				fMap.toggleAlertDetails();
			}
		});

		// Browses customer experience metrics. The prefix is built from the short
		// collection-service host name, so every action first makes a remote service lookup
		// through getTCSHostName.
		browseCEMetricsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String jumpTarget = "";
				try {
					MetricPrefix metricPrefix = fRightclickedMapObject
							.IWrappedTSMapObject_getCEMetricsPrefix(getTCSHostName());
					jumpTarget = metricPrefix.toString();
					HyperlinkHelper.jumpToHyperlink(fMap.getHelper(), metricPrefix);
				} catch (Exception ex) {
					String clickedObject = "";
					if (fRightclickedMapObject.getName() != null)
						clickedObject = fRightclickedMapObject.getName();

					fMap.getHelper().getFeedback().info(
							Messages.getString("MapObjectContextualMenuProvider.ViewCEMetricsInfoMessage",
									clickedObject, jumpTarget));

					if (fMap.getHelper().getFeedback().isDebugEnabled())
						fMap.getHelper().getFeedback().debug(ex.getMessage(), ex);
				}
			}
		});

		// The jump happens only when the path is a valid hyperlink. If getCENodePath returned
		// null, calling toString throws, and the catch block reports the object with an empty
		// target.
		viewMetricsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String jumpTarget = "";
				try {
					MetricPrefix metricPrefix = getCENodePath();
					jumpTarget = metricPrefix.toString();
					if (HyperlinkHelper.isHyperlinkValid(fMap.getHelper(), metricPrefix))
						HyperlinkHelper.jumpToHyperlink(fMap.getHelper(), metricPrefix);
				} catch (Exception ex) {
					String clickedObject = "";
					if (fRightclickedMapObject.getName() != null)
						clickedObject = fRightclickedMapObject.getName();

					fMap.getHelper().getFeedback().info(
							Messages.getString("MapObjectContextualMenuProvider.ViewCEMetricsInfoMessage",
									clickedObject, jumpTarget));

					if (fMap.getHelper().getFeedback().isDebugEnabled())
						fMap.getHelper().getFeedback().debug(ex.getMessage(), ex);
				}
			}
		});

		// Opens the incident list in a browser for the clicked node's transaction. For example,
		// with a port of 8081 and a node that is not a business transaction vertex, the id stays 0
		// and the URL carries pTranUnitId=0.
		findCEMIndicentsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Long tranUnitId = 0L;

				Object nodeTag = fRightclickedMapObject.getObject().getUserObject();
				if (nodeTag instanceof BusinessTransactionVertex) {
					BusinessTransactionVertex mapNode = (BusinessTransactionVertex)nodeTag;
					IApmOwner mapNodeOwner = mapNode.getOwner();
					tranUnitId = mapNodeOwner.getTransactionId();
				}
				
				String url =
						String.format("http://%s:%s/wily/cem/tess/app/biz/bizEventList.html?pStatus=Open&pUserGroupId=0&pTranUnitId=%s&pFromAppMap=1",
								fEMHost, fWebServerPort, tranUnitId);

				BrowserControl.displayURL(url);
			}
		});
		
		// Uses the same table toggle as the locations item; only the label set during the menu
		// build differs.
		showDbAlertsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fMap.setPhysicalTableContext(fRightclickedMapObject.getObject());
				fMap.toggleLocationsTable();
			}
		});
	}

	/**
	 * Returns the first dot-separated label of the host that runs the collection service, falling
	 * back to fEMHost if the lookup fails or returns nothing. Failures are logged as errors rather
	 * than thrown, so callers always get a string back.
	 */
	private String getTCSHostName() {
		TimCollectionServiceBean tcsInfo = null;

		String tcsHostName = fEMHost;

		try {
			ITimCollectionService manager = MessageServiceFactory.getService(fMap.getHelper()
					.getMainPostOffice(), ITimCollectionService.class);

			tcsInfo = manager.getTimCollectionService();
			fMap.getHelper().getFeedback().info(
					"Fully qualified hostname of the EM running TimCollectionService is: "
							+ tcsInfo.getFullyQualifiedHostname());

		} catch (Exception exc) {
			fMap.getHelper().getFeedback().error(exc.getMessage(), exc);
		}

		if (tcsInfo != null) {
			tcsHostName = tcsInfo.getHostname();
		}

		// Only the first segment is kept, so a name like a.b.c yields a.
		String[] hostNameSegments = tcsHostName.split("\\.");
		return hostNameSegments[0];
	}

	/**
	 * Resolves the customer experience metric path for the clicked node, using the selected tree
	 * item to supply the business path segment. It returns null when any step fails, after logging
	 * an info message.
	 */
	private MetricPrefix getCENodePath() {
		MetricPrefix metricPrefix = null;
		try {
			IThornhillItem selectedTreeItem = fMap.getSelectedItem();
			// Takes the second |-separated part of the selected item's relative path: "A|B|C"
			// gives "B". A selection that is not a business item, or a path with no "|", throws
			// and is caught below.
			String bsName = ((IThornhillBusinessItem) selectedTreeItem).getRelativePath().split("\\|")[1];
			((WrappedTSMapNode) fRightclickedMapObject).setBusinessPathSegment(bsName);

			// The business segment must be set on the node before the prefix is requested, because
			// the prefix is built from it.
			metricPrefix = fRightclickedMapObject.IWrappedTSMapObject_getCENodeMetricPrefix();
		} catch (Exception ex) {
			String clickedObject = "";
			if (fRightclickedMapObject.getName() != null)
				clickedObject = fRightclickedMapObject.getName();

			fMap.getHelper().getFeedback().info(
					Messages.getString("MapObjectContextualMenuProvider.CENodeInfoMessage", clickedObject));

			if (fMap.getHelper().getFeedback().isDebugEnabled())
				fMap.getHelper().getFeedback().debug(ex.getMessage(), ex);
		}
		return metricPrefix;
	}

	/**
	 * Wraps the clicked object, then adds items in a fixed order, each gated by its wrapper's
	 * shouldInclude check. Any other kind of object gets an empty menu.
	 */
	public ExtendedJMenu ITSContextualMenuProvider_getContextualMenu(TSEObject clickedTSObject) {
		ExtendedJMenu menu = new ExtendedJMenu();
		boolean separatorAdded = false;

		if (clickedTSObject instanceof TSENode) {
			fRightclickedMapObject = new WrappedTSMapNode(fMap, (TSENode) clickedTSObject);
		} else if (clickedTSObject instanceof TSEEdge) {
			fRightclickedMapObject = new WrappedTSMapEdge(fMap, (TSEEdge) clickedTSObject);
		} else if (clickedTSObject instanceof TSEConnector) {
			fRightclickedMapObject = new WrappedTSMapConnector(fMap, (TSEConnector) clickedTSObject);
		} else {
			return menu;
		}

		// Edges never get items if they are business objects. Other edges get items only when
		// their tooltip text is non-null and non-empty, which is taken as a sign that they have
		// metrics.
		if (fRightclickedMapObject instanceof WrappedTSMapEdge) {
			if (fRightclickedMapObject.isBusinessObject())
				return menu;
			else {
				TSEObject mapObject = fRightclickedMapObject.getObject();
				Boolean hasMetrics = false;
				hasMetrics = mapObject.getTooltipText() != null && !mapObject.getTooltipText().equals("");
				if (!hasMetrics)
					return menu;
			}
		}

		// Customer experience indicator nodes get their own menu and skip every option below.
		if (fRightclickedMapObject.isCustomerExperienceIndicatorNode()) {
			return buildCustomerExperienceNodeMenu(menu);
		}

		String nodeName = fRightclickedMapObject.getDisplayName();

		// The label switches to the hide variant when the map already shows a table for this
		// object. The same check drives the locations and resources labels.
		if (fRightclickedMapObject.shouldIncludeShowDbAlertsMenuOption()) {
			String menuTextKey = "MapObjectContextualMenuProvider.ShowDbAlerts";
			if (fMap.isTableAlreadyDisplayedForObject(fRightclickedMapObject.getObject()))
			{
				menuTextKey = "MapObjectContextualMenuProvider.HideDbAlerts";
			}

			showDbAlertsMenuItem.setText(Messages.getString(menuTextKey));
			menu.add(showDbAlertsMenuItem);
		}
				
		// For business objects, the locations and health labels use the business transaction
		// display name instead of the node's display name.
		Object btcDisplayName = fRightclickedMapObject.getBTCDisplayName();
		if (fRightclickedMapObject.shouldIncludeShowLocMenuOption()) {
			String menuTextKey = "MapObjectContextualMenuProvider.ShowLoc";
			if (fMap.isTableAlreadyDisplayedForObject(fRightclickedMapObject.getObject())) {
				menuTextKey = "MapObjectContextualMenuProvider.HideLoc";
			}

			if (fRightclickedMapObject.isBusinessObject()) {
				showLocMenuItem.setText(Messages.getString(menuTextKey, btcDisplayName));
			} else {
				showLocMenuItem.setText(Messages.getString(menuTextKey, nodeName));
			}
			menu.add(showLocMenuItem);
		}

		if (fRightclickedMapObject.shouldIncludeShowResourcesMenuOption()) {
			String menuTextKey = "MapObjectContextualMenuProvider.ShowResources";
			if (fMap.isTableAlreadyDisplayedForObject(fRightclickedMapObject.getObject())) {
				menuTextKey = "MapObjectContextualMenuProvider.HideResources";
			}

			fShowResourcesMenuItem.setText(Messages.getString(menuTextKey, nodeName));
			menu.add(fShowResourcesMenuItem);

			// The resource alert submenu is offered only when the map sits inside a type viewer
			// container.
			if (ATypeViewer.getParentTypeViewerContainer(fMap.getComponent()) != null) {
				ExtendedJMenu alertMenu = new ExtendedJMenu();
				alertMenu.setText(Messages.getString("MapObjectContextualMenuProvider.ResourceAlerts"));

				for (final String alertKey : ResourceMetricManager.kResourceAlertMetrics) {
					// Each alert key has its colons removed, and the part after the first
					// underscore selects the label: a key "abc_def:" becomes "abc_def", and the
					// label is looked up under "def". The full stripped name is what findAlert
					// searches for.
					String resourceAlertName = alertKey.replace(":", "");

					String alertName = resourceAlertName.split("_")[1];

					JMenuItem alertEditItem = new JMenuItem();
					alertEditItem.setText(Messages.getString(alertName));
					alertEditItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								IUserInterfaceServices uiServices = fMap.getUserInterfaceServices();
								ThornhillAlert alert = uiServices.getAllManagersHandle()
										.getAlertManager().findAlert(resourceAlertName);
								IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(
										uiServices, alert, ManagerWindow.class);
								uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
							} catch (ConstructNotFoundException ex) {
								fMap.getTypeViewerHelper().getFeedback().debug(ex);
							}
						}
					});

					alertMenu.add(alertEditItem);

					menu.add(alertMenu);

					// The permission check runs once for each alert key, and it is what enables or
					// disables each entry.
					alertEditItem.setEnabled(hasSuperDomainPermissions());
				}
			}
		}

		// The label reflects the dependency state at the time the menu is built; the listener then
		// toggles that state.
		if (this.fRightclickedMapObject.shouldIncludeShowAllDepMenuOption()) {
			String menuTextKey = "MapObjectContextualMenuProvider.ShowAllDep";
			if (this.fRightclickedMapObject.isShowingDependencies()) {
				menuTextKey = "MapObjectContextualMenuProvider.HideAllDep";
			}

			this.showAllDepMenuItem.setText(Messages.getString(menuTextKey, nodeName));
			menu.add(this.showAllDepMenuItem);
		}

		if (fRightclickedMapObject.shouldIncludeShowAlertDetailsMenuOption()) {
			String menuTextKey = "MapObjectContextualMenuProvider.ShowAlertDetails";
			if (fMap.isAlertDetailsDisplayed()) {
				menuTextKey = "MapObjectContextualMenuProvider.HideAlertDetails";
			}
			// The label holds the entity name derived from the agent part of the selected object's
			// prefix. If deriving it fails, an error is logged and the item is still added with
			// whatever text it last had.
			try {
				showAlertDetailsMenuItem.setText(Messages.getString(
						menuTextKey,
						AppMapEntityUtils.getEntityNameFromMetricPrefix(getMetricPrefixForSelectedMapObject().getAgentMetricPrefix())));
			} catch (Exception e1) {
				fMap.getHelper().getFeedback().error(
						Messages.getString(
								"MapObjectContextualMenuProvider.Log_EditAlertEntityNameFromMetricPrefixError",
								fRightclickedMapObject.getName()));
			}

			menu.add(showAlertDetailsMenuItem);
		}

		if (fRightclickedMapObject.shouldIncludeDisplayMapMenuOption()) {
			displayMapMenuItem.setText(Messages.getString("MapObjectContextualMenuProvider.DisplayMap", nodeName));

			// For business objects, the business path segment is set on the node now, while
			// building the menu, so the later jump builds its tree prefix from the current
			// selection. A business process supplies its simple name; a business transaction
			// supplies the second |-separated part of its relative path.
			if (fRightclickedMapObject.isBusinessObject()) {
				IThornhillItem selectedTreeItem = fMap.getSelectedItem();

				if (selectedTreeItem instanceof ThornhillBusinessProcess) {
					((WrappedTSMapNode) fRightclickedMapObject).setBusinessPathSegment(selectedTreeItem
							.getSimpleName());
				} else if (fMap.getSelectedItem() instanceof ThornhillBusinessTransaction) {
					String bpName = ((IThornhillBusinessItem) selectedTreeItem).getRelativePath().split("\\|")[1];
					((WrappedTSMapNode) fRightclickedMapObject).setBusinessPathSegment(bpName);
				}
			}
			// A separator is added before Display Map, and separatorAdded records this so that
			// View Health does not add a second one.
			menu.addSeparator();
			separatorAdded = true;
			menu.add(displayMapMenuItem);

			// The item is still shown when its target is absent from the tree, but it is disabled.
			boolean isExistingInTree = fRightclickedMapObject.isExistingInTree();
			displayMapMenuItem.setEnabled(isExistingInTree);
		}

		// Like Display Map, View Health is shown even when its health node is missing from the
		// tree, but then it is disabled.
		if (fRightclickedMapObject.shouldIncludeViewHealthMenuOption()) {
			if (!separatorAdded)
				menu.addSeparator();

			String menuTextKey = "MapObjectContextualMenuProvider.ViewHealth";
			if (fRightclickedMapObject.isBusinessObject()) {
				viewHealthMenuItem.setText(Messages.getString(menuTextKey, btcDisplayName));
			} else {
				viewHealthMenuItem.setText(Messages.getString(menuTextKey, nodeName));
			}
			menu.add(viewHealthMenuItem);

			boolean healthNodeExistingInTree = fRightclickedMapObject.isHealthNodeExistingInTree();
			viewHealthMenuItem.setEnabled(healthNodeExistingInTree);
		}

		// Edit Alert needs three things: a type viewer container, the wrapper's consent, and
		// create-element permission on the super domain.
		if (ATypeViewer.getParentTypeViewerContainer(fMap.getComponent()) != null) {
			if (fRightclickedMapObject.shouldIncludeEditAlertMenuOption() && hasSuperDomainPermissions()) {
				String menuTextKey = "MapObjectContextualMenuProvider.EditAlert";
				try {
					editAlertMenuItem.setText(Messages.getString(menuTextKey,
							AppMapEntityUtils.getEntityNameFromMetricPrefix(getMetricPrefixForSelectedMapObject().getAgentMetricPrefix())));
				} catch (Exception e1) {
					fMap.getHelper().getFeedback().error(
							Messages.getString(
									"MapObjectContextualMenuProvider.Log_EditAlertEntityNameFromMetricPrefixError",
									fRightclickedMapObject.getName()));
				}

				menu.addSeparator();
				menu.add(editAlertMenuItem);
			}
		}

		return menu;
	}

	/**
	 * Checks, at the moment it is called, whether the user may perform the create-element activity
	 * on the super domain. The result is not cached, so both the resource alert entries and Edit
	 * Alert reflect current permissions.
	 */
	private boolean hasSuperDomainPermissions() {
		Activity[] activities = { new Activity(Activity.kCreateElement, null) };

		NexusManager nexManager = fMap.getUserInterfaceServices().getAllManagersHandle().getNexusManager();
		IDomain domain = fMap.getUserInterfaceServices().getAllManagersHandle().getDomainManager().getSuperDomain();
		return nexManager.hasPermission(domain, activities);
	}

	/**
	 * Builds the menu for customer experience indicator nodes: browse metrics, alert details, view
	 * metrics, find incidents, and Edit Alert when permitted. It is called in place of the general
	 * options, never in addition to them.
	 */
	private ExtendedJMenu buildCustomerExperienceNodeMenu(ExtendedJMenu menu) {
		String nodeName = fRightclickedMapObject.getDisplayName();
		browseCEMetricsMenuItem.setText(Messages.getString("MapObjectContextualMenuProvider.BrowseCEMetrics", nodeName));
		menu.add(browseCEMetricsMenuItem);

		String menuTextKey = "MapObjectContextualMenuProvider.ShowAlertDetails";
		if (fMap.isAlertDetailsDisplayed())
			menuTextKey = "MapObjectContextualMenuProvider.HideAlertDetails";

		try {
			showAlertDetailsMenuItem.setText(Messages.getString(
					menuTextKey,
					AppMapEntityUtils.getEntityNameFromMetricPrefix(getMetricPrefixForSelectedMapObject().getAgentMetricPrefix())));
		} catch (Exception e) {
			fMap.getHelper().getFeedback().error(
					Messages.getString("MapObjectContextualMenuProvider.Log_EditAlertEntityNameFromMetricPrefixError",
							fRightclickedMapObject.getName()));
		}

		menu.add(showAlertDetailsMenuItem);

		// get metrics
		menu.addSeparator();

		viewMetricsMenuItem.setText(Messages.getString("MapObjectContextualMenuProvider.ViewMetrics",
				fRightclickedMapObject.getCEDisplayName()));
		// getCENodePath is called here, so building this menu sets the node's business path
		// segment from the current tree selection. It also means a failed path is logged at build
		// time, before the item is ever clicked.
		if (!HyperlinkHelper.isHyperlinkValid(fMap.getHelper(), getCENodePath())) {
			viewMetricsMenuItem.setEnabled(false);
		} else
			viewMetricsMenuItem.setEnabled(true);

		menu.add(viewMetricsMenuItem);

		findCEMIndicentsMenuItem.setText(Messages.getString("MapObjectContextualMenuProvider.FindIncidents", nodeName));
		menu.add(findCEMIndicentsMenuItem);

		// Here the permission check comes before the container check, and only a
		// BadlyFormedNameException from the label lookup is caught.
		if (hasSuperDomainPermissions()) {
			if (ATypeViewer.getParentTypeViewerContainer(fMap.getComponent()) != null) {
				menu.addSeparator();

				try {
					editAlertMenuItem.setText(Messages.getString("MapObjectContextualMenuProvider.EditAlert",
							AppMapEntityUtils.getEntityNameFromMetricPrefix(getMetricPrefixForSelectedMapObject().getAgentMetricPrefix())));
				} catch (BadlyFormedNameException e) {
					fMap.getHelper().getFeedback().error(
							Messages.getString(
									"MapObjectContextualMenuProvider.Log_EditAlertEntityNameFromMetricPrefixError",
									fRightclickedMapObject.getName()));
				}

				menu.add(editAlertMenuItem);
			}
		}

		return menu;
	}

	/**
	 * Customer experience indicator nodes use their TESS prefix; every other object uses its
	 * health-node prefix. Both the alert-details and Edit Alert labels, and the alert dialog,
	 * depend on this choice.
	 */
	private MetricPrefix getMetricPrefixForSelectedMapObject() throws BadlyFormedNameException {
		return ((fRightclickedMapObject.isCustomerExperienceIndicatorNode()) ? fRightclickedMapObject
				.IWrappedTSMapObject_getCENodeTESSMetricPrefix() : fRightclickedMapObject
				.IWrappedTSMapObject_getHealthNodeMetricPrefix());
	}
}
