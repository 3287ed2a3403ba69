package com.dorratra.introscope.ui.dataviewer;

import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.ChartDataViewSeries;
import com.klg.jclass.chart.ChartText;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCHLOCChartFormat;
import com.klg.jclass.chart.JCLabelGenerator;
import com.klg.jclass.chart.JCSymbolStyle;
import com.klg.jclass.chart.JCTimeSeriesDataIndex;
import com.klg.jclass.chart.JCValueLabel;
import com.klg.jclass.chart.TimeSeriesDataManageable;
import com.klg.jclass.chart.TimeSeriesDataManager;
import com.klg.jclass.chart.TimeSeriesDataModel;
import com.klg.jclass.chart.TimeSeriesDataSupport;
import com.klg.jclass.chart.TimeSeriesDataView;
import com.klg.jclass.chart.TimeSeriesDataViewSeries;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.AGraphTimeSeriesDataPoint;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesSubscriptionDataModelAdapter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.IGraphTimeSeriesDataConsumer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.IGraphTimeSeriesDataProducer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.ILinkingGraphTimeSeriesDataProducer;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEUIConstants;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.ui.IGraphLegendServices;
import com.dorratra.introscope.ui.IGraphTimeSeriesDataManager;
import com.dorratra.introscope.ui.jcchart.JCChartStylePickerLogic;
import com.dorratra.introscope.ui.jcchart.KJCChartIntroscopeConstants;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.filter.JournaledUserControlledSubscriptionSetSorter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.mouse.LeftClickPropagator;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.util.Range;
import com.dorratra.util.Scale;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.properties.NotifyingIndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;

/**
 *
 * For live attributes. The x coordinates seen by JClass Chart are offset
 * from the internal timestamps: the subscription origin time (earliest) is
 * used as zero (0).
 *
 */
public class LiveGraphMetricViewer extends ALiveNumericalMetricViewer implements TimeSeriesDataModel, TimeSeriesDataManageable, ChartDataModel, ChartDataManageable, IGraphLegendServices, JCLabelGenerator, KJCChartIntroscopeConstants, KESEUIConstants {

	// Time span of time series data requested when subscribing.
	private static final long kEightMinutesAgo = 480000;

	private static final long serialVersionUID = -2883877542551118599L;

	/**
	 * Shared zero-length result for hidden series and failures; since it is empty, the same array
	 * can be handed out repeatedly.
	 */
	private static final double kHiddenValues[] = new double[0];

	// Time Series Support
	private IGraphTimeSeriesDataManager fGraphTimeSeriesDataManager;

	private GraphTimeSeriesSubscriptionDataModelAdapter fGraphTimeSeriesSubscriptionDataModelAdapter;

	private GraphTimeSeriesFilterContainer fGraphTimeSeriesFilterContainer;

	private GraphTimeSeriesFilterContainer fUnsetGraphTimeSeriesFilterContainer;

	// End Time Series Support

	/**
	 * the chart itself
	 */
	private ToolTipAwareJCChart fChart;

	/**
	 * the graph panel to contain the chart
	 */
	private final JPanel fChartPanel = new JPanel(new BorderLayout());

	/**
	 * the data manager for the raw chart data
	 */
	private ChartDataSupport fChartDataManager;

	/**
	 * the data manager to time series chart annotations
	 */
	private TimeSeriesDataSupport fTimeSeriesDataManager;

	/**
	 * the data model for alert thresholds
	 */
	private AlertThresholdsDataSource fAlertThresholdsDataSource;

	/**
	 * the data view to hold the alert thresholds
	 */
	private ChartDataView fAlertThresholdsDataView;

	/** List of labels. */
	private List<GraphMetricLabel> fLabels;

	/** List of time series labels. */
	private List<GraphTimeSeriesLabel> fTimeSeriesLabels;

	/**
	 * The visible toggles keep separate track of what is and is not visible.
	 */
	private List<Boolean> fVisibleToggles;

	/**
	 * The visible toggles keep separate track of what is and is not visible.
	 */
	private List<Boolean> fTimeSeriesVisibleToggles;

	/**
	 * We maintain a shadow list of chart styles for easy copy/send/paste to the
	 * chart.
	 */
	private List<JCChartStyle> fChartStyles;

	/**
	 * <p>
	 * We maintain a shadow list of chart styles for time series, similar to
	 * <code>fChartStyles</code></p>
	 */
	private List<JCChartStyle> fTimeSeriesChartStyles;

	/** A style picker for automatically assigning styles to metrics. */
	private JCChartStylePickerLogic fStylePicker;

	/** Each viewer helps control what data is sorted or filtered. */
	private JournaledUserControlledSubscriptionSetSorter fSorter;

	/** A counter so we can make changes local then trigger a redraw. */
	private int fBatchCount;

	/** Holds the chart and the labels. */
	private JPanel fContainerPanel;

	/** Holds all the labels. */
	private JPanel fLabelPanel;

	private boolean fHasLegend;

	private ExtendedJScrollPane fScrollPane;

	private ExtendedJSplitPane fGraphLegendSplitPane;

	private int fGraphPercentageSize;

	private boolean fShowMinMax;

	private MinMaxDataSource fMinMaxDataSource;

	private ChartDataView fMinMaxDataView;

	private List<JCChartStyle> fMinMaxChartStyles;

	private int fCachedSubscriptionCount;

	private Border fCurrentBorder;

	private boolean fInitialized = false;

	private boolean fHasTimeSeriesData;

	private boolean fShouldAntiAlias;

	private double fDoubleOffsetValue = 0.0;

	/** The Figure that owns this LiveGraphMetricViewer. */
	private ALiveNumericalViewerFigure fOwningFigure;

	/** Mouse adapter for click through calling. */
	private ChartAnnotationClickThroughMouseAdapter fChartAnnotationClickThroughMouseAdapter;

	/**
	 * Whether or not extended overrides are permitted for simple live queries
	 */
	private boolean extendedLiveQueryAllowed;

	/**
	 * Creates a new instance of LiveGraphMetricViewer.
	 */
	public LiveGraphMetricViewer(ALiveNumericalViewerFigure owningFigure, IDataViewerServices viewerServices, ISubscriptionSetMonitor monitor) {
		super(owningFigure, viewerServices, monitor);
		fOwningFigure = owningFigure;
		// A value of 67 gives the graph 67% of the height and the legend the rest, once a legend
		// is shown.
		fGraphPercentageSize = 67;
		fShowMinMax = false;
		fCurrentBorder = getBorder();
		initialize();
		// This is read after initialize(), so any code run inside initialize() still sees false
		// and uses the 32-point window.
		extendedLiveQueryAllowed = viewerServices.IDataViewerServices_getPreferencesManager().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.workstation.extendedLiveQuery", false);
	}

	/**
	 * Sets the border of the graph panel and the inner panel containing the
	 * graph.
	 *
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveNumericalMetricViewer#setBorder(javax.swing.border.Border)
	 */
	@Override
	public void setBorder(Border border) {
		fCurrentBorder = border;

		if (fScrollPane != null) {
			fScrollPane.setBorder(fCurrentBorder);
		}

		// fChartPanel is set by its field initializer only after the superclass constructor
		// returns. A call made during that constructor would find it null.
		if (fChartPanel != null) {
			fChartPanel.setBorder(fCurrentBorder);
		}
	}

	/**
	 * Sets the border of the outer panel.
	 */
	@Override
	protected void setOuterBorder(Border border) {
		fCurrentBorder = border;

		if (fContainerPanel != null) {
			fContainerPanel.setBorder(fCurrentBorder);
		}
	}

	protected long getEarliestTimestampInSeconds() throws InvalidEventMarkerException {
		long realEarliestTimestamp = getDataModelAdapter().ISubscriptionSetDataModel_getEarliestTimestampInSeconds();

		// Number of points in the configured live query duration. With 15 minutes and a 15-second
		// period, 900 / 15 = 60 points. The division truncates, so a period that does not divide
		// the duration drops the remainder.
		int noOfDataPoints = (int) ((fLiveQueryDurationInMins * 60L) / fFrequency.getPeriodInSeconds());
		// If extended live queries are not allowed by the server property, or fewer than two
		// points result, the window falls back to 32 points. With a 15-second period that is 31 *
		// 15 = 465 s.
		if (!extendedLiveQueryAllowed || noOfDataPoints < 2) {
			// Use the default of 32 data points; if the real earliest timestamp
			// lies beyond that window, it is returned instead.
			noOfDataPoints = 32;
		}
		// the window spans one period less than the number of data points
		long window = ((long) (noOfDataPoints - 1)) * getFrequency().getPeriodInSeconds();
		long latestTimestamp = getLatestTimestampInSeconds();
		long realRange = latestTimestamp - realEarliestTimestamp;

		// The axis always spans at least the window. History longer than the window is shown from
		// its true start; otherwise the start is pushed back to latest minus window. When the
		// latest timestamp is 0, the result is minus the window.
		if ((realRange > window) && (latestTimestamp != 0)) {
			return realEarliestTimestamp;
		} else {
			return (latestTimestamp - window);
		}
	}

