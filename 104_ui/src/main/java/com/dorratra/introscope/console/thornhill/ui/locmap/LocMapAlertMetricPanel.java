/*
 * Swing panel that shows alerts and metric data for the host, agent, frontend or backend the
 * location map currently points at. A primary table on the left and a card-switched secondary area
 * (alert detail table or metric graph) on the right are arranged by the nested PanelController.
 * The context passed to displayItem, or the map node passed to setMapContext, selects one display
 * method; that method relabels the header, swaps the primary table's model, selection model and
 * mouse listener, and fills the tables or starts metric queries. Data-model events, query results
 * and resource-metric changes arrive through the public listener methods and are replayed on the
 * event dispatch thread with invokeLater. The shared fields fDisplayMode, fDisplayObject and
 * fPrimary record what is shown and which table receives later alert updates.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.alerts.AlertDataNotification;
import com.dorratra.introscope.console.thornhill.ui.locmap.alerts.AlertQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.PhysicalHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.DetailMouseListener;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedAlertMetricTableModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedAlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedAlertTypeTableCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedString;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedStringTableCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedTableSorter;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.LocMapAlertMetricContextualMenu;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataNotification;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryBuilder;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.ResourceAlertMetricDataNotification;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.MetricSpecifierHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Registers itself as a data-model listener in the constructor; only tearDown removes that
 * registration.
 */
@SuppressWarnings("serial")
public class LocMapAlertMetricPanel extends JPanel implements ILocMapPane, ILocMapDataNotifier {

    /**
     * Row height in pixels applied to both the primary and the secondary table.
     */
    private static final int kRowHeight = 20;

    /**
     * Resource metric names looked up in the ResourceMetricManager when an agent is shown;
     * insertAgentResourceMetrics skips names that have no cached value.
     */
    private static final String[] agentResourceMetricNames = new String[] {
            "% Time Spent in GC", "Threads Available",
            "Threads in Use", "JDBC Connections Available",
            "JDBC Connections in Use" };

    private final LocMapController fController;
    private final TypeViewerHelper fHelper;

    private final IModuleFeedbackChannel fLog;

    private final JLabel fGraphName;

    /**
     * Model behind the primary table while a host or agent is shown. It is wrapped by
     * fPrimaryTableSorter, so view rows must be mapped through getSortIndex before this model is
     * read.
     */
    private GroupedAlertMetricTableModel fPrimaryTableModel;

    /**
     * Model the primary table switches to for frontends and backends. It is shown without a
     * sorter, so view rows index it directly.
     */
    private LocMapAlertMetricTableModel fComponentTableModel;

    private final JLabel fJumpLabel;

    private final JLabel fSelectedComponentLabel;

    private final JButton fCloseButton;

    private final JLabel fSelectionLabel;

    private GroupedTableSorter fPrimaryTableSorter;
    private TooltipSavyJTable fPrimaryTable;
    
    private TableSorter_v2 fSecondaryTableSorter;
    private TooltipSavyJTable fSecondaryTable;

    private JScrollPane fPrimaryPane;
    private JScrollPane fSecondaryPane;

    /**
     * Most recent graph component built for a selected metric row; replaced on each such
     * selection.
     */
    private JPanel fGraph = null;

    private final PanelController fPanelController;

    /**
     * Kind of map object shown. dataModelChanged and resourceMetricsChanged branch on it, and NONE
     * on a visible panel makes the next data-model event retry displayPrimaryContext.
     */
    private DisplayMode fDisplayMode = DisplayMode.NONE;
    /**
     * Sub-kind of the shown host, set only by the host display methods. NONE covers a host that is
     * neither virtual nor physical, which resourceMetricsChanged handles by redrawing the CPU
     * graph.
     */
    private HostDisplayMode fHostDisplayMode = HostDisplayMode.NONE;
    /**
     * Name of the shown map object; dataModelChanged compares event names with it, and
     * restartDisplayMode uses it as the component name for alert queries.
     */
    private String fDisplayComponentName;
    /**
     * Map object currently shown. The primary selection listener and dataModelChangedInternal cast
     * it to Host, and the table models receive it when computing alert status.
     */
    private Object fDisplayObject = null;

    private final MetricDataQueryBuilder fQueryBuilder;
    private final MetricDataQueryExecutor fQueryExecutor;
    private final AlertQueryExecutor fAlertService;

    /**
     * Detail model for the secondary table, filled either with the single alert selected in the
     * primary table or with all alerts of a physical host.
     */
    private LocMapAlertDetailTableModel fSecondaryTableModel;

    /**
     * True when host alert updates go into the primary grouped table; displayPhysicalHost sets it
     * false so they go to the secondary table instead.
     */
    private boolean fPrimary = true;

    /**
     * Last context given to displayItem; displayPrimaryContext switches on it to locate the map
     * object.
     */
    private LocMapContext fContext;

    private final LocMapDataModel fDataModel;

    /**
     * Plain selection model installed on the primary table together with fComponentTableModel; its
     * listener opens a graph for a selected metric row.
     */
    private DefaultListSelectionModel fComponentSelectionModel;

    private final LocMapAlertMetricContextualMenu fContextualMenu;

    /**
     * Mouse listeners for the two models of the primary table; after each changeClickHandler call
     * only the newly chosen one is attached.
     */
    private DetailMouseListener fPrimaryDetailMouseListener;
    private DetailMouseListener fComponentDetailMouseListener;

    /**
     * Header renderers read before and after the sorter is attached to the primary header. The
     * undecorated one is restored when the unsorted component model is shown, the decorated one
     * when the sorter returns.
     */
    private TableCellRenderer fUndecoratedTableHeaderRenderer;
    private TableCellRenderer fDecoratedTableHeaderRenderer;

    private final ResourceMetricManager fResourceMetricManager;

    /**
     * Maps alert levels to message keys; filled by loadAPMAlertLevelTooltips.
     */
    private final HashMap<AlertType, String> fAlertLevelTooltip = new HashMap<AlertType, String>();

