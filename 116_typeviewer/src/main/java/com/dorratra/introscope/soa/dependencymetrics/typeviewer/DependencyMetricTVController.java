/*
 * Builds and drives a Swing panel that shows a sortable, read-only table of dependency metrics
 * above three deviation graphs: ART, usage (RPI) and errors (EPI). The constructor creates three
 * editor and preview-view pairs, and initialize then lays out the table, the split pane and the
 * graph panels, with empty placeholder graphs. displayItem pushes the chosen item into the table
 * model and, when the query range changes, releases the graph figures so that refreshGraphPanel
 * rebuilds them. Table selection changes call refreshGraphPanel directly, which turns the selected
 * rows into three metric arrays and either creates each enabled graph or swaps its data source.
 * teardown releases figures and views and stops the model's fetch session.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingView;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.GraphHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class DependencyMetricTVController implements IDependencyMetricConstants {

	/**
	 * Passed only to the table model's constructor; nothing else here reads it.
	 */
	private final int fTypeViewerType;

	private final TypeViewerHelper fHelper;

	private JPanel fDependencyTVPanel;

	private JPanel fMetricTablePanel;

	private JPanel fDeviationGraphPanel;

	private JPanel fTopGraphPanel, fBottomGraphPanel;

	private JPanel fARTGraphPanel, fEPIGraphPanel, fRPIGraphPanel;

	/**
	 * Hold the title label texts, which initialize sets and the update methods reuse as accessible
	 * names for newly created graph figures.
	 */
	private String fARTString = "", fEPIString = "", fRPIString = "";

	private JTable fMetricsTable;

	private ExtendedJSplitPane fSplitPane;

	private DependencyMetricTableModel fMetricDataTableModel;

	private UneditableTableSorter fTableSorter;

	private JScrollPane fTableScroller;

	/**
	 * Range last accepted by displayItem; it stays null until the first call, so the placeholder
	 * graphs built in initialize receive a null range.
	 */
	private HistoricalQueryRange fHistoricalQueryRange;

	private Metric[] fARTMetrics;

	private Metric[] fRPIMetrics;

	private Metric[] fEPIMetrics;

	/**
	 * Current graph figures; null until first built and again after teardownGraphFigure or
	 * teardown, and that null is what makes the update methods create a new figure instead of
	 * swapping its data source.
	 */
	private AMetricViewerFigure fARTGraphFigure, fRPIGraphFigure,
			fEPIGraphFigure;

	/**
	 * Editors and preview views are created once in the constructor and outlive every figure; only
	 * the figure shown inside each view is replaced.
	 */
	private final FigureInteractionDrawingEditor fARTGraphFigureEditor;

	private final FigureInteractionDrawingEditor fRPIGraphFigureEditor;

	private final FigureInteractionDrawingEditor fEPIGraphFigureEditor;

	private final ThornhillPreviewDrawingView fARTGraphFigureThornhillPreviewDrawingView;

	private final ThornhillPreviewDrawingView fRPIGraphFigureThornhillPreviewDrawingView;

	private final ThornhillPreviewDrawingView fEPIGraphFigureThornhillPreviewDrawingView;

	private final DependencyMetricTVProperties fProps;

	private final IModuleFeedbackChannel fLogger;

	private final DependencyMetricTVHelper fDependencyMetricTVHelper;

	/**
	 * Item last accepted by displayItem, compared by reference to detect a new selection.
	 */
	private IThornhillItem fSelectedItem;

	public DependencyMetricTVController(
			DependencyMetricTVHelper aDependencyMetricTVHelper, int aTypeViewerType) {

		this.fDependencyMetricTVHelper = aDependencyMetricTVHelper;

		fHelper = fDependencyMetricTVHelper.getTypeViewerHelper();

		fProps = fDependencyMetricTVHelper.getDependencyMetricTVProperties();

		fLogger = fHelper.getFeedback();

		fTypeViewerType = aTypeViewerType;

		fLogger.debug(Messages
				.getString("DependencyMetricTVController.TVControllerStartMsg_Log"));

		// Replaced again inside initialize; the panel returned by getDependencyTVPanel is the one
		// built there.
		fDependencyTVPanel = new JPanel();

		// initialize the ART deviation graph
		fARTGraphFigureEditor = new FigureInteractionDrawingEditor(fHelper
				.getGenericServices());
		fARTGraphFigureThornhillPreviewDrawingView = new ThornhillPreviewDrawingView(
				fHelper.getGenericServices(), fHelper
						.getUserInterfaceServices().getThornhillUserInterface(),
				fARTGraphFigureEditor);
		// The view is attached to the editor before its tool is reset, and the same order is
		// repeated for the RPI and EPI pairs below.
		fARTGraphFigureEditor
				.setView(fARTGraphFigureThornhillPreviewDrawingView);
		((FigureInteractionTool) fARTGraphFigureEditor.tool()).reset();

		// initialize the usage deviation graph
		fRPIGraphFigureEditor = new FigureInteractionDrawingEditor(fHelper
				.getGenericServices());
		fRPIGraphFigureThornhillPreviewDrawingView = new ThornhillPreviewDrawingView(
				fHelper.getGenericServices(), fHelper
						.getUserInterfaceServices().getThornhillUserInterface(),
				fRPIGraphFigureEditor);
		fRPIGraphFigureEditor
				.setView(fRPIGraphFigureThornhillPreviewDrawingView);
		((FigureInteractionTool) fRPIGraphFigureEditor.tool()).reset();

		// initialize the errors deviation graph
		fEPIGraphFigureEditor = new FigureInteractionDrawingEditor(fHelper
				.getGenericServices());
		fEPIGraphFigureThornhillPreviewDrawingView = new ThornhillPreviewDrawingView(
				fHelper.getGenericServices(), fHelper
						.getUserInterfaceServices().getThornhillUserInterface(),
				fEPIGraphFigureEditor);
		fEPIGraphFigureEditor
				.setView(fEPIGraphFigureThornhillPreviewDrawingView);
		((FigureInteractionTool) fEPIGraphFigureEditor.tool()).reset();

		// The model has to exist before initialize runs, because initialize wraps it in the table
		// sorter.
		fMetricDataTableModel = new DependencyMetricTableModel(
				fDependencyMetricTVHelper, fTypeViewerType);
		// Set up the dependency metrics panel
		// and initialize it
		initialize();

		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerEndMsg_Log"));
	}

	private void initialize() {
		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerInitStartMsg_Log"));

		fDependencyTVPanel = new JPanel(new BorderLayout());

		fMetricTablePanel = new JPanel(new BorderLayout());

		fDeviationGraphPanel = new JPanel();

		// create the table with the sorter
		fTableSorter = new UneditableTableSorter(fMetricDataTableModel);

		fMetricsTable = new TooltipSavyJTable(fTableSorter);

		fMetricsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fMetricsTable.setBorder(BorderFactory.createEmptyBorder());
		fMetricsTable.setBackground(Color.BLUE);
		fMetricsTable.setForeground(Color.RED);

		fTableSorter.setTableHeader(fMetricsTable.getTableHeader());

		// special comparator for Object columns
		fTableSorter.setColumnComparator(Object.class,
				TableSorter_v2.COMPARABLE_COMAPRATOR);

		// Swaps in the sorter's sorted selection model; the listener below is added after this
		// swap so it sits on the model the table really uses, and valueChanged compares event
		// sources against that same model.
		fMetricsTable.setSelectionModel(fTableSorter.getSortedSelectionModel());

		TableRowSelected tableSelectionListener = new TableRowSelected(
				fMetricsTable);

		fMetricsTable.getSelectionModel().addListSelectionListener(
				tableSelectionListener);
		// One object serves as both the selection listener, which refreshes the graphs, and the
		// mouse listener, which handles double clicks.
		fMetricsTable.addMouseListener(tableSelectionListener);

		fTableScroller = new JScrollPane(fMetricsTable);

		fMetricTablePanel.add(fTableScroller, BorderLayout.CENTER);

		// create the vertical split pane
		fSplitPane = new ExtendedJSplitPane(JSplitPane.VERTICAL_SPLIT);
		fSplitPane.setOneTouchExpandable(false);
		fSplitPane.setEnabled(true);

		fSplitPane.setTopComponent(fMetricTablePanel);
		fSplitPane.setBottomComponent(fDeviationGraphPanel);

		// and put a visually pleasing ratio on the split pane
		fSplitPane.setRelativeSize(.25);

		// dummy up the graphs until there's a selection.
		buildDummyGraph(fARTGraphFigure,
				fARTGraphFigureThornhillPreviewDrawingView, fARTGraphFigureEditor);
		// The figure fields are still null here, and buildDummyGraph does not assign them, so the
		// first refresh still takes the create path; the placeholders get an empty metric array.
		buildDummyGraph(fRPIGraphFigure,
				fRPIGraphFigureThornhillPreviewDrawingView, fRPIGraphFigureEditor);
		buildDummyGraph(fEPIGraphFigure,
				fEPIGraphFigureThornhillPreviewDrawingView, fEPIGraphFigureEditor);

		// Horizontal gap in pixels between the RPI and EPI graphs in the bottom row.
		int gap = 10;

		// No top border; 13 pixels on the left, bottom and right, painted in the default
		// background colour.
		fDeviationGraphPanel.setBorder(BorderFactory.createMatteBorder(0, 13,
				13, 13, kDefaultBackGround));
		// Two equal rows: the ART graph alone on top, and the RPI and EPI graphs side by side
		// below.
		fDeviationGraphPanel.setLayout(new GridLayout(2, 1));
		fDeviationGraphPanel.setBackground(kDefaultBackGround);

		fTopGraphPanel = new JPanel(new BorderLayout());
		fTopGraphPanel.setBackground(kDefaultBackGround);

		fBottomGraphPanel = new JPanel(new GridLayout(1, 2, gap, 0));
		fBottomGraphPanel.setBackground(kDefaultBackGround);

		fARTGraphPanel = new JPanel(new BorderLayout());
		fARTGraphPanel.setBackground(kDefaultBackGround);
		JLabel lblharts = new JLabel(
				Messages
						.getString("DependencyMetricTVController.MetricARTDeviationTitle"),
				SwingConstants.CENTER);
		// The label text is kept so the ART figure can later be given the same accessible name.
		fARTString = lblharts.getText();
		fARTGraphPanel.add(lblharts, BorderLayout.NORTH);
		fARTGraphPanel.add(fARTGraphFigureThornhillPreviewDrawingView,
				BorderLayout.CENTER);

		// add graphs to the performance panel
		fRPIGraphPanel = new JPanel(new BorderLayout());
		fRPIGraphPanel.setBackground(kDefaultBackGround);
		JLabel lblRPI = new JLabel(
				Messages
						.getString("DependencyMetricTVController.MetricUsageDeviationTitle"),
				SwingConstants.CENTER);
		fRPIString = lblRPI.getText();
		fRPIGraphPanel.add(lblRPI, BorderLayout.NORTH);
		fRPIGraphPanel.add(fRPIGraphFigureThornhillPreviewDrawingView,
				BorderLayout.CENTER);

		fEPIGraphPanel = new JPanel(new BorderLayout());
		fEPIGraphPanel.setBackground(kDefaultBackGround);
		JLabel lblEPI = new JLabel(
				Messages
						.getString("DependencyMetricTVController.MetricErrorsDeviationTitle"),
				SwingConstants.CENTER);
		fEPIString = lblEPI.getText();
		fEPIGraphPanel.add(lblEPI, BorderLayout.NORTH);
		fEPIGraphPanel.add(fEPIGraphFigureThornhillPreviewDrawingView,
				BorderLayout.CENTER);

		fTopGraphPanel.add(fARTGraphPanel);

		fBottomGraphPanel.add(fRPIGraphPanel);

		fBottomGraphPanel.add(fEPIGraphPanel);

		fDeviationGraphPanel.add(fTopGraphPanel);

		fDeviationGraphPanel.add(fBottomGraphPanel);

		fMetricTablePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0,
				Color.GRAY));
		fSplitPane.setTopComponent(fMetricTablePanel);
		fSplitPane.setBottomComponent(fDeviationGraphPanel);

		// and put a visually pleasing ratio on the split pane
		fSplitPane.setRelativeSize(.25);
		// The split pane is the only child of the outer panel, filling its centre.
		fDependencyTVPanel.add(fSplitPane, BorderLayout.CENTER);
		fSplitPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1,
				Color.GRAY));
		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerInitEndMsg_Log"));
	}

	/**
	 * Diplay the passed in item and render the graphs in the passed in time
	 * range.
	 * 
	 * @param aSelectedItem
	 *            Item to display in this panel
	 * @param aHistoricalQueryRange
	 *            The time range over which to render our graphs.
	 * @throws ConnectionException
	 */
	public void displayItem(IThornhillItem aSelectedItem,
			HistoricalQueryRange aHistoricalQueryRange)
			throws ConnectionException {
		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerDisplayItemStartMsg_Log"));

		// Both checks compare references, so the same item with an equal but distinct range object
		// gets past this return and is then spared the graph rebuild further down.
		if ((aSelectedItem == fSelectedItem)
				&& (fHistoricalQueryRange == aHistoricalQueryRange)) {
			return;
		}

		// make sure the dependency metrics are fetched
		fMetricDataTableModel.fetchDependencyMetric();

		// A fetch session is started on every call that gets past the early return; teardown is
		// where it is stopped.
		fMetricDataTableModel.startModelFetchSession();

		// The model receives the item only when the reference changed; a new range alone keeps the
		// model's current item.
		if (aSelectedItem != fSelectedItem) {
			fMetricDataTableModel.applyThornhillItem(aSelectedItem);
		}

		// do a simple query to decide if we need to replaceany of the graphs
		boolean graphNeedsUpdate = true;

		// Graphs are rebuilt unless a previous range exists and equals the new one. For example,
		// the first call rebuilds because the previous range is null, while a later call with an
		// equal range and a new item updates only the table, leaving the graphs on their old
		// metrics until the table selection changes.
		if ((fHistoricalQueryRange != null)
				&& aHistoricalQueryRange.equals(fHistoricalQueryRange)) {
			graphNeedsUpdate = false;
		}

		// Stored before refreshGraphPanel because the update methods read fHistoricalQueryRange
		// when they create figures.
		fHistoricalQueryRange = aHistoricalQueryRange;
		fSelectedItem = aSelectedItem;

		// teardownGraphFigure nulls the figures, so the update methods called by refreshGraphPanel
		// build fresh ones with the new range instead of only swapping their data sources.
		if (graphNeedsUpdate) {
			// cleanup the graph
			teardownGraphFigure();

			// Build the new panel
			refreshGraphPanel();
		}

		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerDisplayItemEndMsg_Log"));
	}

	/**
	 * Reached from displayItem after the figures were released, and from the table listener with
	 * the figures still in place, so the same call either creates or updates the graphs.
	 */
	private void refreshGraphPanel() {

		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerRefreshGraphPanelStartMsg_Log"));

		fTableSorter.getSelectedRows();

		// Has to run before the three updates, which read the metric arrays it fills.
		updateSelectedMetrics();

		updateARTGraph(fARTMetrics);

		updateRPIGraph(fRPIMetrics);

		updateEPIGraph(fEPIMetrics);

		fHelper
				.getFeedback()
				.debug(
						Messages
								.getString("DependencyMetricTVController.TVControllerRefreshGraphPanelEndMsg_Log"));
	}

	/**
	 * For each selected row, parses the row label into a MetricPrefix and builds one metric per
	 * graph from that prefix and the metric name held in the properties. Two selected rows give
	 * three arrays of two metrics each, in row order; an empty selection gives three empty arrays.
	 */
	private void updateSelectedMetrics() {

		// Indices come from the sorter's selection model and are passed straight to getDataForRow.
		int[] selectedRows = fTableSorter.getSelectedRows();

		List artmetricslist = new ArrayList();
		List rpimetricslist = new ArrayList();
		List epimetricslist = new ArrayList();
		MetricPrefix metricPrefix = null;

		for (int i = 0; i < selectedRows.length; i++) {
			try {
				// On a badly formed label the stack trace is printed and the loop goes on with
				// metricPrefix still holding the previous row's prefix, or null on the first row.
				metricPrefix = MetricPrefix
						.getMetricPrefix(fMetricDataTableModel.getDataForRow(
								selectedRows[i]).getLabel());
			} catch (BadlyFormedNameException e) {
				e.printStackTrace();
			}
			artmetricslist.add(Metric.getMetric(metricPrefix, fProps
					.getARTDeviationMetricName()));
			rpimetricslist.add(Metric.getMetric(metricPrefix, fProps
					.getUsageDeviationMetricName()));
			epimetricslist.add(Metric.getMetric(metricPrefix, fProps
					.getErrorsDeviationMetricName()));
		}

		// Arrays are sized from the lists and the lists are cleared once copied.
		fARTMetrics = new Metric[artmetricslist.size()];
		fRPIMetrics = new Metric[rpimetricslist.size()];
		fEPIMetrics = new Metric[epimetricslist.size()];

		artmetricslist.toArray(fARTMetrics);
		artmetricslist.clear();
		rpimetricslist.toArray(fRPIMetrics);
		rpimetricslist.clear();
		epimetricslist.toArray(fEPIMetrics);
		epimetricslist.clear();
	}

	/**
	 * Releases and nulls each existing figure while keeping the views and editors; unlike teardown
	 * it does not tear down the preview views.
	 */
	private void teardownGraphFigure() {
		if (fARTGraphFigure != null) {
			fARTGraphFigure.release();
			fARTGraphFigure = null;
		}

		if (fRPIGraphFigure != null) {
			fRPIGraphFigure.release();
			fRPIGraphFigure = null;
		}

		if (fEPIGraphFigure != null) {
			fEPIGraphFigure.release();
			fEPIGraphFigure = null;
		}

	}

	/**
	 * Shows a figure built from an empty metric array and the current range in the given view,
	 * then resets the editor's tool; any failure is logged rather than thrown.
	 */
	private void buildDummyGraph(AMetricViewerFigure aBasicGraphFigure,
			ThornhillPreviewDrawingView aSystemGraphFigureTPDV,
			FigureInteractionDrawingEditor aSystemGraphFigureEditor) {
		try {
			aSystemGraphFigureTPDV.setFigure(GraphHelper.getFigure(fHelper,
					new Metric[0], fHistoricalQueryRange,
					aSystemGraphFigureTPDV));
			((FigureInteractionTool) aSystemGraphFigureEditor.tool()).reset();
		} catch (Exception e) {
			fHelper
					.getFeedback()
					.error(Messages
							.getString("DependencyMetricTVController.CreateRPIDeviationGraphError_Log"));
			fHelper.getFeedback().verbose(e);
		}
	}

	/**
	 * With no figure and the graph enabled, builds one from the data source and current range,
	 * installs it in the view, names it and resets the tool. With a figure and the graph enabled,
	 * only its data source is swapped. With the graph disabled, nothing changes. Failures are
	 * logged, not thrown.
	 */
	private void updateRPIGraph(Metric[] aMetrics) {
		MetricDataSource metricDataMetricSource = GraphHelper
				.getMetricDataSourceForMetrics(aMetrics);

		// if the graph is empty and it needs to exist, recreate it
		// otherwise, update it!
		if ((fRPIGraphFigure == null) && fProps.isRPIDeviationGraphEnable()) {
			try {
				fHelper
						.getFeedback()
						.debug(
								Messages
										.getString("DependencyMetricTVController.RPIGraphRecreateMsg_Log"));
				fRPIGraphFigure = GraphHelper.getFigure(fHelper,
						metricDataMetricSource, fHistoricalQueryRange,
						fRPIGraphFigureThornhillPreviewDrawingView);
				fRPIGraphFigureThornhillPreviewDrawingView
						.setFigure(fRPIGraphFigure);
				setFigureAccessibleName(fRPIGraphFigure, fRPIString);
				((FigureInteractionTool) fRPIGraphFigureEditor.tool()).reset();
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages
										.getString(
												"DependencyMetricTVController.CreateGraphError_Log",
												aMetrics[0]));
				fHelper.getFeedback().verbose(e);
			}
		} else {
			try {
				if (fProps.isRPIDeviationGraphEnable()) {
					GraphHelper.setMetricDataSource(fRPIGraphFigure,
							metricDataMetricSource);
				}
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages
										.getString(
												"DependencyMetricTVController.UpdateGraphError_Log",
												aMetrics[0]));
				fHelper.getFeedback().verbose(e);
			}
		}

	}

	/**
	 * Same create-or-swap rule as updateRPIGraph, applied to the EPI figure, view, editor and
	 * enable flag.
	 */
	private void updateEPIGraph(Metric[] aMetrics) {
		MetricDataSource metricDataMetricSource = GraphHelper
				.getMetricDataSourceForMetrics(aMetrics);

		// if the graph is empty and it needs to exist, recreate it
		// otherwise, update it!
		if ((fEPIGraphFigure == null) && fProps.isEPIDeviationGraphEnable()) {
			try {
				fHelper
						.getFeedback()
						.debug(
								Messages
										.getString("DependencyMetricTVController.EPIGraphRecreateMsg_Log"));
				fEPIGraphFigure = GraphHelper.getFigure(fHelper,
						metricDataMetricSource, fHistoricalQueryRange,
						fEPIGraphFigureThornhillPreviewDrawingView);
				fEPIGraphFigureThornhillPreviewDrawingView
						.setFigure(fEPIGraphFigure);
				setFigureAccessibleName(fEPIGraphFigure, fEPIString);
				((FigureInteractionTool) fEPIGraphFigureEditor.tool()).reset();
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages
										.getString(
												"DependencyMetricTVController.CreateGraphError_Log",
												aMetrics[0]));
				fHelper.getFeedback().verbose(e);
			}
		} else {
			try {
				if (fProps.isEPIDeviationGraphEnable()) {
					GraphHelper.setMetricDataSource(fEPIGraphFigure,
							metricDataMetricSource);
				}
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages
										.getString(
												"DependencyMetricTVController.UpdateGraphError_Log",
												aMetrics[0]));
				fHelper.getFeedback().verbose(e);
			}
		}
	}

	/**
	 * Same create-or-swap rule as updateRPIGraph, applied to the ART figure, view, editor and
	 * enable flag.
	 */
	private void updateARTGraph(Metric[] aMetrics) {
		MetricDataSource metricDataMetricSource = GraphHelper
				.getMetricDataSourceForMetrics(aMetrics);

		// if the graph is empty and it needs to exist, recreate it
		// otherwise, update it!
		if ((fARTGraphFigure == null) && fProps.isARTDeviationGraphEnable()) {
			try {
				fHelper
						.getFeedback()
						.debug(
								Messages
										.getString("DependencyMetricTVController.ARTGraphRecreateMsg_Log"));
				fARTGraphFigure = GraphHelper.getFigure(fHelper,
						metricDataMetricSource, fHistoricalQueryRange,
						fARTGraphFigureThornhillPreviewDrawingView);
				fARTGraphFigureThornhillPreviewDrawingView
						.setFigure(fARTGraphFigure);
				setFigureAccessibleName(fARTGraphFigure, fARTString);
				((FigureInteractionTool) fARTGraphFigureEditor.tool()).reset();
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages
										.getString(
												"DependencyMetricTVController.CreateGraphError_Log",
												aMetrics[0]));
				fHelper.getFeedback().verbose(e);
			}
		} else {
			try {
				if (fProps.isARTDeviationGraphEnable()) {
					GraphHelper.setMetricDataSource(fARTGraphFigure,
							metricDataMetricSource);
				}
			} catch (Exception e) {
				fHelper
						.getFeedback()
						.error(
								Messages
										.getString(
												"DependencyMetricTVController.UpdateGraphError_Log",
												aMetrics[0]));
				fHelper.getFeedback().verbose(e);
			}
		}
	}

	/**
	 * Only these two figure types take an accessible name; a figure of any other type is left
	 * unnamed.
	 */
	private void setFigureAccessibleName(AMetricViewerFigure aFigure,
			String aName) {
		if (aFigure instanceof LiveGraphViewerFigure) {
			((LiveGraphViewerFigure) aFigure).setAccessibleName(aName);
		} else if (aFigure instanceof HistoricalGraphMetricViewerFigure) {
			((HistoricalGraphMetricViewerFigure) aFigure)
					.setAccessibleName(aName);
		}
	}

	/**
	 * Releases the graphs, empties the panels and stops the table model's
	 * fetch session.
	 */
	public void teardown() {
		// A preview view is torn down only when its figure exists, and before that figure is
		// released.
		if (fARTGraphFigure != null) {
			// teardown the thornhill preview
			fARTGraphFigureThornhillPreviewDrawingView.teardown();
			// cleanup the graph
			fARTGraphFigure.release();
			fARTGraphFigure = null;
		}

		if (fRPIGraphFigure != null) {
			// teardown the thornhill preview
			fRPIGraphFigureThornhillPreviewDrawingView.teardown();
			// cleanup the graph
			fRPIGraphFigure.release();
			fRPIGraphFigure = null;
		}

		if (fEPIGraphFigure != null) {
			// teardown the thornhill preview
			fEPIGraphFigureThornhillPreviewDrawingView.teardown();
			// cleanup the graph
			fEPIGraphFigure.release();
			fEPIGraphFigure = null;
		}
		// Removing the children detaches the graphs and the split pane from the panel handed out
		// by getDependencyTVPanel.
		fDeviationGraphPanel.removeAll();
		fDependencyTVPanel.removeAll();
		fHelper.teardown();
		// Ends the fetch session that displayItem starts.
		fMetricDataTableModel.stopModelFetchSession();
	}

	/**
	 * 
	 * @return the dependency type viewer panel
	 */
	public JPanel getDependencyTVPanel() {
		return fDependencyTVPanel;
	}

	/**
	 * 
	 * @return the model
	 */
	public DependencyMetricTableModel getMetricDataTableModel() {
		return fMetricDataTableModel;
	}

	/**
	 * Attached in initialize to both the table's sorted selection model and its mouse events.
	 */
	private class TableRowSelected extends MouseAdapter implements
			ListSelectionListener {
		private JTable table;

		public TableRowSelected(JTable aTable) {
			table = aTable;
		}

		public void valueChanged(ListSelectionEvent aListSelectionEvent) {
			// Ignores intermediate events while a selection is still being changed, so the graphs
			// refresh once per finished change.
			if (aListSelectionEvent.getValueIsAdjusting())
				return;

			// Refreshes only for events from the table's current selection model, and only while
			// row selection is allowed.
			if ((aListSelectionEvent.getSource() == table
					.getSelectionModel())
					&& (table.getRowSelectionAllowed())) {
				refreshGraphPanel();
			}

		}

		/**
		 * Double click row handler. Jumps to the hyperlink for the metric
		 * prefix of the clicked row.
		 * 
		 * @param aMouseEvent -
		 *            the event generated by the mouse
		 */
		public void mouseClicked(MouseEvent aMouseEvent) {
			if (aMouseEvent.getClickCount() == 2) {
				fLogger
						.debug(Messages
								.getString("DependencyMetricTVController.ShowOperationMsg_Log"));

				// rowAtPoint returns a view row, or -1 when the point is over no row; it is mapped
				// to a model row through the sorter when one exists.
				int row = table.rowAtPoint(aMouseEvent.getPoint());
				try {
					int sortedtoreal = (fTableSorter != null ? fTableSorter
							.getSortIndex(row) : row);
					MetricPrefix prefix = null;
					// If the label cannot be parsed, prefix stays null and is still passed to
					// jumpToHyperlink, whose exceptions are logged.
					try {
						prefix = MetricPrefix
								.getMetricPrefix(fMetricDataTableModel
										.getDataForRow(sortedtoreal).getLabel());
					} catch (BadlyFormedNameException e) {
						e.printStackTrace();
					}

					try {
						HyperlinkHelper.jumpToHyperlink(fHelper, prefix);
					} catch (Exception ex) {
						fLogger
								.error(
										Messages
												.getString("DependencyMetricTVController.HyperlinkError_Log"),
										ex);
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					// Index errors from the row mapping or the model lookup are logged verbosely
					// and the click is otherwise ignored.
					fLogger.verbose(ex);
				}
			}
		}
	}

	/**
	 * Sorter that refuses every cell edit and reports selected rows from its sorted selection
	 * model.
	 */
	private class UneditableTableSorter extends TableSorter_v2 {

		private static final long serialVersionUID = 2194303088761212191L;

		/**
		 * Walks from the lowest to the highest selected index and collects every index still
		 * selected. Selection {2, 5} makes a 4-slot scratch array, finds j = 2 and returns [2, 5];
		 * an empty selection returns a zero-length array. It reads the outer fTableSorter, which
		 * is this same object because initialize creates the only instance.
		 */
		public int[] getSelectedRows() {
			DependencyMetricTableModel model = (DependencyMetricTableModel) this
					.getTableModel();
			if (fTableSorter.getSortedSelectionModel().isSelectionEmpty()) {
				return new int[0];
			}
			int startingRow = fTableSorter.getSortedSelectionModel()
					.getMinSelectionIndex();
			int endingRow = fTableSorter.getSortedSelectionModel()
					.getMaxSelectionIndex();

			int temp[] = new int[endingRow - startingRow + 1];

			int j = 0;

			for (int row = startingRow; row <= endingRow; row++) {
				if (fTableSorter.getSortedSelectionModel().isSelectedIndex(row)) {
					temp[j++] = row;
				}
			}

			int retVal[] = new int[j];

			System.arraycopy(temp, 0, retVal, 0, j);

			return retVal;
		}

		// Constructor
		public UneditableTableSorter(TableModel aTableModel) {
			super(aTableModel);
		}

		// cells are never editable
		public boolean isCellEditable(int row, int col) {
			// Every cell is read-only, whatever the row or column.
			return false;
		}

	}

}