	protected long getLatestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModelAdapter().ISubscriptionSetDataModel_getLatestTimestampInSeconds();
	}

	/**
	 * Returns the panel that contains the chart. All the labels (if present)
	 * and chart are contained in this.
	 */
	private JPanel getContainerPanel() {
		return fContainerPanel;
	}

	/** Returns the panel that contains all the labels. */
	private JPanel getLabelPanel() {
		return fLabelPanel;
	}

	/**
	 * Lays out the initial graphics and sets up the listeners.
	 */
	private void initialize() {
		SwingAssertion.assertSwingSafe();

		fInitialized = false;
		fHasTimeSeriesData = false;

		// the container panel holds at its center *either*
		// the chart *or* a split pane presenting the chart and the labels
		fContainerPanel = new JPanel();
		this.add(fContainerPanel, BorderLayout.CENTER);
		fContainerPanel.setOpaque(false);

		fLabelPanel = new JPanel();
		fLabelPanel.setBackground(getBackground());

		// set our own filter in place - this has to be before we
		// build the labels, etc.
		fSorter = new JournaledUserControlledSubscriptionSetSorter(getModuleFeedback(), getMonitor());
		// Under a top N filter the sorter is not attached. teardownMetricViewer and
		// noticeTopNFilterChanged follow the same rule, so adding and removing the sorter stay
		// paired.
		if (!isUsingTopNFilter()) {
			getMonitor().ISubscriptionSetMonitor_addFilter(fSorter);
		}

		fBatchCount = 0;

		fCachedSubscriptionCount = 0;
		fVisibleToggles = new ArrayList<Boolean>();
		fTimeSeriesVisibleToggles = new ArrayList<Boolean>();

		NotifyingIndexedProperties persistentProperties = getDataViewerServices().IDataViewerServices_getPreferencesManager().getPersistentProperties();
		Object shouldAntiAlias = persistentProperties.get("introscope.workstation.graph.antialiased");
		// Anti-aliasing is on when the property is absent. Any present value other than "true"
		// (ignoring case and surrounding spaces) turns it off.
		fShouldAntiAlias = (shouldAntiAlias == null || Boolean.valueOf(shouldAntiAlias.toString().trim()));

		fChart = new ToolTipAwareJCChart();
		fChart.addBorderFocus();
		fChart.setBackground(getBackground());
		fChart.setShouldAntiAlias(fShouldAntiAlias);

		fChartAnnotationClickThroughMouseAdapter = new ChartAnnotationClickThroughMouseAdapter();
		fChart.addMouseListener(fChartAnnotationClickThroughMouseAdapter);

		startBatch();

		fChartDataManager = new ChartDataSupport();
		fTimeSeriesDataManager = new TimeSeriesDataSupport();

		fChartStyles = new ArrayList<JCChartStyle>();
		fTimeSeriesChartStyles = new ArrayList<JCChartStyle>();
		fStylePicker = new JCChartStylePickerLogic(fChart, getMetricDecorationServices());
		ToolTipManager.sharedInstance().registerComponent(fChart);
		fChart.getDataView(0).setFastUpdate(false);
		fChart.getDataView(0).setHoleValue(getHoleValue());
		fChart.setFont(kLegendLabelFont);
		fChart.setForeground(kLegendLabelColor);
		fChart.setAlignmentX(Component.LEFT_ALIGNMENT);

		fChart.getChartArea().setOpaque(true);
		fChart.getChartArea().getPlotArea().setBackground(new Color(248, 248, 248));

		// fGraphTimeSeriesDataManager is assigned in initializeSubscriptions and must already be
		// set when this runs.
		JCAxis xAxis = fChart.getChartArea().getXAxis(0);

		// We only build time series annotations for the X-Axis for now
		fHasTimeSeriesData = fGraphTimeSeriesDataManager.areProducersAvailable();
		xAxis.setHasTimeSeriesAnnotationData(fHasTimeSeriesData);

		JCAxis yAxis = fChart.getChartArea().getYAxis(0);

		xAxis.getGridStyle().getLineStyle().setColor(new Color(230, 230, 255));
		yAxis.getGridStyle().getLineStyle().setColor(new Color(230, 230, 255));
		xAxis.setGridVisible(true);
		yAxis.setGridVisible(true);
		xAxis.setAnnotationMethod(2);

		xAxis.setTimeBase(new Date(0));
		yAxis.setLabelGenerator(this);

		// gets scaling to work correctly on y-axis right away
		yAxis.setNumSpacing(Math.floor((yAxis.getMax() - yAxis.getMin()) / 4.001));

		getLabelPanel().setLayout(new BoxLayout(getLabelPanel(), BoxLayout.Y_AXIS));
		getContainerPanel().setLayout(new BorderLayout());

		// go with the default
		fChartPanel.add(fChart);
		getContainerPanel().add(fChartPanel);
		fHasLegend = false;

		// evaluate the needs for labels
		updateLabelPanel();
		// and MinMax
		if (fShowMinMax) {
			initMinMax();
		}
		// and Alert Thresholds
		if (hasThresholdValue()) {
			initAlertThresholds();
		}

		// now do the default scale
		enterValidDataStateIfNecessary();

		// This viewer is the data source for the main view and, when producers exist, for the x
		// axis annotation view as well.
		fChart.getDataView(0).setDataSource(this);
		if (fHasTimeSeriesData) {
			xAxis.getDataView(0).setDataSource(this);
		}

		initializeListeners();

		// nobody uses the chart directly.
		fChart.setFocusable(false);

		finishBatch();

		fInitialized = true;

		// update the gui!
		getContainerPanel().revalidate();
	}

	/**
	 * Returns the chart data view for <code>MinMaxDataSource</code>
	 */
	private ChartDataView getMinMaxDataView() {
		return fMinMaxDataView;
	}

	/**
	 * Returns the chart data view for <code>AlertThresholdDataSource</code>
	 */
	private ChartDataView getAlertThresholdsDataView() {
		return fAlertThresholdsDataView;
	}

	/**
	 * Sets up the listeners.
	 */
	private void initializeListeners() {
		final ContextualMenuHelper aHelper = new ContextualMenuHelper();
		this.addMouseListener(new LeftClickPropagator());
		this.addMouseListener(aHelper);

		fChart.addMouseListener(new LeftClickPropagator());
		fChart.addMouseListener(aHelper);

		// Add keyboard accessibility listener
		fChart.addKeyboardAccessibilityListener(aHelper);
	}

	/**
	 * Sets up the vital connections to the chart. Note that these can be
	 * rebuilt later if the monitor is made to attach to a different model.
	 */
	@Override
	protected void initializeSubscriptions(ISubscriptionSetMonitor monitor) {
		super.initializeSubscriptions(monitor);

		Metric attributes[] = getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics();

		fGraphTimeSeriesDataManager = getDataViewerServices().IDataViewerServices_getGraphTimeSeriesDataManager();
		LiveGraphTimeSeriesDataConsumer consumer = new LiveGraphTimeSeriesDataConsumer();

		// Create a filters with default options, based on the attributes
		if (fGraphTimeSeriesFilterContainer == null) {
			// An existing filter container is kept, so filter options survive a re-initialization
			// with another monitor.
			fGraphTimeSeriesFilterContainer = new GraphTimeSeriesFilterContainer(attributes);
		}

		fGraphTimeSeriesSubscriptionDataModelAdapter = new GraphTimeSeriesSubscriptionDataModelAdapter(consumer, fGraphTimeSeriesFilterContainer);

		if (fGraphTimeSeriesDataManager.areProducersAvailable()) {
			long end = ClockManager.currentTimeMillis();
			// Requests the eight minutes (480,000 ms) before now.
			long start = end - kEightMinutesAgo;

			fGraphTimeSeriesDataManager.subscribeToData(fGraphTimeSeriesSubscriptionDataModelAdapter, start, end);
		}
		// End Time Series Setup
	}

	/**
	 * Releases listeners, filters, labels and the time series subscription.
	 *
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveViewer#teardownMetricViewer()
	 */
	@Override
	public void teardownMetricViewer() {
		if (fChart != null && fChartAnnotationClickThroughMouseAdapter != null) {
			fChart.removeMouseListener(fChartAnnotationClickThroughMouseAdapter);
			fChartAnnotationClickThroughMouseAdapter = null;
		}

		if (!isUsingTopNFilter()) {
			getMonitor().ISubscriptionSetMonitor_removeFilter(fSorter);
		}
		super.teardownMetricViewer();
		if (fLabels != null) {
			Iterator<GraphMetricLabel> labelIterator = fLabels.iterator();
			while (labelIterator.hasNext()) {
				labelIterator.next().tearDown();
			}
		}

		if (fTimeSeriesLabels != null) {
			Iterator<GraphTimeSeriesLabel> labelIterator = fTimeSeriesLabels.iterator();
			while (labelIterator.hasNext()) {
				labelIterator.next().tearDown();
			}
		}
		// Make sure the time series subscription is no longer being monitored
		if (fGraphTimeSeriesDataManager.areProducersAvailable() && (fGraphTimeSeriesSubscriptionDataModelAdapter != null)) {
			fGraphTimeSeriesDataManager.unsubscribeToData(getGraphTimeSeriesSubscriptionDataModelAdapter());
		}

		if (fGraphTimeSeriesSubscriptionDataModelAdapter != null) {
			fGraphTimeSeriesSubscriptionDataModelAdapter.teardown();
		}

		fGraphTimeSeriesSubscriptionDataModelAdapter = null;
		fGraphTimeSeriesDataManager = null;
	}

	/**
	 * Checks to see if a label panel is needed and if one already exists, and
	 * adds/removes as appropriate.
	 */
	private void updateLabelPanel() {
		if (fHasLegend && !isLabelsVisible()) {
			removeLabelPanel();
		} else if (!fHasLegend && isLabelsVisible()) {
			addLabelPanel();
		}
	}

	/**
	 * Switches the viewer to show the chart and a scroll panel of labels.
	 */
	private void addLabelPanel() {
		Assertion.wilyAssert(false);
		JPanel panel = getContainerPanel();
		panel.removeAll();

		fScrollPane = new ExtendedJScrollPane(fLabelPanel);
		fScrollPane.setOpaque(true);
		fScrollPane.setBackground(ESEWidget.kDefaultBackgroundColor);
		fScrollPane.setEnabled(isInteractionEnabled());
		fScrollPane.setMinimumSize(new Dimension(100, 100));
		fScrollPane.setPreferredSize(new Dimension(100, 100));
		fScrollPane.setBorder(fCurrentBorder);

		fGraphLegendSplitPane = new ExtendedJSplitPane(JSplitPane.VERTICAL_SPLIT, true, fChartPanel, fScrollPane);
		fGraphLegendSplitPane.setEnabled(false); // user can't move the split
													// pane
		fGraphLegendSplitPane.setOpaque(false);
		fGraphLegendSplitPane.setDividerSize(0); // hide split pane divider
		fGraphLegendSplitPane.setBorder(null);
		updateRelativeSize();

		registerKeyBoardForLabelPanel(fLabelPanel);

		panel.add(fGraphLegendSplitPane);
		fHasLegend = true;
	}

	private void registerKeyBoardForLabelPanel(JPanel panel) {
		panel.registerKeyboardAction(new AbstractAction() {
			private static final long serialVersionUID = 5106159872939150784L;

			public void actionPerformed(ActionEvent evt) {
				// Ctrl+Tab inside the label panel passes focus on from the last metric label, so
				// at least one metric label must exist.
				fLabels.get(fLabels.size() - 1).focusNextComponent();

			}

		}// inner class
				, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Returns the viewer to show only a chart.
	 */
	private void removeLabelPanel() {
		Assertion.wilyAssert(false);

		JPanel panel = getContainerPanel();

		panel.removeAll();
		panel.add(fChartPanel);

		fHasLegend = false;
	}

	/**
	 * Update the enabled state of the labels to match interaction state.
	 */
	@Override
	protected void noticeLiveInteractionEnabledChange() throws InvalidEventMarkerException {
		if (fScrollPane != null) {
			fScrollPane.setEnabled(isInteractionEnabled());
		}
		setLabelInteractionEnabled(isInteractionEnabled());
		setTimeSeriesLabelInteractionEnabled(isInteractionEnabled());
		super.noticeLiveInteractionEnabledChange();
	}

	/**
	 * Sets the split pane size to match the current desired proportions.
	 */
	private void updateRelativeSize() {
		// A percentage of 67 becomes a split of 0.67.
		fGraphLegendSplitPane.setRelativeSize(((double) getGraphPercentageSize()) / 100.0);
	}

	/**
	 * Set percentage of viewer to use for graph.
	 *
	 * @param percentage
	 *            100% is only graph, 0% is only legend.
	 */
	public void setGraphPercentageSize(int percentage) {
		Assertion.wilyAssert(false);
		fGraphPercentageSize = percentage;

		if (fHasLegend) {
			updateRelativeSize();
		}
	}

	/**
	 * Get percentage of viewer to use for graph.
	 */
	private int getGraphPercentageSize() {
		return fGraphPercentageSize;
	}

	/**
	 * Sets whether to show minimum and maximum data.
	 */
	public void setShowMinMax(boolean showMinMax) {
		if (fShowMinMax != showMinMax) {
			fShowMinMax = showMinMax;
			// Min/max series widen the data range, so the scale is recomputed after toggling them.
			updateMinMax();
			try {
				updateScale();
			} catch (InvalidEventMarkerException ieme) {
				handleDataModelBehind(ieme);
			}
		}
	}

	/**
	 * Returns whether to show minimum and maximum data.
	 */
	private boolean getShowMinMax() {
		return fShowMinMax;
	}

	/**
	 * Updates the min/max using the visibility setting.
	 */
	private void updateMinMax() {
		if (fShowMinMax) {
			initMinMax();
		} else if (!fShowMinMax && (fMinMaxDataSource != null)) {
			// Only the source and the styles are cleared here. fMinMaxDataView keeps its reference
			// until initMinMax assigns a new view.
			fMinMaxDataSource = null;
			fChart.removeDataView(fMinMaxDataView.getDrawingOrder());
			fMinMaxChartStyles = null;
		}
	}

	/**
	 * Updates the <code>AlertThresholds</code> if the threshold is visible.
	 */
	private void updateAlertThresholds() {
		// The scale is recomputed only when thresholds were added or removed; an unchanged state
		// returns early.
		if ((hasThresholdValue()) && (fAlertThresholdsDataSource == null)) {
			initAlertThresholds();
		} else if (!hasThresholdValue() && (fAlertThresholdsDataSource != null)) {
			fAlertThresholdsDataSource = null;
			fChart.removeDataView(fAlertThresholdsDataView.getDrawingOrder());
		} else {
			return;
		}

		try {
			updateScale();
		} catch (InvalidEventMarkerException ieme) {
			handleDataModelBehind(ieme);
		}
	}

	/**
	 * Sets up the alert threshold data view.
	 */
	private void initAlertThresholds() {
		// Called only when a threshold exists and no threshold source has been built yet.
		// updateAlertThresholds and noticeThresholdChanged drop any old source first.
		Assertion.wilyAssert(hasThresholdValue());
		Assertion.wilyAssert(fAlertThresholdsDataSource == null);
		fAlertThresholdsDataSource = new AlertThresholdsDataSource(getThresholdValue());
		fAlertThresholdsDataView = fChart.addDataView(fChart.getNumData());
		fAlertThresholdsDataSource.setDataView(fAlertThresholdsDataView);
		// Thresholds are plotted against a hidden second x axis fixed at 0 to 1, independent of
		// the time axis.
		JCAxis xAxis = new JCAxis();
		xAxis.setMin(0);
		xAxis.setMax(1);
		xAxis.setVisible(false);
		fChart.getChartArea().setXAxis(1, xAxis);
		fAlertThresholdsDataView.setXAxis(xAxis);
		fAlertThresholdsDataView.setChartType(0);
		int thresholdCount = fAlertThresholdsDataSource.getNumSeries();
		for (int i = 0; i < thresholdCount; i++) {
			ChartDataViewSeries series = getAlertThresholdsDataView().addSeries(i);
			if (fAlertThresholdsDataSource.isCautionSeriesIndex(i)) {
				if (getThresholdValue().getInScheduledDowntime()) {
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDowntimeWarningChartStyle));
				} else {
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDefaultWarningChartStyle));
				}
			} else if (fAlertThresholdsDataSource.isDangerSeriesIndex(i)) {
				if (getThresholdValue().getInScheduledDowntime()) {
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDowntimeAlarmChartStyle));
				} else {
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDefaultAlarmChartStyle));
				}
			}
		}

		getAlertThresholdsDataView().setDataSource(fAlertThresholdsDataSource);
	}

	/**
	 * Sets up the min/max tools.
	 */
	private void initMinMax() {
		Assertion.wilyAssert(fShowMinMax);
		Assertion.wilyAssert(fMinMaxDataSource == null);
		fMinMaxDataSource = new MinMaxDataSource();
		fMinMaxDataView = fChart.addDataView(fChart.getNumData());
		fMinMaxDataView.setHoleValue(getHoleValue());
		fMinMaxDataView.setChartType(6);
		JCHLOCChartFormat format = (JCHLOCChartFormat) fMinMaxDataView.getChartFormat();
		format.setOpenCloseFullWidth(false);
		format.setShowingOpen(true);
		format.setShowingClose(true);
		// fMinMaxChartStyles must exist before buildMinMaxChartStyles fills it with one style per
		// metric style. The series styles are then looked up through the reversed group order.
		fMinMaxChartStyles = new ArrayList<JCChartStyle>(fChartStyles.size());
		buildMinMaxChartStyles();
		int minMaxCount = fMinMaxDataSource.getNumSeries();
		for (int i = 0; i < minMaxCount; i++) {
			ChartDataViewSeries series = getMinMaxDataView().addSeries(i);
			series.setStyle(getMinMaxChartStyle(getMetricIndexForMinMaxIndex(i)));
		}
		getMinMaxDataView().setDataSource(fMinMaxDataSource);
	}

	/**
	 * Updates the internal cache of how many metrics are being subscribed to.
	 */
	private void updateCachedSubscriptionCount() throws InvalidEventMarkerException {
		fCachedSubscriptionCount = getSubscriptionCount();
	}

	/**
	 * Returns a cached copy of how many metrics are being subscribed to.
	 */
	private int getCachedSubscriptionCount() {
		return fCachedSubscriptionCount;
	}

	/**
	 * Indicates if there was time series data made available
	 */
	private boolean getHasTimeSeriesData() {
		return fHasTimeSeriesData;
	}

	/**
	 * Returns our viewer component.
	 */
	@Override
	final protected JComponent getViewerComponent() {
		return getContainerPanel();
	}

	/**
	 * Clear the various series and views.
	 */
	@Override
	final protected void clearLiveNumericalViewerSync() {
		SwingAssertion.assertSwingSafe();
		// remove all series from our one (and only) data view
		ChartDataView dataView = fChart.getDataView(0);

		// remove the highest series first and move down
		for (int i = dataView.getNumSeries() - 1; i >= 0; i--) {
			dataView.removeSeries(i);
		}

		if (fShowMinMax) {
			ChartDataView minMaxDataView = getMinMaxDataView();
			while (minMaxDataView.getNumSeries() > 0) {
				minMaxDataView.removeSeries(minMaxDataView.getNumSeries() - 1);
			}
		}
		if (getHasTimeSeriesData()) {
			TimeSeriesDataView tsDataView = ((JCAxis) fChart.getChartArea().getXAxis(0)).getDataView(0);
			while (tsDataView.getNumSeries() > 0) {
				tsDataView.removeSeries(tsDataView.getNumSeries() - 1);
			}
		}

		hideLabels();
		clearChartStyles();
		clearVisibleToggles();
		fCachedSubscriptionCount = 0;

	}

	/**
	 * Rebuilds the various labels and data views from scratch. This works by
	 * pulling a subscription set from the monitor and rebuilding the view from
	 * scratch.
	 */
	synchronized protected void resetLiveViewerSync() throws InvalidEventMarkerException {
		clearViewerSync();
		updateCachedSubscriptionCount();
		// Keeps the time series filter following the monitored metrics. This happens only when
		// producers exist, the filter still uses default options, and the monitored metrics differ
		// from the filter's. The adapter's filter is cloned, given the current metrics, and
		// applied through changeTimeSeriesFilterOptions, which may park it until the axis is set
		// up.
		if (areTimeSeriesProducersAvailable() && !isListeningToAllTimeSeriesData() && hasSubscriptionsChanged()) {
			GraphTimeSeriesFilterContainer newFilter = (GraphTimeSeriesFilterContainer) fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().clone();
			newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
			changeTimeSeriesFilterOptions(newFilter);
		}
		ChartDataView dataView = fChart.getDataView(0);
		buildVisibleToggles(); // must be first, since buildChartStyles doesn't
								// do enough initialization
		buildChartStyles(); // must be before showLabels, since showLabels paints
							// styles
		showLabels(); // must be before adding series to data view, since adding
						// series forces refresh

		// series are added in chart order, styles are looked up by metric index
		int count = getNumSeries();
		for (int i = 0; i < count; i++) {
			ChartDataViewSeries series = dataView.addSeries(i);
			series.setStyle(getChartStyle(invertIndex(i)));
		}

		if (getHasTimeSeriesData()) {
			TimeSeriesDataView tsDataView = ((JCAxis) fChart.getChartArea().getXAxis(0)).getDataView(0);
			count = getNumTimeSeries();
			int offset = tsDataView.getNumSeries();
			// Time series already in the view are kept. Only indexes from the view's current count
			// up to the adapter's count are added.
			for (int i = offset; i < count; i++) {
				TimeSeriesDataViewSeries series = tsDataView.addSeries(i);
				series.setStyle(getTimeSeriesChartStyle(i));
			}
		}

		if (fShowMinMax) {
			// show min and max, 4 points for each countable point
			int minMaxCount = fMinMaxDataSource.getNumSeries();
			for (int i = 0; i < minMaxCount; i++) {
				getMinMaxDataView().addSeries(i);
			}

			updateMinMaxChartStylesInDataView(0, getCachedSubscriptionCount() - 1);
		}

		if (KMetricViewerConstants.kDefaultScale.equals(getFreshScale())) {
			Scale scale = new Scale(0.0, 5.0, 0.0, 5.0, true, true, false, true);
			setScale(scale);
			setScale(getFreshScale());
		}

		updateScale();

		fireResetEvent();
		getContainerPanel().revalidate();
		repaint();
	}

	/**
	 * Informs the chart data manager and min/max data source that all series
	 * have been reset.
	 */
	private void fireResetEvent() {
		fChartDataManager.fireChartDataEvent(12, 0, 0);
		if (fShowMinMax) {
			fMinMaxDataSource.getChartDataSupport().fireChartDataEvent(12, 0, 0);
		}
	}

	/**
	 * Informs the chart data manager and min/max data source that all series
	 * should be reloaded.
	 */
	private void fireReloadEvent() {
		fChartDataManager.fireChartDataEvent(13, 0, 0);
		if (fShowMinMax) {
			fMinMaxDataSource.getChartDataSupport().fireChartDataEvent(13, 0, 0);
		}
	}

	/**
	 * Informs the chart data source and the min/max data source that the series
	 * should be reloaded.
	 *
	 * @param index
	 *            the index of the series, assuming we are not reversing them!
	 *            use invertIndex to help things.
	 */
	private void fireSeriesChangedEvent(int index) throws InvalidEventMarkerException {
		if (getCachedSubscriptionCount() > 1) {
			// The argument is a metric index, but the chart event needs the chart series index.
			fChartDataManager.fireChartDataEvent(1, invertIndex(index), -1);
		} else {
			// with a single series, reload the whole chart instead
			fChartDataManager.fireChartDataEvent(13, 0, 0);
		}
		if (fShowMinMax) {
			// All four min/max series of the metric are refreshed, starting at the group's first
			// index.
			int firstMinMaxIndex = getMinMaxIndexForMetricIndex(index);
			for (int i = 0; i < 4; i++) {
				fMinMaxDataSource.getChartDataSupport().fireChartDataEvent(1, firstMinMaxIndex + i, -1);
			}
		}
	}

	/**
	 * Informs the time series data source that the series should be reloaded.
	 *
	 * @param index
	 *            Index of series (timeseries) to be reloaded
	 */
	private void fireTimeSeriesChangedEvent(int index) {
		if (getNumTimeSeries() > 0) {
			fTimeSeriesDataManager.fireTimeSeriesDataEvent(1, index, -1);
		}
	}

	/**
	 * Notifies the chart and all labels that they should rebuild this one
	 * series.
	 *
	 * @param index
	 *            The index assuming we are not handling the series in reverse.
	 *            See invertIndex for methods to change it.
	 */
	private void handleChange(int index) throws InvalidEventMarkerException {
		setVisibleToggle(index, true);
		reloadChartStyle(index);
		reloadLabel(index);
		updateScale();
		fireSeriesChangedEvent(index);
		getContainerPanel().revalidate();
	}

	/**
	 * Rebuilds the labels, styles, and data series for one new (added) series.
	 * All series that come before also have their styles rebuilt.
	 *
	 * @param index
	 *            The index of the newly added series, assuming we will not
	 *            reverse it. See invertIndex for methods of transforming it.
	 */
	private void handleAdd(int index) throws InvalidEventMarkerException {
		// The cached count must grow before invertIndex and getMinMaxIndexForMetricIndex are used
		// below; otherwise the new series would be placed from the old count.
		updateCachedSubscriptionCount();
		insertVisibleToggle(index);
		insertChartStyle(index);
		insertLabel(index);
		refreshLabelStates();

		ChartDataView dataView = fChart.getDataView(0);
		// Example: the count grows from 2 to 3 and the new metric is at index 1. The new series
		// goes to chart index 1, and metric 0 moves from chart index 1 to 2, so every metric from
		// the new index down to 0 gets its style reapplied.
		dataView.addSeries(invertIndex(index));

		// chart indexes of the earlier series have moved up one
		for (int i = index; i >= 0; i--) {
			dataView.setChartStyle(invertIndex(i), getChartStyle(i));
		}

		if (fShowMinMax) {
			ChartDataView minMaxDataView = getMinMaxDataView();
			int firstMinMaxIndex = getMinMaxIndexForMetricIndex(index);
			for (int i = 0; i < 4; i++) {
				minMaxDataView.addSeries(firstMinMaxIndex + i);
			}
			updateMinMaxChartStylesInDataView(0, index);
		}

		updateScale();
		fireSeriesChangedEvent(index);
		getContainerPanel().revalidate();
	}

	/**
	 * Rebuilds the labels, styles, and data series and removes one series.
	 * All series that come before also have their styles rebuilt.
	 *
	 * @param index
	 *            The index of the removed series, assuming we will not
	 *            reverse it. See invertIndex for methods of transforming it.
	 */
	private void handleRemove(int index) throws InvalidEventMarkerException {
		updateCachedSubscriptionCount();
		// The cached count has already dropped by one, so invertIndex works from the new count;
		// adding one recovers the removed series' old chart index. With 3 series before, removing
		// metric 0 gives a new count of 2, invertIndex(0) = 1, and 1 + 1 = 2, which was its old
		// position.
		int chartIndex = invertIndex(index) + 1;
		ChartDataView dataView = fChart.getDataView(0);
		dataView.removeSeries(chartIndex);

		if (fShowMinMax) {
			// The min/max groups need the same correction, since the new count places the group
			// four lower than before. With 3 metrics before, removing metric 0 gives (2 - 0 - 1) *
			// 4 + 4 = 8, which was its old start. The four series are removed from the highest
			// down so that the lower indexes stay valid while removing.
			int firstMinMaxIndex = getMinMaxIndexForMetricIndex(index) + 4;
			for (int i = 3; i >= 0; i--) {
				getMinMaxDataView().removeSeries(firstMinMaxIndex + i);
			}
		}

		removeLabel(index);
		refreshLabelStates();
		removeChartStyle(index);
		removeVisibleToggle(index);

		// chart indexes of the earlier series have moved down one.
		// if the removed series was the last one, start from the new last one.
		int initialIndex = index;
		// Comparing against the new count catches removal of the last metric, whose index no
		// longer has a style. If no series remain, initialIndex becomes -1 and neither style loop
		// below runs.
		if (initialIndex  == getCachedSubscriptionCount()) {
			initialIndex--;
		}

		for (int i = initialIndex; i >= 0; i--) {
			dataView.setChartStyle(invertIndex(i), getChartStyle(i));
		}

		if (fShowMinMax) {
			updateMinMaxChartStylesInDataView(0, initialIndex);
		}

		updateScale();
		getContainerPanel().revalidate();
	}

	/**
	 * Specialized handling of moving a row. To speed up repainting, we allow
	 * the chart to be reshuffled rather than dropped and reloaded.
	 *
	 * @param oldIndex
	 *            The index of the series to move, assuming we will not reverse
	 *            it. See invertIndex for methods of transforming it.
	 * @param newIndex
	 *            The index of the series will be moved to, assuming we will not
	 *            reverse it. See invertIndex for methods of transforming it.
	 */
	private void handleMove(int oldIndex, int newIndex) throws InvalidEventMarkerException {
		moveLabel(oldIndex, newIndex);
		refreshLabelStates();
		moveChartStyle(oldIndex, newIndex);
		moveVisibleToggle(oldIndex, newIndex);

		int min = (oldIndex < newIndex) ? oldIndex : newIndex;
		int max = (oldIndex < newIndex) ? newIndex : oldIndex;
		// A move shifts every series between the two positions by one, so each of them is
		// reloaded. The series count does not change, so no series are added or removed.
		for (int i = min; i <= max; i++) {
			fireSeriesChangedEvent(i);
		}
		getContainerPanel().revalidate();
	}

	/**
	 * Return the viewer's state of initialization.
	 */
	private boolean isInitialized() {
		return fInitialized;
	}

	/**
	 * Rebuilds the time series labels, styles, and data series for one new
	 * (added) series.
	 * All series that come after also have their styles rebuilt.
	 *
	 * @param index
	 *            The index of the newly added series
	 */
	private void handleTimeSeriesAdd(int index) {
		// Time series changes that arrive before initialize() finishes are dropped.
		// resetLiveViewerSync later builds labels, toggles and styles from the adapter's current
		// count.
		if (isInitialized()) {
			insertTimeSeriesVisibleToggle(index);
			insertTimeSeriesChartStyle(index);
			insertTimeSeriesLabel(index);

			// Time Series is only added to the X-Axis
			TimeSeriesDataView dataView = ((JCAxis) fChart.getChartArea().getXAxis(0)).getDataView(0);
			// Time series indexes are not inverted; the series index and the chart index are the
			// same. Later series shift up and get their styles reapplied.
			dataView.addSeries(index);

			// update all styles after it since they'll have moved up one
			for (int i = index; i < getNumTimeSeries(); i++) {
				dataView.setChartStyle(i, getTimeSeriesChartStyle(i));
			}

			fireTimeSeriesChangedEvent(index);
			fireResetEvent();
			getContainerPanel().revalidate();
		}

	}

	/**
	 * Rebuilds the time series labels, styles, and data series and removes
	 * one series.
	 * All series that come after also have their styles rebuilt.
	 *
	 * @param index
	 *            The index of the removed series
	 */
	private void handleTimeSeriesRemove(int index) {
		TimeSeriesDataView dataView = null;
		try {
			// Time Series is only added to the X-Axis
			dataView = ((JCAxis) fChart.getChartArea().getXAxis(0)).getDataView(0);
			dataView.removeSeries(index);

			removeTimeSeriesLabel(index);
			refreshTimeSeriesLabelStates();
			removeTimeSeriesChartStyle(index);
			removeTimeSeriesVisibleToggle(index);

			// update all styles after it since they'll have moved down one.
			// if the removed series was the last one, start from the new last one.
			int initialIndex = index;
			if (initialIndex == getNumTimeSeries()) {
				initialIndex--;
			}

			// all time series may have been removed
			if (initialIndex < 0) {
				initialIndex = 0;
			}

			for (int i = initialIndex; i < getNumTimeSeries(); i++) {
				dataView.setChartStyle(i, getTimeSeriesChartStyle(i));
			}

			fireResetEvent();
			getContainerPanel().revalidate();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Specialized handling of moving a row. To speed up repainting, we allow
	 * the chart to be reshuffled rather than dropped and reloaded.
	 *
	 * @param oldIndex The index of the series to move
	 * @param newIndex The index the series will be moved to
	 */
	private void handleTimeSeriesMove(int oldIndex, int newIndex) {
		moveTimeSeriesLabel(oldIndex, newIndex);
		refreshTimeSeriesLabelStates();
		moveTimeSeriesChartStyle(oldIndex, newIndex);
		moveTimeSeriesVisibleToggle(oldIndex, newIndex);

		int min = (oldIndex < newIndex) ? oldIndex : newIndex;
		int max = (oldIndex < newIndex) ? newIndex : oldIndex;
		for (int i = min; i <= max; i++) {
			fireTimeSeriesChangedEvent(i);
		}
		getContainerPanel().revalidate();
	}

	/**
	 * Implementation of services for GraphLegendLabel.
	 */
	public IStringLocalizer IGraphLegendServices_getStringLocalizer() {
		return getStringLocalizer();
	}

	public IGenericServices IGraphLegendServices_getGenericServices() {
		return getGenericServices();
	}

	public Font IGraphLegendServices_getLabelFont() {
		return kLegendLabelFont;
	}

    /**
	 * Returns the label color.
	 */
	public Color IGraphLegendServices_getLabelColor() {
		return kLegendLabelColor;
	}

	/**
	 * Returns the metric for the given subscription index.
	 */
	public Metric IGraphLegendServices_getFullMetric(int metricIndex) throws InvalidEventMarkerException {
		return getMetricForSubscription(metricIndex);
	}

	/**
	 * Provides the given time series metric identifier as a string.
	 *
	 * @param timeSeriesIndex The index of the Time Series.
	 * @return The Time Series metric identifier.
	 */
	public String IGraphLegendServices_getTimeSeriesMetricString(int timeSeriesIndex) {
		return getTimeSeriesMetricStringForSeries(timeSeriesIndex);
	}

	/**
	 * Returns the current style for the metric index.
	 */
	public JCSymbolStyle IGraphLegendServices_getStyle(int metricIndex) {
		return getChartStyle(metricIndex).getSymbolStyle();
	}

	/**
	 * Returns the current style for the time series index.
	 */
	public JCSymbolStyle IGraphLegendServices_getTimeSeriesStyle(int timeSeriesIndex) {
		return getTimeSeriesChartStyle(timeSeriesIndex).getSymbolStyle();
	}

	/**
	 * Returns the number of datasets.
	 */
	public int IGraphLegendServices_getDatasetCount() throws InvalidEventMarkerException {
		return getCachedSubscriptionCount();
	}

	/**
	 * Returns the number of time series datasets.
	 */
	public int IGraphLegendServices_getTimeSeriesDatasetCount() {
		return getNumTimeSeries();
	}

	/**
	 * Returns the hole value.
	 */
	public double IGraphLegendServices_getHoleValue() {
		return getHoleValue();
	}

	/**
	 * Returns the loading state.
	 */
	public boolean IGraphLegendServices_isLoading() {
		return false;
	}

	/**
	 * Returns if the viewer owns its own data collection.
	 */
	public boolean IGraphLegendServices_canReorder() {
		return !isUsingTopNFilter();
	}

	/**
	 * Returns if the viewer should display anti-aliased graphics.
	 */
	public boolean IGraphLegendServices_shouldAntiAlias() {
		return fShouldAntiAlias;
	}

	/**
	 * Returns if the viewer is capable of changing the selection state of a
	 * dataset.
	 */
	public boolean IGraphLegendServices_canChangeSelection() {
		if (!isUsingTopNFilter() && isControlsVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * Brings the dataset to the front.
	 */
	public void IGraphLegendServices_bringToFront(int metricIndex) {
		assert !isUsingTopNFilter();
		try {
			fSorter.moveSubscription(getMetricForSubscription(metricIndex), metricIndex, 0);
		} catch (InvalidEventMarkerException ieme) {
			handleDataModelBehind(ieme);
		}
	}

	/**
	 * Sends the dataset to the back.
	 */
	public void IGraphLegendServices_sendToBack(int metricIndex) {
		assert !isUsingTopNFilter();
		try {
			fSorter.moveSubscription(getMetricForSubscription(metricIndex), metricIndex, getCachedSubscriptionCount() - 1);
		} catch (InvalidEventMarkerException ieme) {
			handleDataModelBehind(ieme);
		}
	}

	/**
	 * Brings the time series dataset to the front.
	 */
	public void IGraphLegendServices_bringTimeSeriesToFront(int timeSeriesIndex) {
		assert !isUsingTopNFilter();
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter != null) {
			adapter.moveTimeSeries(timeSeriesIndex, 0);
		}
	}

	/**
	 * Sends the time series dataset to the back.
	 */
	public void IGraphLegendServices_sendTimeSeriesToBack(int timeSeriesIndex) {
		assert !isUsingTopNFilter();
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter != null) {
			adapter.moveTimeSeries(timeSeriesIndex, getNumTimeSeries() - 1);
		}
	}

	/**
	 * Notifies our subviews that a visibility change has occurred for this
	 * metric.
	 */
	public void IGraphLegendServices_selectionChanged(int metricIndex, boolean isSelected) {
		assert !isUsingTopNFilter();
		try {
			setVisibleToggle(metricIndex, isSelected);
			fireSeriesChangedEvent(metricIndex);
		} catch (InvalidEventMarkerException ieme) {
			handleDataModelBehind(ieme);
		}
	}

	/**
	 * Notifies our subviews that a visibility change has occurred for this
	 * time series metric.
	 */
	public void IGraphLegendServices_timeSeriesSelectionChanged(int timeSeriesIndex, boolean isSelected) {
		setTimeSeriesVisibleToggle(timeSeriesIndex, isSelected);
		fireTimeSeriesChangedEvent(timeSeriesIndex);
		repaint();
	}

	/**
	 * Complete wipe of data, views and looks and then rebuild.
	 */
	@Override
	public void doEntireSetChanged() throws InvalidEventMarkerException {
		super.doEntireSetChanged();
		startBatch();
		try {
			resetLiveViewerSync();
		} finally {
			finishBatch();
		}
	}
	
	/**
	 * An existing subscription has changed.
	 *
	 * @param index the index of the changed subscription.
	 * @throws InvalidEventMarkerException 
	 */
	@Override
	public void doSubscriptionChanged(int index) throws InvalidEventMarkerException {
		startBatch();
		try {
			handleChange(index);
			// This is the same filter refresh as in resetLiveViewerSync. It runs after
			// handleChange has updated the chart, and the other subscription handlers repeat it.
			if (areTimeSeriesProducersAvailable() && !isListeningToAllTimeSeriesData() && hasSubscriptionsChanged()) {
				GraphTimeSeriesFilterContainer newFilter = (GraphTimeSeriesFilterContainer) fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().clone();
				newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
				changeTimeSeriesFilterOptions(newFilter);
			}
		} finally {
			finishBatch();
		}
	}

	/**
	 * A new subscription has been added.
	 *
	 * @param index the index of the new subscription.
	 * @throws InvalidEventMarkerException 
	 */
	@Override
	public void doSubscriptionInserted(int index) throws InvalidEventMarkerException {
		startBatch();
		try {
			handleAdd(index);

			if (areTimeSeriesProducersAvailable() && !isListeningToAllTimeSeriesData() && hasSubscriptionsChanged()) {
				GraphTimeSeriesFilterContainer newFilter = (GraphTimeSeriesFilterContainer) fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().clone();
				newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
				changeTimeSeriesFilterOptions(newFilter);
			}
		} finally {
			finishBatch();
		}
	}

	/**
	 * An existing subscription has been removed.
	 *
	 * @param index the index of the removed subscription.
	 * @throws InvalidEventMarkerException 
	 */
	@Override
	public void doSubscriptionRemoved(int index) throws InvalidEventMarkerException {
		startBatch();
		try {
			handleRemove(index);

			if (areTimeSeriesProducersAvailable() && !isListeningToAllTimeSeriesData() && hasSubscriptionsChanged()) {
				GraphTimeSeriesFilterContainer newFilter = (GraphTimeSeriesFilterContainer) fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().clone();
				newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
				changeTimeSeriesFilterOptions(newFilter);
			}

		} finally {
			finishBatch();
		}
	}

	/**
	 * An existing subscription has been moved to a new location.
	 *
	 * @param oldIndex the previous location.
	 * @param newIndex the new location.
	 */
	@Override
	public void doSubscriptionMoved(int oldIndex, int newIndex) throws InvalidEventMarkerException {
		startBatch();
		try {
			handleMove(oldIndex, newIndex);
		} finally {
			finishBatch();
		}
	}

	/**
	 * An existing dataset has changed.
	 *
	 * @param index the index of the changed dataset.
	 * @throws InvalidEventMarkerException 
	 */
	@Override
	public void doDatasetChanged(int index) throws InvalidEventMarkerException {
		startBatch();
		try {
			updateLabel(index);
			updateScale();
			fireSeriesChangedEvent(index);
			if (areTimeSeriesProducersAvailable() && !isListeningToAllTimeSeriesData() && hasSubscriptionsChanged()) {
				GraphTimeSeriesFilterContainer newFilter = (GraphTimeSeriesFilterContainer) fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().clone();
				newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
				changeTimeSeriesFilterOptions(newFilter);
			}
		} finally {
			finishBatch();
		}
	}

	/**
	 * The quantum has been changed.
	 *
	 * @param quantum the new quantum.
	 * @throws InvalidEventMarkerException 
	 */
	@Override
	public void doQuantumChanged(long quantum) throws InvalidEventMarkerException {
		startBatch();
		try {

			if (areTimeSeriesProducersAvailable() && !isListeningToAllTimeSeriesData() && hasSubscriptionsChanged()) {
				GraphTimeSeriesFilterContainer newFilter = (GraphTimeSeriesFilterContainer) fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().clone();
				newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
				changeTimeSeriesFilterOptions(newFilter);
			}

			// updateScale runs before the reload so that the series are read with the new time
			// offset and time base.
			updateScale();
			synchronizeGraphTimeSeriesDataToQuantum(getEarliestTimestampInSeconds(), getLatestTimestampInSeconds());
			fireReloadEvent();
			updateLabels(quantum);
			updateTimeSeriesLabels();
			fChart.addShift();
		} finally {
			finishBatch();
		}
	}

	/**
	 * Synchronizes time series data to the current quantum. Prunes all time
	 * series data outside of the current time ranges.
	 *
	 * @param startInSeconds Start time of the current range
	 * @param endInSeconds End time of the current range
	 * */
	public void synchronizeGraphTimeSeriesDataToQuantum(long startInSeconds, long endInSeconds) {
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter != null) {
			adapter.pruneAllSeries(startInSeconds, endInSeconds);
		}
	}

	/**
	 * Start a batch operation - no updates to the view happen until the batch
	 * operation is complete. Used to ensure synchronous update of views in
	 * response to a change event.
	 */
	public void startBatch() {
		SwingAssertion.assertSwingSafe();
		// Batches nest. Only the outermost startBatch turns chart batching on, and only the
		// matching outermost finishBatch turns it off. Every call must be paired, which is why
		// callers put finishBatch in a finally block. updateScale opens an inner batch through
		// adjustAxisScale while an outer one is usually active.
		fBatchCount++;
		if (fBatchCount == 1) {
			assert !fChart.isBatched();
			fChart.setBatched(true);
		}
	}

	/**
	 * Finish a batch operation - we allow updates to the view happen when the
	 * batch operation is complete. Used to ensure synchronous update of views
	 * in response to a change event.
	 */
	public void finishBatch() {
		SwingAssertion.assertSwingSafe();
		assert fBatchCount > 0;
		fBatchCount--;
		// Reaching zero ends the outermost batch, so the chart takes all changes made during the
		// batch at once.
		if (fBatchCount == 0) {
			assert fChart.isBatched();
			fChart.setBatched(false);
		}
	}

	/**
	 * Toggles between whether labels are shown or hidden.
	 */
	@Override
	public void noticeLiveLabelsVisibleChanged() throws InvalidEventMarkerException {
		if (isLabelsVisible()) {
			showLabels();
		} else {
			setAllVisible(); // otherwise, we'll miss what we can't
							// see.
			setAllTimeSeriesVisible(); // otherwise, we'll miss what we can't
										// see.
			fireReloadEvent(); // we've got to refresh the charts
			hideLabels();
		}
		updateLabelPanel();
		getContainerPanel().revalidate();
	}

	/**
	 * If there are labels, their interaction is set to match the metric viewer.
	 */
	private void setLabelInteractionEnabled(boolean enabled) throws InvalidEventMarkerException {
		if (isLabelsVisible()) {
			int count = getCachedSubscriptionCount();
			for (int index = 0; index < count; index++) {
				getLabel(index).setInteractionEnabled(enabled);
			}
		}
	}

	/**
	 * If there are time series labels, they are always enabled for
	 * interaction.
	 */
	private void setTimeSeriesLabelInteractionEnabled(boolean enabled) {
		if (isLabelsVisible()) {
			// anyone can interact with time series labels
			int count = getNumTimeSeries();
			for (int index = 0; index < count; index++) {
				getTimeSeriesLabel(index).setInteractionEnabled(true);
			}
		}
	}

	public String getToolTipText(Point point) {
		// All tooltip event coordinates are relative to the container panel
		// Remove the inset of the container panel, to match the child chart
		// component
		Insets insets = fContainerPanel.getInsets();
		// Example: a point at (10, 10) with left and top insets of 2 is passed to the chart as (8,
		// 8).
		return fChart.getToolTipText(new Point((point.x - insets.left), (point.y - insets.top)));
	}

	/**
	 * Gets the current label for the metric index.
	 */
	private GraphMetricLabel getLabel(int index) {
		return fLabels.get(index);
	}

	/**
	 * Gets the current label for the time series index.
	 */
	private GraphTimeSeriesLabel getTimeSeriesLabel(int index) {
		return fTimeSeriesLabels.get(index);
	}

	/**
	 * Add a label at the appropriate index into the panel.
	 *
	 * @param index The index to insert the new (added) label.
	 * @param label The label to insert.
	 */
	private void addLabel(int index, GraphMetricLabel label) throws InvalidEventMarkerException {
		fLabels.add(index, label);
		updateLabel(index);
		if (isLabelsVisible()) {
			getLabelPanel().add(label, index);
		}

	}

	/**
	 * Add a time series label at the appropriate index into the panel.
	 *
	 * @param index The index to insert the new (added) label.
	 * @param label The label to insert.
	 */
	private void addTimeSeriesLabel(int index, GraphTimeSeriesLabel label) {
		if (fTimeSeriesLabels == null) {
			fTimeSeriesLabels = new ArrayList<GraphTimeSeriesLabel>();
		}

		fTimeSeriesLabels.add(index, label);
		updateTimeSeriesLabel(index);
		if (isLabelsVisible()) {
			int offset = 0;
			if (fLabels != null) {
				offset = fLabels.size();
			}
			// Metric labels come first in the label panel, so a time series label sits after all
			// of them.
			getLabelPanel().add(label, (offset + index));
		}
	}

	/**
	 * Rebuild a label - used when the metric for a series has changed.
	 *
	 * @param index The index of the label to rebuild.
	 */
	private void reloadLabel(int index) throws InvalidEventMarkerException {
		GraphMetricLabel label = buildLabel(index);
		fLabels.set(index, label);
		if (isLabelsVisible()) {
			getLabelPanel().remove(index);
			getLabelPanel().add(label, index);
		}
	}

	/**
	 * Create a label for the given index. Note that this does not add the
	 * label to the panel - use addLabel for insertion or reloadLabel for
	 * replacement once the new label is built.
	 *
	 * @param index The index of the series that should have the label
	 *            attached.
	 * @return The new label.
	 */
	private GraphMetricLabel buildLabel(int index) throws InvalidEventMarkerException {
		GraphMetricLabel label = new GraphMetricLabel(this, index, getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain(), getClientLocale());
		label.setMinimumSize(new Dimension(fChart.getMinimumSize().width, label.getMinimumSize().height));
		label.setPreferredSize(new Dimension(fChart.getPreferredSize().width, label.getPreferredSize().height));
		label.setMaximumSize(new Dimension(fChart.getMaximumSize().width, label.getMaximumSize().height));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setInteractionEnabled(isInteractionEnabled());
		return label;
	}

	/**
	 * Create a label for the given time series index.
	 *
	 * @param index Index of the series that should have the label attached.
	 */
	private GraphTimeSeriesLabel buildTimeSeriesLabel(int index) {
		GraphTimeSeriesLabel label = new GraphTimeSeriesLabel(this, index, getClientLocale());
		label.setMinimumSize(new Dimension(fChart.getMinimumSize().width, label.getMinimumSize().height));
		label.setPreferredSize(new Dimension(fChart.getPreferredSize().width, label.getPreferredSize().height));
		label.setMaximumSize(new Dimension(fChart.getMaximumSize().width, label.getMaximumSize().height));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setInteractionEnabled(isInteractionEnabled());
		return label;
	}

	/**
	 * Add all the labels to the panel.
	 */
	private void showLabels() throws InvalidEventMarkerException {
		// Existing labels are cleared first, so rebuilding never leaves duplicates in the panel.
		hideLabels();

		int count = getCachedSubscriptionCount();
		fLabels = new ArrayList<GraphMetricLabel>(count);
		for (int i = 0; i < count; i++) {
			insertLabel(i);
		}

		if (getHasTimeSeriesData()) {
			count = getNumTimeSeries();
			fTimeSeriesLabels = new ArrayList<GraphTimeSeriesLabel>(count);
			for (int i = 0; i < count; i++) {
				insertTimeSeriesLabel(i);
			}
		}
		refreshLabelStates();
	}

	/**
	 * Clear all the labels from the panel.
	 */
	private void hideLabels() {
		if (fLabels != null) {
			Iterator<GraphMetricLabel> iterator = fLabels.iterator();
			while (iterator.hasNext()) {
				GraphMetricLabel label = iterator.next();
				getLabelPanel().remove(label);
			}
			fLabels.clear();
		}

		if (getHasTimeSeriesData() && (fTimeSeriesLabels != null)) {
			Iterator<GraphTimeSeriesLabel> iterator = fTimeSeriesLabels.iterator();
			while (iterator.hasNext()) {
				GraphTimeSeriesLabel label = iterator.next();
				getLabelPanel().remove(label);
			}
			fTimeSeriesLabels.clear();
		}

		JPanel labelPanel = getLabelPanel();
		if(labelPanel != null) {
			labelPanel.repaint();
		}
	}

	/**
	 * Builds and inserts a label for the series at the given index, then
	 * renumbers the labels after it.
	 */
	private void insertLabel(int index) throws InvalidEventMarkerException {
		GraphMetricLabel label = buildLabel(index);
		// addLabel shifts the later labels along. Each label carries its own index, so every label
		// after the insertion point is renumbered.
		addLabel(index, label);
		for (int i = index + 1; i < fLabels.size(); i++) {
			getLabel(i).setMetricIndex(i);
		}
	}

	/**
	 * Inserts a time series label at the specfied location.
	 *
	 * @param index The index of the time series used to generate label.
	 */
	private void insertTimeSeriesLabel(int index) {
		GraphTimeSeriesLabel label = buildTimeSeriesLabel(index);
		addTimeSeriesLabel(index, label);
		for (int i = index + 1; i < fTimeSeriesLabels.size(); i++) {
			getTimeSeriesLabel(i).setTimeSeriesIndex(i);
		}
	}

	/**
	 * Removes the label - indicates that the series has been removed from the
	 * chart.
	 *
	 * @param index The index of the series that has been removed.
	 */
	private void removeLabel(int index) throws InvalidEventMarkerException {
		// toss the label
		GraphMetricLabel label = fLabels.remove(index);
		label.tearDown();
		// renumber the other labels
		for (int i = index; i < fLabels.size(); i++) {
			getLabel(i).setMetricIndex(i);
		}
		if (isLabelsVisible()) {
			getLabelPanel().remove(index);
		}
	}

	/**
	 * Removes specified time series label from the chart.
	 *
	 * @param index The index of the time series that has been removed.
	 */
	private void removeTimeSeriesLabel(int index) {
		if (fTimeSeriesLabels == null) {
			return;
		}

		// toss the label
		GraphTimeSeriesLabel label = fTimeSeriesLabels.remove(index);
		label.tearDown();

		// renumber the other labels
		for (int i = index; i < fTimeSeriesLabels.size(); i++) {
			getTimeSeriesLabel(i).setTimeSeriesIndex(i);
		}

		if (isLabelsVisible()) {
			// time series labels are added after the metric labels
			getLabelPanel().remove(getCachedSubscriptionCount() + index);
		}
	}

	/**
	 * Changes the index of a label. This can be used to build sort capability.
	 *
	 * @param oldIndex The index of the series before it was moved.
	 * @param newIndex The index of the series after moving.
	 */
	private void moveLabel(int oldIndex, int newIndex) throws InvalidEventMarkerException {
		GraphMetricLabel label = fLabels.remove(oldIndex);
		fLabels.add(newIndex, label);
		if (isLabelsVisible()) {
			getLabelPanel().remove(oldIndex);
			getLabelPanel().add(label, newIndex);
		}

		// Only the labels between the two positions change index.
		int min = (oldIndex < newIndex) ? oldIndex : newIndex;
		int max = (oldIndex < newIndex) ? newIndex : oldIndex;
		for (int i = min; i <= max; i++) {
			getLabel(i).setMetricIndex(i);
		}
	}

	/**
	 * Changes the index of a time series label. Similar to
	 * <code>moveLabel</code>, but for time series data.
	 */
	private void moveTimeSeriesLabel(int oldIndex, int newIndex) {
		GraphTimeSeriesLabel label = fTimeSeriesLabels.remove(oldIndex);
		fTimeSeriesLabels.add(newIndex, label);
		if (isLabelsVisible()) {
			int offset = 0;
			if (fLabels != null) {
				offset = fLabels.size();
			}

			getLabelPanel().remove(offset + oldIndex);
			getLabelPanel().add(label, offset + newIndex);
		}

		int min = (oldIndex < newIndex) ? oldIndex : newIndex;
		int max = (oldIndex < newIndex) ? newIndex : oldIndex;
		for (int i = min; i <= max; i++) {
			getTimeSeriesLabel(i).setTimeSeriesIndex(i);
		}
	}

	/**
	 * Rebuilds the visual state of all labels from the data state.
	 */
	private void refreshLabelStates() throws InvalidEventMarkerException {
		int count = getCachedSubscriptionCount();
		for (int index = 0; index < count; index++) {
			getLabel(index).updateState();
		}
	}

	/**
	 * Rebuilds the visual state of all time series labels from the data state.
	 */
	private void refreshTimeSeriesLabelStates() {
		int count = getNumTimeSeries();
		for (int index = 0; index < count; index++) {
			getTimeSeriesLabel(index).updateState();
		}
	}

	/**
	 * Updates the labels which show the current value of all the series. Does
	 * nothing if labels are not needed.
	 */
	private void updateLabels(long quantum) throws InvalidEventMarkerException {
		if (isLabelsVisible()) {
			int count = getCachedSubscriptionCount();
			for (int index = 0; index < count; index++) {
				updateLabel(index, quantum);
			}
		}
	}

	/**
	 * Updates the time series labels which show the current value of all the
	 * series. Does nothing if labels are not needed.
	 */
	private void updateTimeSeriesLabels() {
		if (isLabelsVisible()) {
			int count = getNumTimeSeries();
			for (int index = 0; index < count; index++) {
				updateTimeSeriesLabel(index);
			}
		}
	}

	/**
	 * Updates the label to show the current value of the series that it is
	 * attached to. Does nothing if labels are not needed.
	 *
	 * @param index The index of the series to compute the value for.
	 * @throws InvalidEventMarkerException 
	 */
	private void updateLabel(int index) throws InvalidEventMarkerException {
		if (isLabelsVisible()) {
			if (hasData(index)) {
				long latestQuantum = getLatestQuantumForSubscription(index);
				updateLabel(index, latestQuantum);
			} else {
				// A series without data shows the hole value.
				getLabel(index).updateValue(getHoleValue());
			}
		}
	}

	/**
	 * Updates the time series label to show the current value of the series that
	 * it is attached to. Does nothing if labels are not needed.
	 *
	 * @param index The index of the series to compute the value for.
	 */
	private void updateTimeSeriesLabel(int index) {
		if (isLabelsVisible()) {
			if (hasTimeSeriesData(index)) {
				// Falls back to wall clock seconds when the data model is behind.
				long latestTimestamp = ClockManager.currentTimeMillis() / 1000;
				try {
					latestTimestamp = getLatestTimestampInSeconds();
				} catch (InvalidEventMarkerException e) {
					// Keep using wall clock time instead
				}
				updateTimeSeriesLabel(index, latestTimestamp);
			} else {
				getTimeSeriesLabel(index).updateValue(null);

			}
		}
	}

	/**
	 * Updates the time series label to show the data point at the given time.
	 *
	 * @param index The index of the series to compute the nearest data for.
	 * @param latestTimestamp The time used to find the nearest data.
	 */
	private void updateTimeSeriesLabel(int index, long latestTimestamp) {
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		Date value = null;
		if (adapter != null) {
			value = adapter.getLastDateForSeries(index, latestTimestamp);
		}
		if (value != null) {
			getTimeSeriesLabel(index).updateValue(value);
		} else {
			getTimeSeriesLabel(index).updateValue(null);
		}
	}

	/**
	 * Updates the label to show the value at a given quantum. Assumes labels
	 * are needed - test before calling.
	 *
	 * @param index The index of the series to compute the value for.
	 * @param quantum The quantum of the value to get.
	 */
	private void updateLabel(int index, long quantum) throws InvalidEventMarkerException {
		double value = getQuantumValueAsDouble(index, quantum, getHoleValue());
		getLabel(index).updateValue(value);
	}

	/**
	 * Whether the time series at the given index has data associated with it.
	 *
	 * @param index index of time series in the subscription model
	 * @return whether the time series has any data
	 */
	private boolean hasTimeSeriesData(int index) {
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter == null) {
			return false;
		}
		return adapter.hasTimeSeriesData(index);
	}

	/**
	 * Clears the visibility toggles of all series.
	 */
	private void clearVisibleToggles() {
		fVisibleToggles.clear();
		fTimeSeriesVisibleToggles.clear();

	}

	/**
	 * All series will be shown initially. This is important to ensure that the
	 * two sets (labels and series) stay parallel.
	 */
	private void buildVisibleToggles() throws InvalidEventMarkerException {
		fVisibleToggles.clear();

		int count = getCachedSubscriptionCount();
		for (int i = 0; i < count; i++) {
			fVisibleToggles.add(Boolean.TRUE);
		}

		if (getHasTimeSeriesData()) {
			fTimeSeriesVisibleToggles.clear();
			count = getNumTimeSeries();
			for (int i = 0; i < count; i++) {
				fTimeSeriesVisibleToggles.add(Boolean.TRUE);
			}
		}

	}

	/**
	 * As new series are added, their visibility is taken to be true.
	 *
	 * @param index The index to be added.
	 */
	private void insertVisibleToggle(int index) {
		// A new series starts out visible.
		fVisibleToggles.add(index, Boolean.TRUE);
	}

	/**
	 * See insertVisibleToggle.
	 * @param index
	 */
	private void insertTimeSeriesVisibleToggle(int index) {
		fTimeSeriesVisibleToggles.add(index, Boolean.TRUE);
	}

	/**
	 * Ensures that this visibility is not counted - the series that was
	 * visible or not has been removed.
	 *
	 * @param index The index to be removed.
	 */
	private void removeVisibleToggle(int index) {
		fVisibleToggles.remove(index);
	}

	/**
	 * Ensures that this visibility is not counted - the series that was
	 * visible or not has been removed.
	 *
	 * @param index The index to be removed.
	 */
	private void removeTimeSeriesVisibleToggle(int index) {
		fTimeSeriesVisibleToggles.remove(index);
	}

	/**
	 * Sets all series to be visible.
	 */
	private void setAllVisible() {
		int count = fVisibleToggles.size();

		for (int i = 0; i < count; i++) {
			fVisibleToggles.set(i, Boolean.TRUE);
		}
	}

	/**
	 * Sets all time series to be visible.
	 */
	private void setAllTimeSeriesVisible() {
		int count = fTimeSeriesVisibleToggles.size();

		for (int i = 0; i < count; i++) {
			fTimeSeriesVisibleToggles.set(i, Boolean.TRUE);
		}
	}

	/**
	 * Note a change to the visibility.
	 *
	 * @param index The index of the series to turn on or off, assuming we will
	 *            not transform the input.
	 */
	private void setVisibleToggle(int index, boolean isVisible) {
		// Only the shared constants are stored, because isVisible relies on an identity check.
		fVisibleToggles.set(index, (isVisible) ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Note a change to the visibility.
	 *
	 * @param index The index of the series to turn on or off, assuming we will
	 *            not transform the input.
	 */
	private void setTimeSeriesVisibleToggle(int index, boolean isVisible) {
		fTimeSeriesVisibleToggles.set(index, (isVisible) ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Checks the visibility.
	 *
	 * @param index The index of the series to check, assuming we will not
	 *            transform the input.
	 */
	private boolean isVisible(int index) {
		try {
			// The identity comparison works because the toggle lists only ever hold the
			// Boolean.TRUE and Boolean.FALSE constants; any other Boolean instance would read as
			// hidden. An index outside the list is logged and treated as hidden.
			if (fVisibleToggles.get(index) == Boolean.TRUE) {
				return true;
			}

		} catch (IndexOutOfBoundsException ioobe) {
			getModuleFeedback().debug(Messages.getString("LiveGraphMetricViewer.GraphVisibleToggleExceptionMessageKey"), ioobe); //$NON-NLS-1$
		}

		return false;
	}

	/**
	 * Checks the visibility of the given time series.
	 *
	 * @param index
	 *            The index of the time series to check
	 */
	private boolean isTimeSeriesVisible(int index) {
		try {
			if (fTimeSeriesVisibleToggles.get(index) == Boolean.TRUE) {
				return true;
			}
		} catch (Exception e) {
			getModuleFeedback().error(Messages.getString("LiveGraphMetricViewer.GraphTimeSeriesVisibleToggleExceptionMessageKey"), e); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Record the fact that a change of position between two iteams has
	 * occurred.
	 */
	private void moveVisibleToggle(int oldIndex, int newIndex) {
		Boolean result = fVisibleToggles.remove(oldIndex);
		fVisibleToggles.add(newIndex, result);
	}

	/**
	 * Record the fact that a change of position between two iteams has
	 * occurred.
	 */
	private void moveTimeSeriesVisibleToggle(int oldIndex, int newIndex) {
		Boolean result = fTimeSeriesVisibleToggles.remove(oldIndex);
		fTimeSeriesVisibleToggles.add(newIndex, result);
	}

	/**
	 * Ensures that our internal style shadow is cleared and ready for new
	 * stuff.
	 */
	private void clearChartStyles() {
		fChartStyles.clear();
		if (fShowMinMax) {
			// fMinMaxChartStyles exists only while min/max is shown.
			fMinMaxChartStyles.clear();
		}
	}

	/**
	 * Builds new chart styles for each series.
	 */
	private void buildChartStyles() throws InvalidEventMarkerException {
		fChartStyles.clear();
		int count = getCachedSubscriptionCount();
		for (int i = 0; i < count; i++) {
			JCChartStyle style = fStylePicker.getStyleForMetric(getMetricForSubscription(i));
			fChartStyles.add(style);
		}

		if (fShowMinMax) {
			buildMinMaxChartStyles();
		}

		if (getHasTimeSeriesData()) {
			buildTimeSeriesChartStyles();
		}
	}

	/**
	 * Builds min and max chart styles (which shadow the real chart styles).
	 */
	private void buildMinMaxChartStyles() {
		Assertion.wilyAssert(fShowMinMax);
		fMinMaxChartStyles.clear();
		int count = fChartStyles.size();
		for (int i = 0; i < count; i++) {
			fMinMaxChartStyles.add(makeMinMaxStyleForIndex(i));
		}
	}

	/**
	 * Builds time series chart styles.
	 */
	private void buildTimeSeriesChartStyles() {
		int count = getNumTimeSeries();
		fTimeSeriesChartStyles.clear();
		for (int i = 0; i < count; i++) {
			JCChartStyle style = fStylePicker.getStyleForNonMetric(getTimeSeriesMetricIdentifierForSeries(i));
			fTimeSeriesChartStyles.add(style);
		}
	}

	/**
	 * Make a min or max style from an existing style.
	 */
	private JCChartStyle makeMinMaxStyleForIndex(int index) {
		// A min/max style is built from the metric's style in fChartStyles, so the metric style
		// must already be in place. Its symbol size is set to 5.
		JCChartStyle style = JCChartUtilities.deepCopyJCChartStyle(fChartStyles.get(index));
		style.setSymbolSize(5);
		return style;
	}

	/**
	 * Rebuild the chart style for the metric.
	 *
	 * @param index The metric index of the chart style, not the chart series
	 *            index. See invertIndex.
	 */
	private void reloadChartStyle(int index) throws InvalidEventMarkerException {
		JCChartStyle style = fStylePicker.getStyleForMetric(getMetricForSubscription(index));
		fChartStyles.set(index, style);
		fChart.getDataView(0).setChartStyle(invertIndex(index), style);

		if (fShowMinMax) {
			fMinMaxChartStyles.set(index, makeMinMaxStyleForIndex(index));
			updateMinMaxChartStylesInDataView(index, index);
		}
	}

	/**
	 * Gets the current chart style for the metric index.
	 */
	private JCChartStyle getChartStyle(int index) {
		return fChartStyles.get(index);
	}

	/**
	 * Gets the current chart style for the time series index.
	 */
	private JCChartStyle getTimeSeriesChartStyle(int index) {
		return fTimeSeriesChartStyles.get(index);
	}

	/**
	 * Gets the current chart style for the index.
	 */
	private JCChartStyle getMinMaxChartStyle(int index) {
		Assertion.wilyAssert(fShowMinMax);
		return fMinMaxChartStyles.get(index);
	}

	/**
	 * Find a chart style for the new metric
	 */
	private void insertChartStyle(int index) throws InvalidEventMarkerException {
		JCChartStyle style = fStylePicker.getStyleForMetric(getMetricForSubscription(index));
		fChartStyles.add(index, style);

		if (fShowMinMax) {
			fMinMaxChartStyles.add(index, makeMinMaxStyleForIndex(index));
		}
	}

	/**
	 * Find a chart style for the new time series
	 */
	private void insertTimeSeriesChartStyle(int index) {
		JCChartStyle style = fStylePicker.getStyleForNonMetric(getTimeSeriesMetricIdentifierForSeries(index));
		fTimeSeriesChartStyles.add(index, style);
	}

	/**
	 * Note that the metric has been removed.
	 */
	private void removeChartStyle(int index) {
		fChartStyles.remove(index);

		if (fShowMinMax) {
			fMinMaxChartStyles.remove(index);
		}
	}

	/**
	 * Note that the time series metric at the given index has been removed.
	 */
	private void removeTimeSeriesChartStyle(int index) {
		fTimeSeriesChartStyles.remove(index);
	}

	/**
	 * Move the color of the metric.
	 */
	private void moveChartStyle(int oldIndex, int newIndex) {
		JCChartStyle result = fChartStyles.remove(oldIndex);
		fChartStyles.add(newIndex, result);

		int min = (oldIndex < newIndex) ? oldIndex : newIndex;
		int max = (oldIndex < newIndex) ? newIndex : oldIndex;
		for (int i = min; i <= max; i++) {
			// use invertIndex - the style already reflects the new state of
			// the series.
			fChart.getDataView(0).setChartStyle(invertIndex(i), getChartStyle(i));
		}

		// The min/max styles move the same way and are reapplied over the same range.
		if (fShowMinMax) {
			result = fMinMaxChartStyles.remove(oldIndex);
			fMinMaxChartStyles.add(newIndex, result);
			updateMinMaxChartStylesInDataView(min, max);
		}
	}

	/**
	 * Move the time series color of the metric. Similar to
	 * <code>moveChartStyle</code>, but for the time series chart
	 * style.
	 */
	private void moveTimeSeriesChartStyle(int oldIndex, int newIndex) {
		JCChartStyle result = fTimeSeriesChartStyles.remove(oldIndex);
		fTimeSeriesChartStyles.add(newIndex, result);

		int min = (oldIndex < newIndex) ? oldIndex : newIndex;
		int max = (oldIndex < newIndex) ? newIndex : oldIndex;
		for (int i = min; i <= max; i++) {
			// Time series styles are only applied to the X-Axis
			fChart.getChartArea().getXAxis(0).getDataView(0).setChartStyle(i, getTimeSeriesChartStyle(i));
		}
	}

	/**
	 * Ensure that the min/max styles are applied to the JClass data view.
	 *
	 * @param lastMetricIndex Has its styles updated first.
	 */
	private void updateMinMaxChartStylesInDataView(int firstMetricIndex, int lastMetricIndex) {
		// All four min/max series of a metric share that metric's min/max style. The range is
		// inclusive, and a last index below the first does nothing.
		for (int i = lastMetricIndex; i >= firstMetricIndex; i--) {
			for (int j = 0; j < 4; j++) {
				getMinMaxDataView().setChartStyle(getMinMaxIndexForMetricIndex(i) + j, getMinMaxChartStyle(i));
			}
		}
	}

	/**
	 * While a top N filter is active, all series are shown and the sorter is
	 * removed; it is restored when the filter is deactivated.
	 */
	@Override
	protected void noticeTopNFilterChanged(TopNFilter oldFilter, TopNFilter newFilter) throws InvalidEventMarkerException {
		super.noticeTopNFilterChanged(oldFilter, newFilter);
		// Only transitions matter. Turning a top N filter on shows every series and detaches the
		// sorter; turning it off reattaches the sorter. Switching between two active filters
		// changes neither.
		if (!oldFilter.isActive() && newFilter.isActive()) {
			setAllVisible(); // we'll not be able to let the user change it
								// otherwise
			setAllTimeSeriesVisible(); // we'll not be able to let the user
										// change it otherwise
			getMonitor().ISubscriptionSetMonitor_removeFilter(fSorter);
			refreshLabelStates(); // disable checkboxes
		} else if (oldFilter.isActive() && !newFilter.isActive()) {
			getMonitor().ISubscriptionSetMonitor_addFilter(fSorter);
			refreshLabelStates(); // enable checkboxes
		}
	}

	/**
	 * Ensure the scale is the minimum size to show all values and the maximum
	 * size to show just the user's range.
	 */
	@Override
	protected void noticeScaleChanged() throws InvalidEventMarkerException {
		updateScale();
	}

	/**
	 * Ensure the alert thresholds are shown or hidden
	 */
	@Override
	protected void noticeHideThresholdValuesChanged() throws InvalidEventMarkerException {
		updateAlertThresholds();
	}

    /**
     * Rebuilds the alert thresholds so the graph reflects the new threshold
     * values.
     */
    protected void noticeThresholdChanged() throws InvalidEventMarkerException {
    	// toss out the existing thresholds
  			if (fAlertThresholdsDataSource != null) {
  				// Dropping the source first makes updateAlertThresholds rebuild it from the new
  				// threshold value instead of returning early.
  				fAlertThresholdsDataSource = null;
  				fChart.removeDataView(fAlertThresholdsDataView.getDrawingOrder());
  			}

  			// build the thresholds
  			updateAlertThresholds();
        }

	/**
	 * If there are any values in the series, expand the range to fit all
	 * series and shrink it to either show all values at once or all values in
	 * the current quantum.
	 */
	private void updateScale() throws InvalidEventMarkerException {

		Range dataRange = getValueRange(getHoleValue());

		if (fShowMinMax) {
			Range minRange = getMinRange(getHoleValue());
			Range maxRange = getMaxRange(getHoleValue());
			Range boundingRange = Range.getBoundingRange(minRange, maxRange);
			dataRange = Range.getBoundingRange(dataRange, boundingRange);
		}

		// When the range's upper bound equals the hole value, the scale is left as it is.
		// Otherwise the scale first grows to include both bounds and then collapses toward the
		// data range. The thresholds are added after the collapse so it cannot cut them off. This
		// needs fAlertThresholdsDataSource to exist whenever hasThresholdValue() is true.
		if (dataRange.getUpperBound() != getHoleValue()) {
			getScale().expandScale(dataRange.getLowerBound());
			getScale().expandScale(dataRange.getUpperBound());
			getScale().collapseScale(dataRange);

			// also incorporate the threshold values as well.
			if (hasThresholdValue()) {
				getScale().expandScale(fAlertThresholdsDataSource.getMinValue());
				getScale().expandScale(fAlertThresholdsDataSource.getMaxValue());
			}

		}

		// the x-axis is offset so the earliest timestamp is at zero
		JCAxis xAxis = fChart.getChartArea().getXAxis(0);

		// The chart's time base is in milliseconds, while every x value handed to the chart is in
		// seconds after the earliest timestamp. With an earliest timestamp of 1000 s, the time
		// base is 1,000,000 ms, fDoubleOffsetValue is 1000, and a point at 1030 s plots at x = 30.
		// startTime is a whole number of seconds times 1000, so the integer division below is
		// exact.
		long startTime = getEarliestTimestampInSeconds() * 1000; // time is in
																	// seconds,
																	// get ms
		Date timeBase = new Date(startTime);
		xAxis.setTimeBase(timeBase);
		fDoubleOffsetValue = startTime / 1000;

		double xMin = 0;
		double xMax = getLatestTimestampInSeconds() - getEarliestTimestampInSeconds();

		// If the latest timestamp is before the earliest, xMax is negative, and xMin is moved to
		// one below it so the range keeps min below max. Equal timestamps give a zero-width range,
		// which AxisScaleAdjuster.shouldAdjust rejects, so the x axis is left unchanged while the
		// y axis may still be adjusted.
		if (xMin > xMax) {
			xMin = xMax - 1;
		}
		
		adjustAxisScale(new AxisScaleAdjuster[] { new AxisScaleAdjuster(fChart.getChartArea().getXAxis(0), xMin, xMax), new AxisScaleAdjuster(fChart.getChartArea().getYAxis(0), getScale()) });

		// apply a filter change that was deferred until the axes were set up
		if (startTime > 0 && fUnsetGraphTimeSeriesFilterContainer != null) {
			// changeTimeSeriesFilterOptions clears the parked filter once it is applied, so this
			// retry stops after the first success.
			changeTimeSeriesFilterOptions(fUnsetGraphTimeSeriesFilterContainer);
		}
	}

	/**
	 * Makes all adjustments inside a single batch, if any axis needs one.
	 *
	 * @param adjusterArray the list of adjustments to make.
	 */
	private void adjustAxisScale(AxisScaleAdjuster adjusterArray[]) {
		boolean anyOneNeedsAdjusting = false;
		for (int x = 0; x < adjusterArray.length; x++) {
			anyOneNeedsAdjusting = anyOneNeedsAdjusting || adjusterArray[x].shouldAdjust();
		}

		// Nothing is batched or changed unless at least one axis has a non-empty range. Each
		// adjuster checks again on its own, so a zero-width axis is skipped while the other one is
		// still adjusted.
		if (anyOneNeedsAdjusting) {
			startBatch();
			try {
				for (int x = 0; x < adjusterArray.length; x++) {
					adjusterArray[x].adjust();
				}
			} finally {
				finishBatch();
			}
		}
	}

	private final class AxisScaleAdjuster {
		private final JCAxis fAxis;

		private final double fNewMin;

		private final double fNewMax;

		public AxisScaleAdjuster(JCAxis axis, double newMin, double newMax) {
			fAxis = axis;
			fNewMin = newMin;
			fNewMax = newMax;
		}

		public AxisScaleAdjuster(JCAxis axis, Scale scale) {
			this(axis, scale.getMin(), scale.getMax());
		}

		private JCAxis getAxis() {
			return fAxis;
		}

		private double getNewMin() {
			return fNewMin;
		}

		private double getNewMax() {
			return fNewMax;
		}

		public boolean shouldAdjust() {
			if (getNewMin() != getNewMax()) {
				return true;
			}
			return false;
		}

		public void adjust() {
			if (shouldAdjust()) {

				JCAxis axis = getAxis();
				JCAxis yAxis = fChart.getChartArea().getYAxis(0);

				if (axis == yAxis) {
					axis.setNumSpacingIsDefault(true);
				}
				if (axis.getMax() != getNewMax()) {
					axis.setMinIsDefault(true);
					axis.setMax(getNewMax());
				}
				if (axis.getMin() != getNewMin()) {
					axis.setMin(getNewMin());
				} else {
					axis.setMinIsDefault(false);
				}

				if (axis == yAxis) {
					// The spacing is about a quarter of the range, rounded down. A 0 to 100 scale
					// gives floor(100 / 4.001) = 24. A 0 to 3 scale gives 0, which is replaced by
					// 1 so the spacing is never zero. initialize uses the same formula for the
					// first layout.
					double yAxisVal = Math.floor((getNewMax() - getNewMin()) / 4.001);
					if(yAxisVal == 0) {
						yAxisVal = 1.0;
					}
					axis.setNumSpacing(yAxisVal); // gets scaling to work
													// correctly on y-axis
													// right away
				}
			}
		}

	}

	/**
	 * Translate JCAxis coordinates to internal axis coordinates. Here we
	 * apply the translation:
	 * i = totalSubscriptions - index - 1
	 *
	 * @param index JCAxis coordinate.
	 * @return Data viewer coordinate.
	 */
	private int invertIndex(int index) {
		// Converts between metric index and chart series index. The mapping is its own inverse, so
		// the same call works in both directions. It uses getNumSeries, which is the cached
		// subscription count, so that count must be updated before any conversion made for an add
		// or remove. With 3 series, metric 0 is chart series 2, and chart series 0 is metric 2.
		return getNumSeries() - index - 1;
	}

	/**
	 * Get the minMax style index for the given metric index.
	 */
	private int getMinMaxIndexForMetricIndex(int metricIndex) {
		// Each metric owns four consecutive min/max series, laid out in the same reversed order as
		// the main view. With 3 metrics, metric 0 starts at 8 (series 8 to 11) and metric 2 starts
		// at 0.
		return (getCachedSubscriptionCount() - metricIndex - 1) * 4;
	}

	/**
	 * Get the metric index for the given min or max index.
	 */
	private int getMetricIndexForMinMaxIndex(int minMaxIndex) {
		// Reverses getMinMaxIndexForMetricIndex; all four series of a group map to one metric.
		// With 3 metrics, index 9 gives (3 - 1) - 9 / 4 = 2 - 2 = 0.
		return (getCachedSubscriptionCount() - 1) - minMaxIndex / 4;
	}

	/**
	 * For the required series (an xy line), gives the x values (times).<br>
	 *
	 * Try to cope with any failures.
	 */
	public double[] getXSeries(int index) {
		SwingAssertion.assertSwingSafe();

		// No x values are given until updateScale has set the offset.
		if (fDoubleOffsetValue == 0.0) {
			return new double[0];
		}

		double results[] = kHiddenValues;

		try {
			double data[] = new double[0];
			data = getAllTimestampsAsDoubles(invertIndex(index));

			results = new double[data.length];
			for (int x = 0; x < results.length; x++) {
				// Timestamps become seconds after the earliest timestamp. With an offset of 1000,
				// a timestamp of 1030 becomes 30.
				results[x] = data[x] - fDoubleOffsetValue;
			}
			return results;
		} catch (InvalidEventMarkerException ieme) {
			handleDataModelBehind(ieme);
		}

		return results;
	}

	/**
	 * For the required series (an xy line), gives the y values.<br>
	 *
	 * Hidden series and failures give no values.
	 */
	public double[] getYSeries(int index) {
		SwingAssertion.assertSwingSafe();
		double results[] = kHiddenValues;

		try {
			// A hidden series gives an empty array rather than hole values, so it draws nothing.
			// Its x values are still given.
			if (isVisible(invertIndex(index))) {
				results = getAllValuesAsDoubles(invertIndex(index), getHoleValue());
			}
		} catch (InvalidEventMarkerException ieme) {
			handleDataModelBehind(ieme);
		}
		return results;
	}

	/**
	 * Returns the number of metric series.
	 */
	public int getNumSeries() {
		SwingAssertion.assertSwingSafe();
		return getCachedSubscriptionCount();
	}

	/**
	 * Gets the number of time series annotation series, or zero if there is
	 * no time series subscription.
	 */
	public int getNumTimeSeries() {
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter == null) {
			return 0;
		}
		return adapter.getNumSeries();
	}

	/**
	 * Returns the Metric Identifier for a Time-Series annotation series.
	 *
	 * @param index The time series index
	 * @return the metric identifier at the given series
	 */
	public Object getTimeSeriesMetricIdentifierForSeries(int index) {
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter == null) {
			// Without an adapter, a fixed placeholder identifier is returned.
			return "unknownMetricIdentifier"; //$NON-NLS-1$
		}
		return adapter.getMetricIdentifierForSeries(index);
	}

	/**
	 * Get the metric string for a Time Series annotation series.
	 *
	 * @param index The time series index
	 * @return The metric string at the given series
	 */
	public String getTimeSeriesMetricStringForSeries(int index) {
		GraphTimeSeriesSubscriptionDataModelAdapter adapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
		if (adapter == null) {
			return ""; //$NON-NLS-1$
		}
		return adapter.getMetricStringForSeries(index);
	}

	/**
	 * Returns the values of a Time Series annotation for the given series.
	 *
	 * @param index The time series index
	 * @return the values of the annotations for the specified series
	 */
	public double[] getTimeSeriesValues(int index) {
		double[] results = new double[0];
		if (isTimeSeriesVisible(index)) {
			try {
				if (getGraphTimeSeriesSubscriptionDataModelAdapter() != null) {
					results = getGraphTimeSeriesSubscriptionDataModelAdapter().getSeriesValues(index, getEarliestTimestampInSeconds(), getLatestTimestampInSeconds());

					// Annotation values are shifted into axis coordinates with the same offset as
					// the metric series.
					for (int x = 0; x < results.length; x++) {
						results[x] -= fDoubleOffsetValue;
					}
				} else {
					return new double[0];
				}
			} catch (InvalidEventMarkerException e) {
				handleDataModelBehind(e);
			}
		}
		return results;
	}

	/**
	 * Determines whether the subscriptions for this viewer have changed.
	 */
	private boolean hasSubscriptionsChanged() {
		if (fGraphTimeSeriesSubscriptionDataModelAdapter == null) {
			return false;
		}

		// User-set filter options are kept; the metric filter is only refreshed automatically
		// while the filter still uses default options.
		if (fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().isUsingDefaultOptions() == false) {
			return false;
		}

		Metric currentAttributes[] = getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics();
		Metric previousAttributes[] = fGraphTimeSeriesSubscriptionDataModelAdapter.getFilters().getMetricFilter();

		// Lists of equal length count as unchanged when every earlier metric is still present.
		// Order is ignored, and containsAll ignores repeats, so a current [A, B] against an
		// earlier [A, A] also counts as unchanged. Any difference in length counts as changed.
		if (currentAttributes.length == previousAttributes.length) {
			ArrayList<Metric> currentList = new ArrayList<Metric>(Arrays.asList(currentAttributes));
			ArrayList<Metric> previousList = new ArrayList<Metric>(Arrays.asList(previousAttributes));

			return !currentList.containsAll(previousList);
		}

		return true;
	}

	/**
	 * Checks to see if the TimeSeries Producers are available.
	 *
	 * @return True if there is at least one TimeSeriesDataProducer
	 */
	private boolean areTimeSeriesProducersAvailable() {
		if (fGraphTimeSeriesDataManager == null) {
			return false;
		}

		return fGraphTimeSeriesDataManager.areProducersAvailable();
	}

	/**
	 * Determines if this viewer has changed any default processing options for directed TimeSeries filtering.
	 *
	 * @return Whether any of the options set in the
	 * <code>GraphTimeSeriesFilterContainer</code> are non-default
	 * (user-set).
	 */
	private boolean isListeningToAllTimeSeriesData() {
		if (fGraphTimeSeriesFilterContainer == null) {
			return false;
		} else {
			// Non-default, user-set options return true here. That suppresses the automatic metric
			// filter refresh in the subscription handlers.
			return !fGraphTimeSeriesFilterContainer.isUsingDefaultOptions();
		}
	}

	/**
	 * Convert axis time into milliseconds.
	 */
	private long axisTimeToMillis(double value) {
		// Reverses the x offset. Axis value 30 with an offset of 1000 gives 1,030,000 ms.
		return (long) ((value + fDoubleOffsetValue) * 1000);
	}

	/**
	 * Change the time series filtering and processing options
	 *
	 * @param newFilter The new filtering options which will be used for all
	 *            time series in this viewer.
	 */
	public void changeTimeSeriesFilterOptions(GraphTimeSeriesFilterContainer newFilter) {
		if (isInitialized() && (fGraphTimeSeriesDataManager != null) && (fGraphTimeSeriesSubscriptionDataModelAdapter != null)) {
			// Axis values are turned into times using the current offset. Before the first
			// updateScale the offset is zero, so these times come out at or near zero and the
			// change is parked for updateScale to retry.
			long start = axisTimeToMillis(((JCAxis) fChart.getChartArea().getXAxis(0)).getMin());
			long end = axisTimeToMillis(((JCAxis) fChart.getChartArea().getXAxis(0)).getMax());
			if ((start <= 0) || (end <= 0)) { // Axes not initialized, defer
				// processing to when they are
				// initialized.
				fUnsetGraphTimeSeriesFilterContainer = newFilter;
				return;
			}

			// Only the start comes from the axis. The end is the master clock's current time, so
			// the request runs up to now rather than to the axis maximum.
			end = MasterClock.currentTimeMillis();
			fUnsetGraphTimeSeriesFilterContainer = null;

			if (newFilter.needsMetricFiltersSet()) {
				newFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
			}

			fGraphTimeSeriesDataManager.changeFilter(fGraphTimeSeriesSubscriptionDataModelAdapter, newFilter, start, end);

			fGraphTimeSeriesFilterContainer = newFilter;
		}
	}

	/**
	 * Gets the <code>GraphTimeSeriesFilterContainer</code> currently set for this
	 * viewer.
	 */
	synchronized public GraphTimeSeriesFilterContainer getTimeSeriesFilterOptions() {
		if (fGraphTimeSeriesFilterContainer == null) {
			// When no container exists yet, one is created with no metrics.
			fGraphTimeSeriesFilterContainer = new GraphTimeSeriesFilterContainer(new Metric[0], true);
		}
		return fGraphTimeSeriesFilterContainer;
	}

	/**
	 * Support for export and sort.
	 */
	public ChartDataManager getChartDataManager() {
		return fChartDataManager;
	}

	/**
	 * Support for time series annotation data
	 */
	public TimeSeriesDataManager getTimeSeriesDataManager() {
		return fTimeSeriesDataManager;
	}

	/**
	 * Support for getting the GraphTimeSeriesDataManager
	 */
	protected IGraphTimeSeriesDataManager getGraphTimeSeriesDataManager() {
		return fGraphTimeSeriesDataManager;
	}

	/**
	 * Support for getting the GraphTimeSeriesSubscriptionDataModelAdapter
	 */
	protected GraphTimeSeriesSubscriptionDataModelAdapter getGraphTimeSeriesSubscriptionDataModelAdapter() {
		return fGraphTimeSeriesSubscriptionDataModelAdapter;
	}

	/**
	 * The Live Graph Time Series Data Consumer accepts changes to the structure
	 * of the time series annotation's underlying series, changing the order of
	 * the series or removing/adding series.
	 */
	private class LiveGraphTimeSeriesDataConsumer implements IGraphTimeSeriesDataConsumer
	{
		/**
		 * Adds an annotation series
		 */
		public void handleSeriesAdd(final int index) {
			if (SwingUtilities.isEventDispatchThread()) {
				handleTimeSeriesAdd(index);
			} else {
				try {
					// Off the event dispatch thread, the calling thread blocks until the change
					// has been applied on the Swing thread. Interrupts and handler failures are
					// logged and not passed back to the caller.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							handleTimeSeriesAdd(index);
						}
					});
				} catch (InterruptedException e) {
					getModuleFeedback().warn("Handle Time Series Add interrupted"); //$NON-NLS-1$
					getModuleFeedback().verbose("", e); //$NON-NLS-1$
				} catch (InvocationTargetException e) {
					getModuleFeedback().warn("InovcationTargetException thrown while handling time series add"); //$NON-NLS-1$
					getModuleFeedback().verbose("", e); //$NON-NLS-1$
				}
			}
		}

		/**
		 * Removes an annotation series
		 */
		public void handleSeriesRemove(final int index) {
			if (SwingUtilities.isEventDispatchThread()) {
				handleTimeSeriesRemove(index);
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							handleTimeSeriesRemove(index);
						}
					});
				} catch (InterruptedException e) {
					getModuleFeedback().warn("Handle Time Series Remove interrupted"); //$NON-NLS-1$
					getModuleFeedback().verbose("", e); //$NON-NLS-1$
				} catch (InvocationTargetException e) {
					getModuleFeedback().warn("InovcationTargetException thrown while handling time series remove"); //$NON-NLS-1$
					getModuleFeedback().verbose("", e); //$NON-NLS-1$
				}
			}
		}

		/**
		 * Moves an annotation series
		 */
		public void handleSeriesMove(final int oldIndex, final int newIndex) {
			if (SwingUtilities.isEventDispatchThread()) {
				handleTimeSeriesMove(oldIndex, newIndex);
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							handleTimeSeriesMove(oldIndex, newIndex);
						}
					});
				} catch (InterruptedException e) {
					getModuleFeedback().warn("Handle Time Series Move interrupted"); //$NON-NLS-1$
					getModuleFeedback().verbose("", e); //$NON-NLS-1$
				} catch (InvocationTargetException e) {
					getModuleFeedback().warn("InovcationTargetException thrown while handling time series move"); //$NON-NLS-1$
					getModuleFeedback().verbose("", e); //$NON-NLS-1$
				}
			}
		}

	}

	/**
	 * Tracks data for min and max and presents it in OHLC form.
	 */
	private class MinMaxDataSource implements ChartDataModel, ChartDataManageable {
		private ChartDataSupport fChartDataManager;

		MinMaxDataSource() {
			fChartDataManager = new ChartDataSupport();
		}

		public int getNumSeries() {
			// There are four series per metric, so with no subscriptions this view has none.
			return getCachedSubscriptionCount() * 4;
		}

		public double[] getXSeries(int index) {
			SwingAssertion.assertSwingSafe();

			double results[] = kHiddenValues;

			try {
				// The x values use the same offset as the main series, so both views share one
				// time axis.
				double data[] = getAllTimestampsAsDoubles(getMetricIndexForMinMaxIndex(index));

				results = new double[data.length];
				for (int x = 0; x < results.length; x++) {
					results[x] = data[x] - LiveGraphMetricViewer.this.fDoubleOffsetValue;
				}
				return results;
			} catch (InvalidEventMarkerException ieme) {
				handleDataModelBehind(ieme);
			}

			return results;
		}

		public double[] getYSeries(int index) {
			SwingAssertion.assertSwingSafe();
			double results[] = kHiddenValues;

			try {
				int metricIndex = getMetricIndexForMinMaxIndex(index);
				if (isVisible(metricIndex)) {
					// Within each group of four, positions 0 and 3 take the maxima and positions 1
					// and 2 take the minima. A hidden metric gives no values in any of its four
					// series.
					int minOrMax = index % 4;
					if ((minOrMax == 0) || (minOrMax == 3)) {
						results = getAllMaxesAsDoubles(metricIndex, getHoleValue());
					} else {
						results = getAllMinsAsDoubles(metricIndex, getHoleValue());
					}
				}
			} catch (InvalidEventMarkerException ieme) {
				handleDataModelBehind(ieme);
			}

			return results;
		}

		public ChartDataManager getChartDataManager() {
			return fChartDataManager;
		}

		public ChartDataSupport getChartDataSupport() {
			return fChartDataManager;
		}
	}

	/**
	 * Creates a label for the scale; the precision is ignored.
	 */
	public Object makeLabel(double value, int precision) {
		return Scale.getNicelyFormattedString(value);
	}

	/**
	 * Translates a plotarea click into a metric index
	 *
	 * @param dataIndex The JCChart index into the MetricParts/data view for
	 *            the context
	 * @return The metric index if possible, -1 otherwise.
	 */
	private int JCDataIndexToMetricIndex(JCDataIndex dataIndex) {
		SwingAssertion.assertSwingSafe();

		int seriesIndex = dataIndex.getSeriesIndex();
		int metricIndex = -1;

		// Main view series are in reversed order, and min/max series map to a metric by group of
		// four. Any other view, such as the thresholds, gives -1.
		if (dataIndex.getDataView() == fChart.getDataView(0)) {
			metricIndex = invertIndex(seriesIndex);
		} else if (getShowMinMax()) {
			if (dataIndex.getDataView() == getMinMaxDataView()) {
				metricIndex = getMetricIndexForMinMaxIndex(seriesIndex);
			}
		}
		return metricIndex;
	}

	/**
	 * Translates a plotarea click into a timeseries index
	 *
	 * @param dataIndex The JCChart index into the MetricParts/data view for
	 *            the context
	 * @return The timeseries index if possible, -1 otherwise.
	 */
	private int JCTimeSeriesDataIndexToTimeSeriesIndex(JCTimeSeriesDataIndex dataIndex) {
		SwingAssertion.assertSwingSafe();
		if (dataIndex.getDataView() == ((JCAxis) fChart.getChartArea().getXAxis(0)).getDataView(0)) {
			return dataIndex.getSeriesIndex();
		}

		return -1;
	}

	/**
	 * Sets the background color of the viewer, the chart and the label panel.
	 */
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (fChart != null) {
			fChart.setBackground(bg);
		}
		if (fLabelPanel != null) {
			fLabelPanel.setBackground(bg);
		}
	}

	/**
	 * <p>
	 * This inner class is a <code>MouseAdapter</code> that calls
	 * <code>handleChartAnnotationClickThrough</code> on a
	 * double-click.</p>
	 */
	private final class ChartAnnotationClickThroughMouseAdapter extends MouseAdapter {
		public void mouseClicked(MouseEvent mouseEvent) {
			if (mouseEvent.getClickCount() > 1) {
				SwingAssertion.assertSwingSafe();
				Point mouseLocation = new Point(mouseEvent.getPoint());
				Rectangle chartBounds = new Rectangle(fChart.getLocation(), fChart.getSize());
				if (chartBounds.contains(mouseLocation)) {
					mouseLocation.translate(fChart.getLocation().x, fChart.getLocation().y);
					if (getHasTimeSeriesData()) {
						handleChartAnnotationClickThrough(mouseLocation);
					}
				}
			}
		}

		/**
		 * <p>
		 * Handles a double-click on a chart annotation rather than a data
		 * point. The picked data points and the surrounding time range between
		 * the visible axis labels are passed to a linking producer.</p>
		 *
		 * @param mouseLocation Location where the user clicked.
		 */
		public void handleChartAnnotationClickThrough(Point mouseLocation) {
			JCAxis xAxis = fChart.getChartArea().getXAxis(0);
			if (xAxis.getAxisBounds().contains(mouseLocation)) {
				JCTimeSeriesDataIndex[] tsDataIndexes = xAxis.pick(mouseLocation, -1);
				if (tsDataIndexes != null) {
					JCTimeSeriesDataIndex tsDataIndex = tsDataIndexes[0];
					int timeSeriesIndex = JCTimeSeriesDataIndexToTimeSeriesIndex(tsDataIndex);
					// Only a hit closer than 5 on the x axis's own annotation view counts.
					if ((tsDataIndex.getDistance() < 5) && (timeSeriesIndex >= 0)) {
						GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
						if (dataModelAdapter == null) {
							return;
						}

						AGraphTimeSeriesDataPoint[] tsDataPoints = new AGraphTimeSeriesDataPoint[tsDataIndexes.length];

						// Only the producer of the first picked series is checked. The click does
						// nothing unless that producer can link.
						IGraphTimeSeriesDataProducer producer = dataModelAdapter.getProducerForSeries(tsDataIndexes[0].getSeriesIndex());
						if (producer instanceof ILinkingGraphTimeSeriesDataProducer) {
							for (int x = 0; x < tsDataIndexes.length; x++) {
								tsDataPoints[x] = dataModelAdapter.getDataPoint(tsDataIndexes[x].getSeriesIndex(), tsDataIndexes[x].getPoint());
							}
							GraphTimeSeriesFilterContainer currentFilter = getTimeSeriesFilterOptions();
							if (currentFilter.needsMetricFiltersSet()) {
								currentFilter.setMetricFilter(getMonitor().ISubscriptionSetMonitor_getMonitoredMetrics());
							}

							// The value provided to the producer must be in
							// milliseconds, clipped to the window displayed
							JCValueLabel[] valueLabels = xAxis.getGeneratedValueLabels();
							TimeSeriesDataView dataView = xAxis.getDataView(0);
							TimeSeriesDataViewSeries series = dataView.getSeries(tsDataIndexes[0].getSeriesIndex());
							double sampleValue = series.getValue(tsDataIndexes[0].getPoint());
							double startValue = valueLabels[0].getValue();
							double endValue = valueLabels[valueLabels.length - 1].getValue();
							// The time range handed to the producer is bounded by the nearest
							// visible axis labels around the clicked annotation, defaulting to the
							// first and last labels. With visible labels at 0, 60, 120 and 180 and
							// an annotation at 75, the start is 60 and the end is 120. Both are
							// then converted to milliseconds with the offset.
							for (int x = 1; x < valueLabels.length; x++) {
								ChartText cl = valueLabels[x].getChartText();
								if (cl.isVisible()) {
									double clValue = valueLabels[x].getValue();
									if (clValue <= sampleValue && clValue > startValue) {
										startValue = clValue;
									}
									if (clValue >= sampleValue && clValue < endValue) {
										endValue = clValue;
									}
								}
							}

							long startTime = axisTimeToMillis(startValue);
							long endTime = axisTimeToMillis(endValue);

							((ILinkingGraphTimeSeriesDataProducer) producer).viewDataPointDetails(tsDataPoints, currentFilter, startTime, endTime);
						}
					}
				}
			}
		}
	}

	/**
	 * A chart that builds its tooltips from the viewer's data.
	 */
	private final class ToolTipAwareJCChart extends KeyboardAccessibleJCChart {
		private static final long serialVersionUID = -1269220250760773541L;

		public ToolTipAwareJCChart() {
			super(LiveGraphMetricViewer.this.getModuleFeedback());
		}

		/**
		 * Looks up the details and assembles the tooltip.
		 *
		 * @param point The location on the chart.
		 * @return The string describing this location.
		 */
		public String getToolTipText(Point point) {
			JCDataIndex dataIndex = fChart.pick(point, null);

			try {
				if (dataIndex != null) {
					int metricIndex = JCDataIndexToMetricIndex(dataIndex);

					if (dataIndex.getDistance() < 5) { // heuristic nearness
														// index
						if (metricIndex >= 0) {
							Metric attribute = getMetricForSubscription(metricIndex);
							String userVisibleAttributeURL = null;
							if (getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain()) {
								userVisibleAttributeURL = attribute.getMetricUrlWithSimpleDomain(getStringLocalizer());
							} else {
								userVisibleAttributeURL = attribute.getMetricUrlWithoutDomain();
							}
							IMetricDataValue values[] = getAllValuesForSubscription(metricIndex);
							IMetricDataValue value = values[dataIndex.getPoint()];
							return ToolTipFactory.getIndentedFormattedToolTipTextWithValues(getStringLocalizer(), getClientLocale(), getFont().getFontName(), userVisibleAttributeURL, "|:", value.getValueAsDouble(getHoleValue()), //$NON-NLS-1$
									value.getMinAsDouble(getHoleValue()), value.getMaxAsDouble(getHoleValue()), value.getDataPointCount(), value.getStopTimestampInMillis());
						}
					}
					// Look for time series data
					if (getHasTimeSeriesData()) {
						// In this variant, once time series data exists the annotation result is
						// returned even when it is null. The threshold tooltip below is therefore
						// reached only when there is no time series data.
						return getTimeSeriesToolTipText(point);
					}
				} else {
					// Look for time series data
					if (getHasTimeSeriesData()) {
						return getTimeSeriesToolTipText(point);
					}
				}

				if (!hasThresholdValue()) {
					return null;
				}

				return fAlertThresholdsDataSource.getThresholdToolTip(point, getClientLocale());
			} catch (InvalidEventMarkerException e) {
				return null;
			}
		}

		/**
		 * Builds the tooltip for the mouse location: a metric data point, a
		 * time series annotation or an alert threshold.
		 */
		@Override
		public String getToolTipText(MouseEvent mouseEvent) {
			SwingAssertion.assertSwingSafe();
			String toolTipText = null;
			Point mouseLocation = new Point(mouseEvent.getPoint());
			Rectangle chartBounds = new Rectangle(fChart.getLocation(), fChart.getSize());
			if (chartBounds.contains(mouseLocation)) {
				mouseLocation.translate(fChart.getLocation().x, fChart.getLocation().y);
				JCDataIndex dataIndex = fChart.pick(mouseLocation, null);
	
				try {
					if (dataIndex != null) {
						int metricIndex = JCDataIndexToMetricIndex(dataIndex);
	
						if (dataIndex.getDistance() < 5 && metricIndex >= 0) { // heuristic nearness
																				// index
							Metric attribute = getMetricForSubscription(metricIndex);
							String userVisibleAttributeURL = null;
							// The owning figure's selected tree path decides how CEM metrics are
							// named. When no path is selected, the metric is shown under its own
							// name.
							String selectedCEItemPath = (String) fOwningFigure.getAttribute("CurrentSelectedTreeItemPath"); //$NON-NLS-1$
							// For a CEM agent metric, unless it is a Business Service
							// metric without the matching selected path, show the
							// metric under the selected tree item
							if (selectedCEItemPath != null && attribute.getAgentName().getProcess().equals("CEM") && (!attribute.getMetricUrlWithoutDomain().contains("|Business Service|") || selectedCEItemPath.contains("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg"))) { //$NON-NLS-1$

								String selectedCEItemDisplayPath = (String) fOwningFigure.getAttribute("CurrentSelectedTreeItemDisplayPath"); //$NON-NLS-1$
								userVisibleAttributeURL = selectedCEItemDisplayPath;

								MetricPrefix metricPrefix = null;
								try {
									metricPrefix = MetricPrefix.getMetricPrefix(selectedCEItemPath);
								} catch (BadlyFormedNameException e1) {
									LiveGraphMetricViewer.this.getModuleFeedback().error(e1);
								}
								// The metric is rebuilt under the agent prefix of the selected
								// tree item, keeping its own name.
								String agentMetricUrl = metricPrefix.getAgentMetricPrefix().getPathURL() + ":" + attribute.getName(); //$NON-NLS-1$
								AgentMetric agentMetric = AgentMetric.getAgentMetric(agentMetricUrl);
								attribute = Metric.getMetric(metricPrefix.getAgentName(), agentMetric);

								if (getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain()) {
									// With the domain shown, the display path is cut to begin just
									// after the separator before "By Business Service". For
									// example, "X|By Business Service|S" becomes "By Business
									// Service|S:" followed by the metric name. A match at position
									// 0 leaves the path unchanged.
									int index = userVisibleAttributeURL.indexOf("|By Business Service|"); //$NON-NLS-1$
									if (index > 0) {
										userVisibleAttributeURL = userVisibleAttributeURL.substring(index + 1) + ":" + attribute.getName(); //$NON-NLS-1$
									}

								} else {
									// Without the domain, everything up to and including the first
									// separator is dropped. For example, "D|A|B" becomes "A|B:"
									// followed by the metric name.
									int index = userVisibleAttributeURL.indexOf("|"); //$NON-NLS-1$
									if (index > 0) {
										userVisibleAttributeURL = userVisibleAttributeURL.substring(index + 1) + ":" + attribute.getName(); //$NON-NLS-1$
									}
								}
							}
							// otherwise show the metric itself
							else {

								if (getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain()) {
									userVisibleAttributeURL = attribute.getMetricUrlWithSimpleDomain(getStringLocalizer());
								} else {
									userVisibleAttributeURL = attribute.getMetricUrlWithoutDomain();
								}
							}
							IMetricDataValue values[] = getAllValuesForSubscription(metricIndex);
							IMetricDataValue value = values[dataIndex.getPoint()];
							toolTipText = ToolTipFactory.getIndentedFormattedToolTipTextWithValues(getStringLocalizer(), getClientLocale(), getFont().getFontName(), userVisibleAttributeURL, "|:", value.getValueAsDouble(getHoleValue()), //$NON-NLS-1$
									value.getMinAsDouble(getHoleValue()), value.getMaxAsDouble(getHoleValue()), value.getDataPointCount(), value.getStopTimestampInMillis(), false, attribute);

						}
						// Look for time series data
						else if (getHasTimeSeriesData()) {
							toolTipText = getTimeSeriesToolTipText(mouseLocation);

						}
					} else { // if (dataIndex != null)
						// Look for time series data
						if (getHasTimeSeriesData()) {
							toolTipText = getTimeSeriesToolTipText(mouseLocation);
	
						}
					} // if (dataIndex != null)
	
					// The threshold tooltip is a last resort, used only when neither a data point
					// nor an annotation produced text.
					if (toolTipText == null) {
						if (hasThresholdValue()) {
							toolTipText = fAlertThresholdsDataSource.getThresholdToolTip(mouseLocation, getClientLocale());
						}
					}
	
				} catch (InvalidEventMarkerException e) {
					toolTipText = null;
				}

			}
			return toolTipText;
		}

		/**
		 * Provides the tool tip text for a Graph Time Series
		 *
		 * @param mouseLocation Location of the mouse during the event
		 * @return A formatted tool tip message for a Time Series event
		 */
		public String getTimeSeriesToolTipText(Point mouseLocation) {
			JCAxis xAxis = fChart.getChartArea().getXAxis(0);
			if (xAxis.getAxisBounds().contains(mouseLocation)) {
				JCTimeSeriesDataIndex[] tsDataIndexes = xAxis.pick(mouseLocation, -1);

				if (tsDataIndexes != null) {
					JCTimeSeriesDataIndex tsDataIndex = tsDataIndexes[0];
					int timeSeriesIndex = JCTimeSeriesDataIndexToTimeSeriesIndex(tsDataIndex);
					if ((tsDataIndex.getDistance() < 5) && (timeSeriesIndex >= 0)) {
						GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
						if (dataModelAdapter == null) {
							return null;
						}

						// A single hit uses the data point's own tooltip. If that point is
						// missing, the code falls through to the combined tooltip built from the
						// array.
						if (tsDataIndexes.length == 1) {
							AGraphTimeSeriesDataPoint tsDataPoint = dataModelAdapter.getDataPoint(tsDataIndex.getSeriesIndex(), tsDataIndex.getPoint());
							if (tsDataPoint != null) {
								return tsDataPoint.getTooltipText(getStringLocalizer(), getClientLocale(), getFont().getFontName(), true);
							}
						}

						AGraphTimeSeriesDataPoint[] tsDataPoints = new AGraphTimeSeriesDataPoint[tsDataIndexes.length];

						for (int x = 0; x < tsDataIndexes.length; x++) {
							tsDataPoints[x] = dataModelAdapter.getDataPoint(tsDataIndexes[x].getSeriesIndex(), tsDataIndexes[x].getPoint());
						}

						return AGraphTimeSeriesDataPoint.getTooltipTextFromArray(getStringLocalizer(), getClientLocale(), getFont().getFontName(), tsDataPoints);
					}
				}
			}
			return null;
		}

		private void setAccessibleName(String name) {
			super.getAccessibleContext().setAccessibleName(name);
		}
	}

	public void setAccessibleName(String name) {
		fChart.setAccessibleName(name);
	}

	public String getPoint(int series, int dataPt, int direction) {
		return fChart.getPoint(series, dataPt, direction);
	}

	public String getExportHeader() {
		if (hasThresholdValue() && (fAlertThresholdsDataSource != null)) {
			// Return the alert threshold export data if the property is
			// enabled
			Object enableAlertThresholdExport = getDataViewerServices().IDataViewerServices_getPreferencesManager().getPersistentProperties().get("introscope.workstation.alertthresholds.export.enabled");

			// Threshold data is exported only when the persistent property is a String reading
			// "true" in any case. A missing or non-string value yields an empty header.
			if (enableAlertThresholdExport != null && enableAlertThresholdExport instanceof String && Boolean.parseBoolean((String) enableAlertThresholdExport)) {
				return fAlertThresholdsDataSource.getExportData(getClientLocale());
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
}