    /**
     * Builds the header row, the primary table, the secondary table and the component model, then
     * the card-based secondary area, and starts with only the primary table shown in disabled
     * colours. The order matters: the tables must exist before secondaryPanel and PanelController
     * use fPrimaryPane and fSecondaryPane, and the context menu must exist before the table
     * builders hand it to their mouse listeners.
     */
    public LocMapAlertMetricPanel(LocMapController controller, TypeViewerHelper helper) {
        super();
        // Zero minimum and preferred sizes let the enclosing split pane shrink this panel to
        // nothing.
        this.setMinimumSize(new Dimension(0, 0));
        this.setPreferredSize(new Dimension(0, 0));
        fController = controller;
        fDataModel = fController.getDataModel();
        fResourceMetricManager = fController.getResourceMetricManager();
        // This registration stays in place until tearDown is called.
        fDataModel.addListener(LocMapAlertMetricPanel.this);
        fHelper = helper;
        fLog = fHelper.getFeedback();
        // Loads the alert icons from the image broker before any table or label asks AlertType for
        // one.
        AlertType.loadImageIcons(helper.getImageBroker());
        setLayout(new BorderLayout());

        fSelectionLabel = new JLabel(Messages.getString("LocMapAlertMetricPanel.SelectAlertBehaviourLabel"));
        fSelectionLabel.setFont(new Font(this.getFont().getFamily(), Font.ITALIC, 11));
        AccessibilityUtils.setWilyOnFocusBorder(fSelectionLabel);
        fSelectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        fSelectionLabel.setMinimumSize(new Dimension(0, 0));

        fJumpLabel = new JLabel(Messages.getString("LocMapAlertMetricPanel.DoubleClickActionLable"));
        fJumpLabel.setFont(new Font(this.getFont().getFamily(), Font.ITALIC, 11));
        AccessibilityUtils.setWilyOnFocusBorder(fJumpLabel);
        fJumpLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        fJumpLabel.setMinimumSize(new Dimension(0, 0));

        fSelectedComponentLabel = new JLabel(Messages.getString("LocMapAlertMetricPanel.SelectedComponentLable"));
        AccessibilityUtils.setWilyOnFocusBorder(fSelectedComponentLabel, true);
        fSelectedComponentLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        fSelectedComponentLabel.setMinimumSize(new Dimension(0, 0));

        Icon closeButtonIcon = fHelper.getUserInterfaceServices().getGenericServices().IGenericServices_getImageBroker()
                .getImageIcon("DiagramBannerCloseIcon");
        fCloseButton = new JButton();
        fCloseButton.setToolTipText(Messages.getString("LocMapAlertMetricPanel.CloseIconTooltip"));
        // The close button does not hide the panel itself; it asks the controller to toggle the
        // alert/metric pane.
        fCloseButton.setAction(new AbstractAction("", closeButtonIcon) {
            public void actionPerformed(ActionEvent actionEvent) {
                fController.toggleAlertMetricPane();
            }
        });
        fCloseButton.getAction().putValue(Action.SHORT_DESCRIPTION,
                Messages.getString("LocMapAlertMetricPanel.CloseIconShortDescription"));
        fCloseButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        AccessibilityUtils.setWilyOnFocusBorder(fCloseButton, true);

        // Header layout: selected-component label on the left; the selection and jump hints,
        // grouped with the close button, on the right.
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BorderLayout());

        labelPanel.add(fSelectionLabel, BorderLayout.WEST);
        labelPanel.add(fJumpLabel, BorderLayout.EAST);

        JPanel rightPan = new JPanel();
        rightPan.setLayout(new BorderLayout());

        rightPan.add(labelPanel, BorderLayout.CENTER);
        rightPan.add(fCloseButton, BorderLayout.EAST);

        JPanel headerPan = new JPanel();
        headerPan.setLayout(new BorderLayout());
        headerPan.add(rightPan, BorderLayout.EAST);
        headerPan.add(fSelectedComponentLabel, BorderLayout.WEST);

        add(headerPan, BorderLayout.NORTH);

        JPanel bodyPanel = new JPanel();
        bodyPanel.setLayout(new BorderLayout());

        // Context menu shared by the mouse listeners of both tables, so it is created before
        // makePrimaryTable and makeSecondaryTable.
        fContextualMenu = new LocMapAlertMetricContextualMenu(this, helper);

        makePrimaryTable();
        makeSecondaryTable();
        makeComponentTableModel();

        // The secondary area is a CardLayout with a graph card, initially the empty fGraphName
        // label, and a table card holding the detail table.
        JPanel secondaryPanel = new JPanel();
        secondaryPanel.setLayout(new CardLayout());
        fGraphName = new JLabel("");
        secondaryPanel.add(fGraphName, PanelController.kGraph);
        secondaryPanel.add(fSecondaryPane, PanelController.kTable);

        bodyPanel.add(fPrimaryPane, BorderLayout.WEST);
        bodyPanel.add(secondaryPanel, BorderLayout.CENTER);

        add(bodyPanel, BorderLayout.CENTER);

        // PanelController adds and removes the two areas in bodyPanel. Starting with the primary
        // table only, in disabled colours, shows an empty panel until an item is displayed.
        fPanelController = new PanelController(bodyPanel, fPrimaryPane, secondaryPanel, fGraphName);
        setToDisabledTableColors(fPrimaryTable);
        fPanelController.showPrimaryOnly();
        loadAPMAlertLevelTooltips();

        fQueryBuilder = new MetricDataQueryBuilder(fHelper);
        fQueryExecutor = new MetricDataQueryExecutor(fHelper);
        fAlertService = new AlertQueryExecutor(fHelper);

        addComponentListener(new ComponentAdapter() {

            // When shown, places the parent split pane's divider at 80 percent; this requires the
            // parent to be a JSplitPane.
            @Override
            public void componentShown(ComponentEvent e) {
                ((JSplitPane) LocMapAlertMetricPanel.this.getParent()).setDividerLocation(0.8d);
            }

            // Stops all running alert queries while the panel is hidden.
            @Override
            public void componentHidden(ComponentEvent e) {
                fAlertService.stopAllAlertQueryExecution();
            }

        });
    }

    /**
     * Exposes the grouped primary model through its LocMapAlertMetricTableModel supertype.
     */
    public LocMapAlertMetricTableModel getPrimaryTableModel() {
        return fPrimaryTableModel;
    }

    public LocMapAlertMetricTableModel getComponentTableModel() {
        return fComponentTableModel;
    }

    /**
     * Wraps the detail model in a sorter that compares AlertType columns with their own comparator
     * and all other columns by Comparable ordering, and sets an initial sort on column 0. It also
     * attaches a DetailMouseListener that is given the table, sorter, model and shared context
     * menu.
     */
    private void makeSecondaryTable() {

        fSecondaryTableModel = new LocMapAlertDetailTableModel(fController, fHelper);
        fSecondaryTableSorter = new TableSorter_v2(fSecondaryTableModel);
        fSecondaryTable = new TooltipSavyJTable(fSecondaryTableSorter);
        fSecondaryTable.setMinimumSize(new Dimension(0, 0));
        fSecondaryTable.setRowHeight(kRowHeight);
        fSecondaryPane = new JScrollPane(fSecondaryTable);
        fSecondaryPane.setMinimumSize(new Dimension(0, 0));
        fSecondaryTableSorter.setTableHeader(fSecondaryTable.getTableHeader());

        fSecondaryTableSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
        fSecondaryTableSorter.setColumnComparator(AlertType.class, AlertType.alertTypeComparator);
        fSecondaryTableSorter.sortByColumn(0, false);

        // Give the table and sorter the same selection model.
        fSecondaryTable.setSelectionModel(fSecondaryTableSorter.getSortedSelectionModel());
        // Enabled from the start; only the primary table begins in disabled colours.
        setToEnabledTableColors(fSecondaryTable);
        configureTooltips(fSecondaryTable, fSecondaryTableSorter, fSecondaryTableModel);
        DetailMouseListener secondaryMouseListener = new DetailMouseListener(fSecondaryTable, fSecondaryTableSorter,
                fSecondaryTableModel, fContextualMenu, fHelper);
        fSecondaryTable.addMouseListener(secondaryMouseListener);
    }

    /**
     * Builds the sorted primary table over the grouped model. Its selection listener maps the view
     * row to a model row, then either shows a graph for a metric row or shows the selected alert
     * of the displayed host in the secondary table.
     */
    private void makePrimaryTable() {

        fPrimaryTableModel = new GroupedAlertMetricTableModel(fController, fHelper);
        fPrimaryTableSorter = new GroupedTableSorter(fPrimaryTableModel);
        fPrimaryTable = new TooltipSavyJTable(fPrimaryTableSorter);
        fPrimaryTable.setMinimumSize(new Dimension(0, 0));
        fPrimaryTable.setRowHeight(kRowHeight);
        fPrimaryPane = new JScrollPane(fPrimaryTable);
        fPrimaryPane.setMinimumSize(new Dimension(0, 0));

        // Needs fPrimaryTable and fPrimaryTableSorter to exist already, because it reads their
        // column model and sorts.
        setPrimaryTableMetricMode(false);

        fPrimaryTable.setPreferredScrollableViewportSize(new Dimension(220, 140));
        fUndecoratedTableHeaderRenderer = fPrimaryTable.getTableHeader().getDefaultRenderer();

        fPrimaryTableSorter.setTableHeader(fPrimaryTable.getTableHeader());

        fDecoratedTableHeaderRenderer = fPrimaryTable.getTableHeader().getDefaultRenderer();

        // Comparators are chosen by column class: grouped cells use their own comparators,
        // AlertType uses its comparator, and everything else falls back to Comparable ordering.
        fPrimaryTableSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
        fPrimaryTableSorter.setColumnComparator(AlertType.class, AlertType.alertTypeComparator);
        fPrimaryTableSorter.setColumnComparator(GroupedAlertType.class, GroupedAlertType.sComparator);
        fPrimaryTableSorter.setColumnComparator(GroupedString.class, GroupedString.sComparator);

        fPrimaryTableSorter.sortByColumn(0, false);

        // Give the table and sorter the same selection model.
        fPrimaryTable.setSelectionModel(fPrimaryTableSorter.getSortedSelectionModel());

        // The listener is attached to the sorter's selection model rather than to the table. It
        // therefore stays with that model while setComponentTable has fComponentSelectionModel
        // installed, and it is active again after setPrimaryTable.
        ListSelectionModel selection = fPrimaryTable.getSelectionModel();
        selection.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while a selection is still changing, so each final
                // selection is handled once.
                if (e.getValueIsAdjusting())
                    return;

                int row = fPrimaryTable.getSelectedRow();

                // Row -1 means the selection was cleared; nothing changes in that case.
                if (row >= 0) {
                    // Row type, graph path and key are all indexed by model row. For example, if
                    // sorting puts model row 3 at view row 0, then selecting view row 0 reads
                    // model row 3.
                    int unsortedRow = fPrimaryTableSorter.getSortIndex(row);
                    if (fPrimaryTableModel.getRowType(unsortedRow) == LocMapAlertTableModel.RowType.METRIC) {
                        IMetricSpecifier specifier = fPrimaryTableModel.getGraphPath(unsortedRow);
                        // Metric row: builds a graph for the metric specifier, installs it as the
                        // graph card and switches to it.
                        fGraph = LocMapUtil.getUnTitledGraph(fHelper, specifier, null);
                        fPanelController.replaceGraph(fGraph);
                        fPanelController.selectSecondary(PanelController.kGraph);
                    }
                    else {
                        // Any other row is treated as an alert row: its key is used as an alert id
                        // on the displayed object, cast to Host. An id the host no longer knows
                        // leaves the detail table empty, but the table card is still shown.
                        fSecondaryTableModel.clearData();
                        String alertId = fPrimaryTableModel.getKey(unsortedRow);
                        Host h = (Host) fDisplayObject;
                        Alert a = h.getAlert(alertId);
                        if (a != null) {
                            fSecondaryTableModel.insertCatalystAlerts(new Alert[] { a });
                        }
                        fPanelController.selectSecondary(PanelController.kTable);
                    }

                }
            }

        });

        // Created here but not yet attached; setPrimaryTable attaches it through
        // changeClickHandler.
        fPrimaryDetailMouseListener = new DetailMouseListener(fPrimaryTable, fPrimaryTableSorter,
                fPrimaryTableModel, fContextualMenu, fHelper);
        configureTooltips(fPrimaryTable, fPrimaryTableSorter, fPrimaryTableModel);
    }

    /**
     * Prepares the model, selection model and mouse listener used when the primary table shows a
     * frontend or backend. The listener reads fPrimaryTable's selected row directly as a model row
     * because this model is shown without a sorter.
     */
    private void makeComponentTableModel() {
        fComponentTableModel = new LocMapAlertMetricTableModel(fController, fHelper);
        fComponentTableModel.setMode(false);

        fComponentSelectionModel = new DefaultListSelectionModel();
        fComponentSelectionModel.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent ev) {
                if (ev.getValueIsAdjusting())
                    return;
                // Only metric rows open a graph; other rows and a cleared selection are ignored.
                int row = fPrimaryTable.getSelectedRow();
                if (row >= 0
                        && fComponentTableModel.getRowType(row) == LocMapAlertTableModel.RowType.METRIC) {
                    IMetricSpecifier specifier = fComponentTableModel.getGraphPath(row);
                    fGraph = LocMapUtil.getUnTitledGraph(fHelper, specifier, null);
                    fPanelController.replaceGraph(fGraph);
                    fPanelController.selectSecondary(PanelController.kGraph);
                }
            }

        });

        // Passes null for the sorter because this model is shown unsorted.
        fComponentDetailMouseListener = new DetailMouseListener(fPrimaryTable, null, fComponentTableModel,
                fContextualMenu, fHelper);
    }

    /**
     * Switches the primary table to the unsorted component model. It installs a new selection
     * model, the plain header renderer, widths 75 and 200 for the first two columns, the component
     * mouse listener, and tooltip renderers with no sorter. setModel on a JTable recreates its
     * columns, so the widths are set after it.
     */
    private void setComponentTable() {
        fPrimaryTable.setModel(fComponentTableModel);
        fPrimaryTable.setSelectionModel(fComponentSelectionModel);
        fPrimaryTable.getTableHeader().setDefaultRenderer(fUndecoratedTableHeaderRenderer);
        TableColumn col = fPrimaryTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(75);
        col = fPrimaryTable.getColumnModel().getColumn(1);
        col.setPreferredWidth(200);

        changeClickHandler(fPrimaryTable, fPrimaryDetailMouseListener, fComponentDetailMouseListener);
        configureTooltips(fPrimaryTable, null, fComponentTableModel);
    }

    /**
     * Reverses setComponentTable by reinstalling the sorter as the model, together with its
     * selection model, the sort-decorated header renderer, the primary mouse listener and
     * sorter-aware tooltips. Column widths are not set here; displayAgent and displayVirtualHost
     * follow this call with setPrimaryTableMetricMode.
     */
    private void setPrimaryTable() {
        fPrimaryTable.setModel(fPrimaryTableSorter);
        fPrimaryTable.setSelectionModel(fPrimaryTableSorter.getSortedSelectionModel());
        fPrimaryTable.getTableHeader().setDefaultRenderer(fDecoratedTableHeaderRenderer);
        changeClickHandler(fPrimaryTable, fComponentDetailMouseListener, fPrimaryDetailMouseListener);
        configureTooltips(fPrimaryTable, fPrimaryTableSorter, fPrimaryTableModel);
    }

    /**
     * Entry point when the console selects an item. It stores the context and, if the panel is
     * visible, resolves and shows the matching map object. A hidden panel is disabled instead,
     * which stops alert queries and empties the tables.
     */
    public void displayItem(LocMapContext context, IThornhillItem item) {
        if (fLog.isDebugEnabled())
            fLog.debug(Messages.getString("LocMapAlertMetricPanel.DebugDisplayItem", item));
        fContext = context;
        if (isVisible())
            displayPrimaryContext();
        else
            disablePanel();
    }

    /**
     * Resolves the map object for fContext from the host, agent, frontend and backend names held
     * by the controller's item parser. If the context falls outside the four handled cases, or the
     * data model cannot find the names, the mode is set to NONE and the panel is disabled, so a
     * later data-model event retries.
     */
    private void displayPrimaryContext() {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("displayPrimaryContext(%s)", fController.getItemParser()));

        ILocationMapModelEntity mapObject = null;
        LocMapItemParser itemParser = fController.getItemParser();
        switch (fContext) {
        case AGENT:
            mapObject = fDataModel.findAgent(itemParser.getHostName(), itemParser.getAgentName());
            break;
        case FRONTEND:
            mapObject = fDataModel.findFrontend(itemParser.getHostName(), itemParser.getAgentName(), itemParser
                    .getFrontendName());
            break;
        case CALLED_BACKEND:
            mapObject = fDataModel.findBackend(itemParser.getHostName(), itemParser.getAgentName(), itemParser
                    .getFrontendName(), itemParser.getBackendName());
            break;
        case HOST:
            mapObject = fDataModel.getHost(itemParser.getHostName());
            break;

       default: break;
        }
        if (mapObject != null)
            displayContent(mapObject);
        else {
            fDisplayMode = DisplayMode.NONE;
            disablePanel();
        }
    }

    /**
     * Clears the previous display (stopping alert queries and removing the header icon), records
     * the new object, then dispatches on its concrete type in the order Host, Agent, Frontend,
     * Backend. An object of none of these types still replaces fDisplayObject but keeps the
     * previous mode and name. Any exception is logged at info level, and the mode keeps the value
     * it had when the failure happened.
     */
    private void displayContent(ILocationMapModelEntity mapObject) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("displayContent(%s)", mapObject.getName()));

        try {
            clearOldDisplayMode();
            fDisplayObject = mapObject;
            if (mapObject instanceof Host) {
                fDisplayComponentName = ((Host) mapObject).getName();
                fDisplayMode = DisplayMode.HOST;
                displayHost((Host) mapObject);
            } else if (mapObject instanceof Agent) {
                fDisplayComponentName = ((Agent) mapObject).getName();
                fDisplayMode = DisplayMode.AGENT;
                displayAgent((Agent) mapObject);
            } else if (mapObject instanceof Frontend) {
                fDisplayComponentName = ((Frontend) mapObject).getName();
                fDisplayMode = DisplayMode.FRONTEND;
                displayFrontend((Frontend) mapObject);
            } else if (mapObject instanceof Backend) {
                fDisplayComponentName = ((Backend) mapObject).getName();
                fDisplayMode = DisplayMode.BACKEND;
                displayBackend((Backend) mapObject);
            }
        }
        catch (Exception e) {
            fLog.info("setMapContext: Unexpected exception during map panel selection", e);
        }
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("Alert/metric Panel Mode = %s: %s", fDisplayMode, fDisplayComponentName));
    }

    /**
     * Work is posted with invokeLater so that table changes happen on the event dispatch thread.
     * While a host is shown, an event naming that host updates the tables incrementally. An event
     * for another name re-resolves the context only when the context is HOST. While nothing is
     * shown and the panel is visible, any event retries displayPrimaryContext. Agent, frontend and
     * backend modes ignore data-model events.
     */
    public void dataModelChanged(final LocMapDataModelEvent event) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("DataModel Event = %s", event));

        if (fDisplayMode == DisplayMode.HOST) {
            // fDisplayComponentName is set in HOST mode, because displayContent assigns it before
            // it sets the mode.
            if ( fDisplayComponentName.equals(event.getName()))
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataModelChangedInternal(event);
                    }
                });
            else if ( fContext == LocMapContext.HOST) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        displayPrimaryContext();
                    }
                });           
            }

        } else if (fDisplayMode == DisplayMode.NONE && isVisible()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    displayPrimaryContext();
                }
            });
        }

    }

    /**
     * Applies an event to the table selected by fPrimary. INFRASTRUCTURE events carry added,
     * cleared and updated alert ids, applied in that order; MODEL events replace all alerts with
     * the host's current set. Afterwards, an empty primary table also empties the secondary table.
     * A table with rows but no selection gets its first row selected, and in the primary table
     * that selection fills the secondary area through the selection listener.
     */
    private void dataModelChangedInternal(LocMapDataModelEvent event) {

        // The displayed object may no longer be a host by the time the event is handled.
        if (fDisplayObject instanceof Host) {
            Host h = (Host) fDisplayObject;
            if (event.getEventType() == LocMapDataModelEvent.EventType.INFRASTRUCTURE) {
                String[] alertsAdded = event.getAlertsAdded();
                // Each category is applied only when its id array is non-empty, so an event that
                // changes one category leaves the others untouched.
                if (alertsAdded.length > 0) {
                    Alert[] data = getAlertArray(h, alertsAdded);
                    if (fPrimary)
                        fPrimaryTableModel.insertCatalystAlerts(data);
                    else
                        fSecondaryTableModel.insertCatalystAlerts(data);
                }
                String[] alertsCleared = event.getAlertsCleared();
                if (alertsCleared.length > 0) {
                    if (fPrimary)
                        fPrimaryTableModel.removeCatalystAlerts(alertsCleared);
                    else
                        fSecondaryTableModel.removeCatalystAlerts(alertsCleared);
                }
                String[] alertsUpdated = event.getAlertsUpdated();
                if (alertsUpdated.length > 0) {
                    Alert[] data = getAlertArray(h, alertsUpdated);
                    if (fPrimary)
                        fPrimaryTableModel.updateCatalystAlerts(data);
                    else
                        fSecondaryTableModel.updateCatalystAlerts(data);
                }
            } else if (event.getEventType() == LocMapDataModelEvent.EventType.MODEL) {
                if (fPrimary) {
                    fPrimaryTableModel.removeAllAlerts();
                    fPrimaryTableModel.insertCatalystAlerts(h.getAlerts());
                } else {
                    fSecondaryTableModel.clearData();
                    fSecondaryTableModel.insertCatalystAlerts(h.getAlerts());
                }
            }

            if (fPrimary) {
                if (fPrimaryTableModel.getRowCount() == 0) {
                    fSecondaryTableModel.clearData();
                    fSecondaryTableModel.fireTableDataChanged();
                } else if (fPrimaryTable.getSelectedRow() == -1)
                    fPrimaryTable.setRowSelectionInterval(0, 0);
            } else if (fSecondaryTable.getSelectedRow() == -1 && fSecondaryTableModel.getRowCount() > 0)
                fSecondaryTable.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Resolves ids against the host and drops those with no alert. For example, ids {a, b, c} with
     * b unknown give a two-element array holding a and c, in input order.
     */
    private Alert[] getAlertArray(Host h, String[] alertIds) {
        final ArrayList<Alert> data = new ArrayList<Alert>();
        for (final String alertId : alertIds) {
            Alert a = h.getAlert(alertId);
            if (a != null)
                data.add(a);
        }
        return data.toArray(new Alert[data.size()]);
    }

    /**
     * Null means the map selection was cleared, which falls back to the item context stored by
     * displayItem. Otherwise the node's user object is shown; it must implement
     * ILocationMapModelEntity or the cast fails.
     */
    public void setMapContext(TSEObject context) {
        if (fLog.isDebugEnabled())
            fLog.debug("setMapContext()");
        if (context == null) {
            displayPrimaryContext();
        } else {
            ILocationMapModelEntity mapObject = (ILocationMapModelEntity) context.getUserObject();
            displayContent(mapObject);
        }
    }

    /**
     * Refreshes the alert status of the displayed tables on the event dispatch thread.
     */
    public void alertStatusChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Both models are refreshed with the current display object, whichever of them the
                // primary table is showing.
                fPrimaryTableModel.alertStatusChanged(fController, fDisplayObject);
                fComponentTableModel.alertStatusChanged(fController, fDisplayObject);

                // Only a host that is neither virtual nor physical gets its header icon refreshed
                // from the CPU metric's resource alert status; that is the host case shown with
                // the CPU graph alone.
                if (fDisplayObject instanceof Host) {
                    if (!(fDisplayObject instanceof VirtualHost) && !(fDisplayObject instanceof PhysicalHost)) {
                        MetricData md = fResourceMetricManager.getResourceMetric("% CPU Utilization (Host)");
                        if (md != null)
                            updateHostResourceAlert(md);
                    }
                }
                repaint();
            }
        });
    }

    /**
     * Shows a frontend through the component model: it relabels the header, switches the primary
     * table to the unsorted model, empties it and starts a metric query on the frontend's full
     * metric path. The query notification is given this panel and the frontend name, and
     * updateMetricData is the method that fills the component model from such results.
     */
    private void displayFrontend(Frontend fe) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("displayFrontend(%s)", fe.getName()));

        fSelectedComponentLabel.setText(fe.getName() + Messages.getString("LocMapAlertMetricPanel.SelectedFrontendLabel"));
        fSelectionLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedFrontendMetricBehavioourLabel"));
        fJumpLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedDoubleClickFrontendMetricBehaviourLabel"));
        setComponentTable();
        fComponentTableModel.clearData();
        MetricDataQuery mdq = fQueryBuilder.createMetricPrefixAttributeQuery(fe.getFullMetricPath());
        fQueryExecutor.startQueryExecution(mdq, new MetricDataNotification(fHelper, this, fe.getName()));
        fPanelController.showPrimaryAndSecondary(PanelController.kGraph);
    }

    /**
     * Same flow as displayFrontend, applied to a backend's full metric path.
     */
    private void displayBackend(Backend be) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("displayBackend(%s)", be.getName()));

        fSelectedComponentLabel.setText(be.getName() + Messages.getString("LocMapAlertMetricPanel.SelectedBackendLabel"));
        fSelectionLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedBackendMetricBehaviourLabel"));
        fJumpLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedDoubleClickBackendMetricBehaviourLabel"));
        setComponentTable();
        fComponentTableModel.clearData();
        MetricDataQuery mdq = fQueryBuilder.createMetricPrefixAttributeQuery(be.getFullMetricPath());
        fQueryExecutor.startQueryExecution(mdq, new MetricDataNotification(fHelper, this, be.getName()));
        fPanelController.showPrimaryAndSecondary(PanelController.kGraph);
    }

    /**
     * Shows an agent through the grouped model in non-mixed mode, filled from the cached agent
     * resource metrics. The first view row is selected so that its graph appears at once.
     */
    private void displayAgent(Agent a) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("displayAgent(%s)", a.getName()));

        fSelectedComponentLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedAgentLabel", a.getName()));
        fSelectionLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedAgentMetricBehaviourLabel"));
        fJumpLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedDoubleClickAgentMetricBehaviourLabel"));
        setPrimaryTable();
        setPrimaryTableMetricMode(false);
        fPrimaryTableModel.clearData();
        insertAgentResourceMetrics(fPrimaryTableModel);

        setToEnabledTableColors(fPrimaryTable);
        fPanelController.showPrimaryAndSecondary(PanelController.kGraph);

        if (fPrimaryTableModel.getRowCount() > 0)
            fPrimaryTable.setRowSelectionInterval(0, 0);

        // A resource alert query over the controller's historical range starts only when the
        // builder returns a query and resource alerting is enabled.
        MetricDataQuery mdq = fQueryBuilder.createResourceAlertMetricQuery(a.getAgentName(), fController
                .getHistoricalRange());
        if (mdq != null && fController.isResourceAlertingEnabled())
            fQueryExecutor.startQueryExecution(mdq, new ResourceAlertMetricDataNotification(fHelper, this, a.getName()));

    }

    /**
     * Resets the host sub-mode and sets fPrimary to true before branching, so alert updates go to
     * the primary table unless displayPhysicalHost turns that off. Virtual and physical hosts get
     * alert tables. Any other host shows only its CPU graph in the secondary area, with the hint
     * labels blanked.
     */
    private void displayHost(Host h) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("displayHost(%s)", h.getName()));
        fHostDisplayMode = HostDisplayMode.NONE;

        fSelectedComponentLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedHostLabel", h.getName()));
        fSelectionLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedHostAlertBehaviourLabel"));
        fJumpLabel.setText(Messages.getString("LocMapAlertMetricPanel.DoubleClickHostAlertBehaviourLabel"));
        fPrimary = true;
        setPrimaryTable();
        setToEnabledTableColors(fPrimaryTable);
        setToEnabledTableColors(fSecondaryTable);
        if (h instanceof VirtualHost)
            displayVirtualHost(h);
        else if (h instanceof PhysicalHost)
            displayPhysicalHost((PhysicalHost) h);
        else {
            fLog.debug("Host of unknown provenance");
            fSelectedComponentLabel.setText(Messages.getString("LocMapAlertMetricPanel.SelectedHostCPUMetricLabel", h.getName()));
            fSelectionLabel.setText("");
            fJumpLabel.setText("");
            fPrimaryTableModel.clearData();
            setHostResourceMetric();
            setToEnabledTableColors(fPrimaryTable);
            fPanelController.showSecondaryOnly(PanelController.kGraph);
        }
    }

    /**
     * Shows the cached host CPU metric as a graph and refreshes the header icon from its alert
     * status. With no cached value, the graph card falls back to the empty fGraphName label.
     */
    private void setHostResourceMetric() {
        MetricData md = fResourceMetricManager.getResourceMetric("% CPU Utilization (Host)");
        if (md != null) {
            IMetricSpecifier specifier = MetricSpecifierHelper.getMetricSpecifier(md.getAgentName(), md.getAgentMetric());
            updateHostResourceAlert(md);
            fGraph = LocMapUtil.getUnTitledGraph(fHelper, specifier, null);
            fPanelController.replaceGraph(fGraph);
        } else {
            fPanelController.replaceGraph(fGraphName);
        }
    }

    /**
     * Builds the alert metric path for the CPU resource metric from the host, process and agent
     * names of the metric's agent. It then asks the controller for that path's status and puts the
     * matching alert icon on the header label.
     */
    private void updateHostResourceAlert(MetricData md) {
        String metricPrefix = "SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)|Alerts|Triage Map Configurations|By Agent|"
                + md.getAgentName().getHost()
                + "|"
                + md.getAgentName().getProcess()
                + "|"
                + md.getAgentName().getAgentName() + ":APM Resources_% CPU Utilization (Host)";
        int alertStatus = fController.getResourceAlertStatus(metricPrefix);
        AlertType alertType = AlertType.getAlertTypeForAlertValue(alertStatus);
        fSelectedComponentLabel.setIcon(alertType.getIcon());
    }

    /**
     * The primary table, in mixed mode, holds the cached CPU metric row (if one exists) together
     * with the host's alerts. The secondary table, in short mode, starts empty and is filled when
     * a primary row is selected; selecting view row 0 triggers that fill at once.
     */
    private void displayVirtualHost(Host vh) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("Displaying virtual host(%s)", vh.getName()));

        fHostDisplayMode = HostDisplayMode.VIRTUAL;

        setPrimaryTable();
        setPrimaryTableMetricMode(true);
        fPrimaryTableModel.clearData();
        insertHostCPUResourceMetric(fPrimaryTableModel);
        fPrimaryTableModel.insertCatalystAlerts(vh.getAlerts());

        setSecondaryTableMode(false);
        fSecondaryTableModel.clearData();

        fPanelController.showPrimaryAndSecondary(PanelController.kTable);

        if (fPrimaryTableModel.getRowCount() > 0)
            fPrimaryTable.setRowSelectionInterval(0, 0);

    }

    /**
     * A physical host with no virtual hosts is shown like a virtual host. Otherwise the primary
     * table is hidden, fPrimary is set false so later alert events update the secondary table, and
     * the secondary table, in full mode, lists all alerts of the physical host.
     */
    private void displayPhysicalHost(PhysicalHost ph) {
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("Displaying Physical Host(%s)", ph.getName()));

        if (ph.getVirtualHosts().length == 0) {
            displayVirtualHost(ph);

        } else {
            fHostDisplayMode = HostDisplayMode.PHYSICAL;
            fSelectionLabel.setText("");
            fPrimaryTableModel.clearData();
            fSecondaryTableModel.clearData();
            fPrimary = false;
            fSecondaryTableModel.insertCatalystAlerts(ph.getAlerts());
            setSecondaryTableMode(true);
            fPanelController.showSecondaryOnly(PanelController.kTable);
         }
    }

    /**
     * Makes a table look inactive by painting both cells and selection in the plain table
     * background with a disabled foreground. It changes colours only, not the enabled state or the
     * selection mode.
     */
    private final void setToDisabledTableColors(JTable table) {

        Color colorTableBackground = UIManager.getColor("Table.background");
        Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground");
        // Falls back to the label's disabled foreground when the look and feel defines no disabled
        // foreground for buttons.
        if (colorButtonDisabledForeground == null)
            colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground");

        // Sets the table background color to disabled.
        table.setSelectionBackground(colorTableBackground);
        table.setSelectionForeground(colorButtonDisabledForeground);
        table.setBackground(colorTableBackground);
        table.setForeground(colorButtonDisabledForeground);
        table.getTableHeader().setForeground(colorButtonDisabledForeground);

    }

    /**
     * Undoes setToDisabledTableColors. It also enables the table and its header, allows row
     * selection and limits it to a single row, matching the single getSelectedRow reads in the
     * selection listeners.
     */
    private final void setToEnabledTableColors(JTable table) {

        table.setEnabled(true);
        table.getTableHeader().setEnabled(true);
        table.setRowSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSelectionBackground(UIManager.getColor("Table.selectionBackground"));
        table.setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
        table.setBackground(UIManager.getColor("Table.background"));
        table.setForeground(UIManager.getColor("Table.foreground"));
        table.getTableHeader().setForeground(UIManager.getColor("TableHeader.foreground"));
    }

    public void updateResourceAlertMetricData(String componentName, HashMap<MetricPrefix, HashSet<MetricData>> metricData) {
        // Noop
    }

 /**
  * Query results are replayed on the event dispatch thread through invokeLater.
  */
 public void updateMetricData(final String componentName, final HashMap<MetricPrefix, HashSet<MetricData>> metricData) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateMetricDataInternal(componentName, metricData);
            }
        });
    }

    /**
     * Looks up an alert definition for the component and attribute. When one exists, it starts an
     * alert query whose notifications go to the component model under the attribute name. A null
     * id means no alert is defined, and nothing starts.
     */
    private void checkAndStartAlerting(String componentName, String attributeName) {
        AESEAlertID alertId = fAlertService.lookupAppMapAlertName(componentName, attributeName);
        if (alertId != null) {
            AlertDataNotification alertNotify = new AlertDataNotification(attributeName, fComponentTableModel);
            fAlertService.startAlertQueryExecution(attributeName, alertId, alertNotify);
        }
    }

    /**
     * For each metric set in the result, the component model is rebuilt only when its row count
     * differs from the set size, so a repeated result of the same size does not restart alert
     * checks or reset the selection. For example, a 4-row table receiving 4 metrics is left
     * unchanged, while a set of 5 clears it, runs alert checks for the 5 names, inserts them and
     * selects row 0. With several prefixes, each set is compared with the count left by the
     * previous one.
     */
    private void updateMetricDataInternal(String componentName, HashMap<MetricPrefix, HashSet<MetricData>> metricData) {
        for (HashSet<MetricData> mds : metricData.values()) {

            if (fComponentTableModel.getRowCount() != mds.size()) {
                fComponentTableModel.clearData();
                for (MetricData md : mds) {

                    // Check for alerts and notify table model.
                    String attributeName = md.getMetric().getName();

                    checkAndStartAlerting(componentName, attributeName);

                }
                setToEnabledTableColors(fPrimaryTable);
                setToEnabledTableColors(fSecondaryTable);
                fComponentTableModel.insertHealthMetrics(mds, fController, fDisplayObject);
                fPanelController.showPrimaryAndSecondary(PanelController.kGraph);
                if (fComponentTableModel.getRowCount() > 0)
                    fPrimaryTable.setRowSelectionInterval(0, 0);
            }

        }
    }

    /**
     * Stops every running alert query and removes the header icon; called before any new object is
     * shown and when the panel is disabled.
     */
    private void clearOldDisplayMode() {
        fAlertService.stopAllAlertQueryExecution();
        fSelectedComponentLabel.setIcon(null);
    }

    /**
     * Restarts alert queries for each primary model row that has a metric, using the displayed
     * component's name; rows whose metric is null are skipped.
     */
    private void restartDisplayMode() {

        int rowCount = fPrimaryTableModel.getRowCount();
        for (int rowNr = 0; rowNr < rowCount; rowNr++) {
            Metric metric = fPrimaryTableModel.getMetric(rowNr);
            if (metric != null)
                checkAndStartAlerting(fDisplayComponentName, metric.getName());
        }
    }

    /**
     * Passes the mixed flag to the grouped model (true for virtual hosts, whose table holds alerts
     * and a metric row; false for agents). It then reapplies column widths 75 and 200, the initial
     * sort on column 0 and the sorter-aware tooltip renderers.
     */
    private void setPrimaryTableMetricMode(boolean mixed) {
        fPrimaryTableModel.setMode(mixed);
        TableColumn col = fPrimaryTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(75);
        col = fPrimaryTable.getColumnModel().getColumn(1);
        col.setPreferredWidth(200);

        fPrimaryTableSorter.sortByColumn(0, false);
        configureTooltips(fPrimaryTable, fPrimaryTableSorter, fPrimaryTableModel);
    }

    /**
     * The flag sets the detail model's short mode. True (a physical host, with the detail table
     * shown alone) turns short mode off; false (a virtual host, with the detail table beside the
     * primary one) turns it on. Column 0 gets width 50 either way, then the sort and the tooltip
     * renderers are reapplied.
     */
    private void setSecondaryTableMode(boolean primary) {
        if (primary) {
            fSecondaryTableModel.setShortMode(false);
            TableColumn col = fSecondaryTable.getColumnModel().getColumn(0);
            col.setPreferredWidth(50);
        } else {
            fSecondaryTableModel.setShortMode(true);
            TableColumn col = fSecondaryTable.getColumnModel().getColumn(0);
            col.setPreferredWidth(50);
        }

        fSecondaryTableSorter.sortByColumn(0, false);
        configureTooltips(fSecondaryTable, fSecondaryTableSorter, fSecondaryTableModel);
    }


    /**
     * Removes both listeners before adding the new one, so switching repeatedly to the same model
     * never attaches a listener twice.
     */
    private void changeClickHandler(JTable table, DetailMouseListener oldListener, DetailMouseListener newListener) {
        table.removeMouseListener(oldListener);
        table.removeMouseListener(newListener);
        table.addMouseListener(newListener);
    }

    /**
     * Installs per-class cell renderers that take their tooltips from the model. Each renderer
     * maps the view row through the sorter when one is given, or uses the row directly for the
     * unsorted component model. A tooltip is set only when the model returns a non-empty string.
     * Grouped cells always use renderers bound to the primary model and sorter, whichever model is
     * passed.
     */
    private void configureTooltips(final JTable table, final TableSorter_v2 tableSorter, final LocMapAlertTableModel model) {
        table.setDefaultRenderer(String.class, new javax.swing.table.TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
                int unsortedRow = tableSorter != null ? tableSorter.getSortIndex(row) : row;
                final String val = (String) value;
                // A fresh renderer is made per cell. For columns whose tooltip type is
                // ALERT_MESSAGE, the text is kept in a local override that getToolTipText returns,
                // instead of being passed to the superclass setter.
                TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer() {
                    private String fOverrideTooltip = null;

                    public String getToolTipText() {
                        return (fOverrideTooltip != null) ? fOverrideTooltip : super.getToolTipText();
                    }

                    public void setToolTipText(String text) {
                        if (model.getTooltipType(columnIndex) == LocMapAlertTableModel.TooltipType.ALERT_MESSAGE) {
                            fOverrideTooltip = text;
                        } else {
                            fOverrideTooltip = null;
                            super.setToolTipText(text);
                        }
                    }
                };
                JComponent answer = (JComponent) rend.getTableCellRendererComponent(table, val, isSelected, hasFocus,
                        row, columnIndex);
                String stringVal = model.getTooltip(unsortedRow, columnIndex);
                if (!StringUtils.isEmpty(stringVal))
                    rend.setToolTipText(stringVal);
                return answer;
            }
        });
        // Dates are right-aligned. Tooltips are handled as for strings, but without the
        // alert-message override.
        table.setDefaultRenderer(Date.class, new javax.swing.table.TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
                int unsortedRow = tableSorter != null ? tableSorter.getSortIndex(row) : row;
                final Date val = (Date) value;
                TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
                rend.setHorizontalAlignment(SwingConstants.RIGHT);
                JComponent answer = (JComponent) rend.getTableCellRendererComponent(table, val, isSelected, hasFocus,
                        row, columnIndex);
                String stringVal = model.getTooltip(unsortedRow, columnIndex);
                if (!StringUtils.isEmpty(stringVal))
                    rend.setToolTipText(stringVal);
                return answer;
            }
        });
        // Subclasses the AlertType icon renderer and returns itself after applying the model's
        // tooltip for the mapped row.
        table.setDefaultRenderer(AlertType.class, new AlertType.AlertTypeTableIconCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, columnIndex);
                int unsortedRow = tableSorter != null ? tableSorter.getSortIndex(row) : row;
                String stringVal = model.getTooltip(unsortedRow, columnIndex);
                if (!StringUtils.isEmpty(stringVal))
                    setToolTipText(stringVal);
                return this;
            }

        });
        table.setDefaultRenderer(GroupedAlertType.class, new GroupedAlertTypeTableCellRenderer(fPrimaryTableModel,
                fPrimaryTableSorter));
        table.setDefaultRenderer(GroupedString.class, new GroupedStringTableCellRenderer(fPrimaryTableModel,
                fPrimaryTableSorter));
    }

    /**
     * Stops alert queries, empties the grouped and detail models, and greys both tables. For a
     * frontend or backend, whose graph comes from the component model, the graph card is also
     * reset to the empty label.
     */
    private void disablePanel() {
        clearOldDisplayMode();
        fSecondaryTableModel.clearData();

        fPrimaryTableModel.clearData();
        setToDisabledTableColors(fPrimaryTable);
        setToDisabledTableColors(fSecondaryTable);

        if (fDisplayMode == DisplayMode.FRONTEND || fDisplayMode == DisplayMode.BACKEND) {
            fPanelController.replaceGraph(fGraphName);
        }
    }

    /**
     * Removes the data-model listener added in the constructor; the panel receives no further
     * data-model events after this.
     */
    public void tearDown() {
        fDataModel.removeListener(LocMapAlertMetricPanel.this);
    }

    /**
     * Refreshes, on the event dispatch thread, whatever part of the display shows cached resource
     * metrics. That is the CPU graph for a plain host, the CPU row for a virtual host, or the
     * agent metric list, which is rebuilt with row 0 reselected. Physical hosts with virtual
     * hosts, frontends, backends and NONE are left alone.
     */
    public void resourceMetricsChanged() {
        switch (fDisplayMode) {
        case HOST:
            switch (fHostDisplayMode) {
            case NONE:
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setHostResourceMetric();
                    }
                });
                break;

            case VIRTUAL:
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        insertHostCPUResourceMetric(fPrimaryTableModel);
                    }
                });
                break;
            }
            break;

        case AGENT:
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fPrimaryTableModel.clearData();
                    insertAgentResourceMetrics(fPrimaryTableModel);
                    if (fPrimaryTableModel.getRowCount() > 0)
                        fPrimaryTable.setRowSelectionInterval(0, 0);
                }
            });
            break;
        }
    }

    /**
     * Collects the cached value for each agent resource metric name, skipping names with no data,
     * and inserts the set; when nothing is cached, the model receives an empty set.
     */
    private void insertAgentResourceMetrics(LocMapAlertMetricTableModel model) {

        // get agent metrics
        HashSet<MetricData> resourceMetrics = new HashSet<MetricData>();
        for (final String metricName : agentResourceMetricNames) {
            MetricData md = fResourceMetricManager.getResourceMetric(metricName);
            if (md != null)
                resourceMetrics.add(md);
        }
        model.insertHealthMetrics(resourceMetrics, fController, fDisplayObject);
    }

    /**
     * Passes the cached host CPU metric to insertMetricIfAbsent; nothing happens when no value is
     * cached.
     */
    private void insertHostCPUResourceMetric(LocMapAlertMetricTableModel model) {

        MetricData md = fResourceMetricManager.getResourceMetric("% CPU Utilization (Host)");
        if (md != null)
            model.insertMetricIfAbsent(md);
    }
    
    
    /**
     * Maps the alert types for values 1, 2 and 3 to the message keys for OK, caution and danger
     * tooltips.
     */
    private void loadAPMAlertLevelTooltips() {
        fAlertLevelTooltip.put(AlertType.getAlertTypeForAlertValue(1), "Map.Tooltip.AlertLevel.OK");
        fAlertLevelTooltip.put(AlertType.getAlertTypeForAlertValue(2), "Map.Tooltip.AlertLevel.Caution");
        fAlertLevelTooltip.put(AlertType.getAlertTypeForAlertValue(3), "Map.Tooltip.AlertLevel.Danger");
    }

    private enum DisplayMode {
        NONE, HOST, AGENT, FRONTEND, BACKEND
    }

    private enum HostDisplayMode {
        NONE, PHYSICAL, VIRTUAL
    }

    /**
     * Shows or hides the primary scroll pane and the secondary card panel by adding them to or
     * removing them from the body's BorderLayout, and swaps the component in the secondary graph
     * card.
     */
    private static class PanelController {
        static final String kGraph = "graph";
        static final String kTable = "table";
        private final JPanel bodyPanel;
        private final JComponent primaryPanel;
        private final JPanel secondaryPanel;
        /**
         * Component currently in the graph card; replaceGraph has to remove exactly this one
         * before it adds the next, so it is tracked here.
         */
        private JComponent secondaryContent;

        private PanelController(JPanel body, JComponent primary, JPanel secondary, JComponent secondaryContent) {
            this.bodyPanel = body;
            this.primaryPanel = primary;
            this.secondaryPanel = secondary;
            this.secondaryContent = secondaryContent;
        }

        /**
         * Hiding also removes the panel from the body, which clears its parent so that showPanel
         * can add it again later.
         */
        private void hidePanel(JComponent panel) {
            panel.setVisible(false);
            bodyPanel.remove(panel);
        }

        /**
         * Adds the panel only when it has no parent, so showing an area that is already shown
         * changes nothing.
         */
        private void showPanel(JComponent panel, final String constraint) {
            if (panel.getParent() == null) {
                bodyPanel.add(panel, constraint);
                panel.setVisible(true);
            }
        }

        /**
         * Switches the secondary card by name, kGraph or kTable; a choice made while the card
         * panel is removed takes effect when it is shown again.
         */
        void selectSecondary(String tag) {
            CardLayout c = (CardLayout) secondaryPanel.getLayout();
            c.show(secondaryPanel, tag);
        }

        void showPrimaryOnly() {
            hidePanel(secondaryPanel);
            showPanel(primaryPanel, BorderLayout.WEST);
            bodyPanel.validate();
        }

        /**
         * Adds the secondary area before the primary one, picks the card, then validates so the
         * changed BorderLayout is laid out again.
         */
        void showPrimaryAndSecondary(String tag) {
            showPanel(secondaryPanel, BorderLayout.CENTER);
            showPanel(primaryPanel, BorderLayout.WEST);
            selectSecondary(tag);
            bodyPanel.validate();
        }

        void showSecondaryOnly(String tag) {
            hidePanel(primaryPanel);
            showPanel(secondaryPanel, BorderLayout.CENTER);
            selectSecondary(tag);
            bodyPanel.validate();
        }

        /**
         * Removes the previous graph card and adds the new component under the same kGraph name,
         * then shows it. Passing fGraphName puts the empty label back as the graph card.
         */
        void replaceGraph(JComponent graphPanel) {
            secondaryPanel.remove(secondaryContent);
            secondaryPanel.add(graphPanel, kGraph);
            secondaryContent = graphPanel;
            selectSecondary(kGraph);
        }
    }
}
