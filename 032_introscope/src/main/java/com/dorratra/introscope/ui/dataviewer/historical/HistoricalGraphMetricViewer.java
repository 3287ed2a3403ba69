/*
 * Draws historical metric data as a line chart, with an optional min/max overlay, alert threshold
 * lines, a legend of per-metric labels and, when annotation producers exist, time-series marks on
 * the x axis. doPopulate requests annotation data, then refreshValuesSync turns each metric's
 * timeslices into a DatasetEntry, which a DatasetList hands back to the chart through getXSeries
 * and getYSeries. Chart series run in reverse metric order and each metric owns four min/max
 * series, so index mapping goes through invertIndex and the min/max helpers. Stored times are
 * absolute seconds, shifted by the query start so the x axis begins at zero. initialize must run
 * first, and most updates hold getUpdateLock on the Swing thread.
 */
package com.dorratra.introscope.ui.dataviewer.historical;

import CH.ifa.draw.framework.Figure;

import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.ChartDataViewSeries;
import com.klg.jclass.chart.ChartText;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartArea;
import com.klg.jclass.chart.JCChartEvent;
import com.klg.jclass.chart.JCChartListener;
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
import com.dorratra.introscope.console.thornhill.manager.dataviewer.AGraphTimeSeriesDataPoint;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesSubscriptionDataModelAdapter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.IGraphTimeSeriesDataProducer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.ILinkingGraphTimeSeriesDataProducer;
import com.dorratra.introscope.flatfile.FlatFileEntry;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.ResultSetTooBigException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.ui.IGraphLegendServices;
import com.dorratra.introscope.ui.IGraphTimeSeriesDataManager;
import com.dorratra.introscope.ui.IHistoricalRangeAwareItem;
import com.dorratra.introscope.ui.dataviewer.AlertThresholdsDataSource;
import com.dorratra.introscope.ui.dataviewer.GraphMetricLabel;
import com.dorratra.introscope.ui.dataviewer.GraphTimeSeriesLabel;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.JCChartUtilities;
import com.dorratra.introscope.ui.dataviewer.KMetricViewerConstants;
import com.dorratra.introscope.ui.dataviewer.KeyboardAccessibleJCChart;
import com.dorratra.introscope.ui.dataviewer.Messages;
import com.dorratra.introscope.ui.jcchart.JCChartStylePickerLogic;
import com.dorratra.introscope.ui.jcchart.KJCChartIntroscopeConstants;
import com.dorratra.introscope.util.FullMetricOrderedSet;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.Bounds;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.ZoomStack;
import com.dorratra.ui.action.AExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.mouse.LeftClickPropagator;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.Scale;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.properties.NotifyingIndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class HistoricalGraphMetricViewer extends AHistoricalMetricViewer implements TimeSeriesDataModel, TimeSeriesDataManageable, ChartDataModel,
		ChartDataManageable, IGraphLegendServices, JCChartListener, JCLabelGenerator, 
		KWilyUserInterfaceConstants, KJCChartIntroscopeConstants, KCoreCommonStringsKeys {

	private static final long serialVersionUID = -5066052686188311107L;
	
	/**
	 * The default maximum number of data points to process at once.
	 */
	public static final int kDefaultMaxNumDataPoints = 500000;
	
	/**
	 * The maximum number of data points to process at once.
	 */
	public static final int kMaxNumDataPoints;
		
	/**
	 * Whether or not to hide the number of data points currently being
	 * graphed for each series.  Set by the system property
	 * {@code kHideDataPointsCountSystemPropertyKey}.
	 */
	public static boolean kHideDataPointsCount;
	
	/**
	 * The key for the system property that specifies the maximum number of
	 * data points for a historical graph.
	 */
	public static final String kMaxNumDataPointsSystemPropertyKey = "com.dorratra.introscope.workstation.historical.graph.maxDataPoints";
    
	/**
	 * The key for the system property that specifies whether or not to hide
	 * the number of data points in the graph labels.
	 */
	public static final String kHideDataPointsCountSystemPropertyKey = "com.dorratra.introscope.workstation.historical.graph.hideDataPointsCount";
    
	static
	{
		// Starts from the default, so an absent property leaves 500000 in place; a value that
		// fails to parse, such as "50k", falls back to the default after its stack trace is
		// printed to standard error.
		int maxNumDP = kDefaultMaxNumDataPoints;
		String value = System.getProperty(kMaxNumDataPointsSystemPropertyKey);
		if (value != null)
		{
			try
			{
				maxNumDP = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				maxNumDP = kDefaultMaxNumDataPoints;
				e.printStackTrace(System.err);
			}
		}
		kMaxNumDataPoints = maxNumDP;
		// Boolean.getBoolean is true only when the property exists and equals "true" ignoring
		// case, so any other value keeps the data point counts visible in the labels.
		kHideDataPointsCount = Boolean.getBoolean(kHideDataPointsCountSystemPropertyKey);
	}
	
	private static final double[] kHiddenValues = new double[0];
	
	/**
	 * Threshold which indicates a hole between timeslices
	 */
	private static final long kTimesliceThreshold = 7500L;	// 7.5 seconds
	
	// Fonts and colors to be used by this class
	private static final Font kDefaultFont = KMetricViewerConstants.kLegendLabelFont;
	private static final Color kDefaultColor = KMetricViewerConstants.kDashboardLabelForegroundColor;
	private static final Font kDefaultTitleFont = KMetricViewerConstants.kDashboardTitleFont;
	private static final Color kDefaultTitleColor = KMetricViewerConstants.kDashboardLabelForegroundColor;
	private static final Font kDefaultDateFont = KMetricViewerConstants.kDashboardDateFont;
	private static final Color kDefaultDateColor = KMetricViewerConstants.kDashboardLabelForegroundColor;

	private static final String kLoadingFinishedString = "Loading finished";

	// Holes in the data are marked with negative infinity
	private static final double kHoleValue = Double.NEGATIVE_INFINITY;
    
	// Controls the minimum/maximum display range.  This prevents single 0s from 
	// expanding the graph to a size that is too small
	private static final double kDefaultMinimumValue = 0;
	private static final double kDefaultMaximumValue = 10;

	// Translatable strings
	private String kNeverQueriedMetricString;
	private String kLoadingMetricString;
	
	// Chart components
	private ToolTipAwareJCChart fChart;
	private ChartDataSupport fChartDataManager;
	
	// Top panel showing refresh messages or the date range above the graph
	private static final String kViewerNotRefreshedName = "ViewerNotRefreshed";
	private static final String kViewerRefreshingName = "ViewerRefreshing";
	private static final String kViewerDatesName = "ViewerDates";
	private JPanel fTopPanel;
	private CardLayout fTopPanelCardLayout;
	private boolean fShowingNotRefreshed;
	private JLabel fStartDate;
	private JLabel fEndDate;
	
	// Whether or not to draw a legend
	private JPanel fLegend;
	private boolean fHasLegend;
	
	// A split pane to separate out the legend and graph
	private ExtendedJSplitPane fGraphLegendSplitPane;
	
	// The size of the graph, as a percentage of the viewer
	private int fGraphPercentageSize;
	
	/**
	 * Holds one DatasetEntry per viewed metric, in metric order; the chart reads it in reverse
	 * through invertIndex, and reorders move entries here rather than in the chart.
	 */
	private DatasetList fDataset;
	/**
	 * One legend label per viewed metric, rebuilt by resetSeries and moved alongside the datasets
	 * when a series is brought to front or sent to back.
	 */
	private GraphMetricLabel[] fLabels;
	/**
	 * Line styles indexed by metric position, grown lazily by getChartStyle and moved with the
	 * datasets on reorder, so a metric keeps its color when it changes position.
	 */
	private List fChartStyles;
	private JCChartStylePickerLogic fStylePicker;
	/**
	 * Zoom bounds with x in absolute seconds and y in data units; it is reset to the query window
	 * after each refresh that asks for a zoom reset.
	 */
	private ZoomStack fZoomStack;
	/**
	 * While true, zoom and reorder requests are ignored and the zoom actions report themselves
	 * disabled.
	 */
	private boolean fIsLoading;

	// min/max
	private boolean fShowMinMax;
	/**
	 * False when the min/max or threshold state may have changed since the stack's y bounds were
	 * computed; zoomAllTheWayOut recomputes the y range while this is false, and
	 * ZoomAllTheWayOutAction stays enabled.
	 */
	private boolean fZoomStackMatchesShowMinMax;
	private List fMinMaxChartStyles;
	private MinMaxDataSource fMinMaxDataSource;
	private ChartDataView fMinMaxDataView;
	
	// Threshold values
	private ThresholdValue fThresholdValue;
	
	private AlertThresholdsDataSource fAlertThresholdsDataSource;
	private ChartDataView fAlertThresholdsDataView;

	private Border fCurrentBorder;
	private ExtendedJScrollPane fScrollPane;
	private Border fPlainBorder;
	
	// Owning figure and selected tree item paths
	private Figure fOwningFigure;
	private String fCurrentSelectedTreeItemPath;
	private String fCurrentSelectedTreeItemDisplayPath;
	
	// Format and Locale
	private DateFormat fDefaultTitleDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

	private IGraphTimeSeriesDataManager fGraphTimeSeriesDataManager;
	private GraphTimeSeriesSubscriptionDataModelAdapter fGraphTimeSeriesSubscriptionDataModelAdapter;
	private GraphTimeSeriesFilterContainer fGraphTimeSeriesFilterContainer;	
	private TimeSeriesDataSupport fTimeSeriesDataManager;
	/**
	 * Set in initializeChart from whether annotation producers are available, and read afterwards
	 * through getHasTimeSeriesData to gate the annotation labels, tooltips and click-through.
	 */
	private boolean fHasTimeSeriesData;
	private List fTimeSeriesChartStyles;
	private List fTimeSeriesLabels;
	/**
	 * Holds Boolean.TRUE or Boolean.FALSE per annotation series; isTimeSeriesVisible compares by
	 * identity, so only those two constants may be stored.
	 */
	private List fTimeSeriesVisibleToggles;
	private boolean fShouldAntiAlias;
	
	// Result sets of the last query
	private ITimeslicedResultSet[] fTimeslicedResultSet;
	
	// time offset of the data points (in seconds) and of the x-axis (in milliseconds)
	private double fDoubleOffsetValue = 0;
	private long fMillisOffsetValue = 0;
	
	private ChartAnnotationClickThroughMouseAdapter fChartAnnotationClickThroughMouseAdapter;
	
	public HistoricalGraphMetricViewer(Figure owningFigure, IDataViewerServices viewerServices) 
	{
		super(owningFigure, viewerServices);
		fOwningFigure = owningFigure;
		fGraphPercentageSize = 67;
		fShowMinMax = false;
		// Falls back to a compound of the default widget border and the standard empty border when
		// none is set, and records the same border as fPlainBorder.
		fCurrentBorder = (getBorder() == null) ? BorderFactory.createCompoundBorder(ESEWidget.kDefaultBorder, KWilyUserInterfaceConstants.kStandardEmptyBorder) : getBorder();
		fPlainBorder = fCurrentBorder;
		
		// Replaces the format from the field initializer so that title dates follow the client
		// locale rather than the JVM default locale.
		fDefaultTitleDateFormat = DateFormat.getDateTimeInstance(
				DateFormat.LONG,
				DateFormat.LONG,
				getClientLocale());
	}

	// Returns the height of the title panel above the chart
	public int getTitlePanelHeight() {
		// Valid only after initialize has built the top panel; before that fTopPanel is null.
		return fTopPanel.getHeight();
	}
	
	public void setBorder(Border inBorder)
	{
		// The border is applied to the legend scroll pane and the chart rather than to this
		// component; either may still be null before initialize or before a legend exists, hence
		// the checks.
		fCurrentBorder = inBorder;
		if (fScrollPane != null)
		{
			fScrollPane.setBorder(fCurrentBorder);
		}
		if (fChart != null)
		{
			fChart.setBorder(fCurrentBorder);
		}
	}
	
	protected void setOuterBorder(Border inBorder)
	{
		if (getViewerPanel() != null)
		{
			getViewerPanel().setBorder(inBorder);
		}
	}
	
	
	/**
	 * Order matters: localized strings come first because resetSeries labels use them, the chart
	 * must exist before initializeGUI adds it to the panel, and the legend built in initializeGUI
	 * must exist before resetSeries clears it.
	 */
	void initialize()
	{
		SwingAssertion.assertSwingSafe(this);
		
		initializeLocalization();
		initializeDataStructures();
		initializeChart();
		initializeGUI();
		resetSeries(getViewedMetricSet());
		// Loading is set before the data sources are attached, so label state and the zoom actions
		// treat the still-empty chart as loading until the first refresh completes.
		setLoading(true);
		fChart.getDataView(0).setDataSource(this);
		fChart.getDataView(0).setHoleValue(Double.NEGATIVE_INFINITY);
		fMinMaxDataView.setDataSource(fMinMaxDataSource);
		fMinMaxDataView.setHoleValue(Double.NEGATIVE_INFINITY);
		
		// setup second axis for time series data
		if (fHasTimeSeriesData) {
			// Annotation marks are read from the x axis's own data view, which this viewer also
			// feeds through its TimeSeriesDataModel methods.
			JCAxis xAxis = fChart.getChartArea().getXAxis(0);
			xAxis.getDataView(0).setDataSource(this);
        }
		
		// Listeners are added last, once the chart they attach to exists.
		initializeListeners();
	}
	
	private void initializeListeners()
	{
		// One ContextualMenuHelper serves the viewer, the chart and keyboard access, so the
		// context menu behaves the same from each entry point.
		ContextualMenuHelper aHelper = new ContextualMenuHelper();
		addMouseListener(new LeftClickPropagator());
		addMouseListener(aHelper);
		fChart.addMouseListener(new LeftClickPropagator());
		fChart.addMouseListener(aHelper);
		fChart.addKeyboardAccessibilityListener(aHelper);	// added to support context menu with keyboard
	}

	private void initializeLocalization()
	{
		// These two strings fill the labels before any data arrives and while a query is loading.
		kNeverQueriedMetricString = getStringLocalizer().IStringLocalizer_getLocalizedString(getClientLocale(), "Never_Queried_Metric_String");
		kLoadingMetricString = getStringLocalizer().IStringLocalizer_getLocalizedString(getClientLocale(), "Loading_Metric_String");
	}
	
	private void initializeDataStructures()
	{
		fDataset = new DatasetList();
		fZoomStack = new ZoomStack();
		fIsLoading = false;
	}
	
	private void initializeChart()
	{
	    // The anti-alias preference defaults to on when absent; otherwise its text is trimmed and
	    // parsed, so " TRUE " turns it on and "no" turns it off.
	    NotifyingIndexedProperties  persistentProperties = this.getDataViewerServices().IDataViewerServices_getPreferencesManager().getPersistentProperties();
		Object shouldAntiAlias = persistentProperties.get("introscope.workstation.graph.antialiased");
		fShouldAntiAlias = shouldAntiAlias == null || Boolean.valueOf(shouldAntiAlias.toString().trim()).booleanValue();

		fHasTimeSeriesData = false;
		fChart = new ToolTipAwareJCChart();
		fChartAnnotationClickThroughMouseAdapter = new ChartAnnotationClickThroughMouseAdapter();
		fChart.addMouseListener(fChartAnnotationClickThroughMouseAdapter);
		fChartDataManager = new ChartDataSupport();
		fChartStyles = new ArrayList();

		//setup def time series chart styles
		fTimeSeriesChartStyles = new ArrayList();
		fTimeSeriesVisibleToggles = new ArrayList();
        
		fStylePicker = new JCChartStylePickerLogic(fChart, getMetricDecorationServices());
		fGraphTimeSeriesDataManager = this.getDataViewerServices().IDataViewerServices_getGraphTimeSeriesDataManager();
		// The adapter is created only if none exists yet, with a null argument; teardown later
		// unsubscribes and clears it.
		if (fGraphTimeSeriesSubscriptionDataModelAdapter == null) {
			fGraphTimeSeriesSubscriptionDataModelAdapter = new GraphTimeSeriesSubscriptionDataModelAdapter(null);
		}

		// Records once whether annotation producers exist; the annotation x axis setup, labels and
		// tooltips all follow this flag.
		fHasTimeSeriesData = fGraphTimeSeriesDataManager.areProducersAvailable();
		fTimeSeriesDataManager = new TimeSeriesDataSupport();
	
		// The min/max view is appended after the existing views, so view 0 remains the main line
		// view that this viewer feeds as its own data source.
		fMinMaxDataView = fChart.addDataView(fChart.getNumData());
		fChart.setBackground(getBackground());
		fChart.setShouldAntiAlias(fShouldAntiAlias);
		
		// min/max
		fMinMaxDataSource = new MinMaxDataSource();
		fMinMaxChartStyles = new ArrayList();
		// The overlay starts hidden while fShowMinMax is false; updateMinMax toggles it and
		// rescales the y axis.
		getMinMaxDataView().setVisible(getShowMinMax());
		getMinMaxDataView().setDataSource(fMinMaxDataSource);
		getMinMaxDataView().setHoleValue(Double.NEGATIVE_INFINITY);
		getMinMaxDataView().setChartType(6);
		// The cast depends on the chart type just set yielding an HLOC format; the view then draws
		// four series per metric supplied by MinMaxDataSource.
		JCHLOCChartFormat format = (JCHLOCChartFormat)getMinMaxDataView().getChartFormat();
		format.setOpenCloseFullWidth(false);
		format.setShowingOpen(true);
		format.setShowingClose(true);
		
		
		// Registering with the shared ToolTipManager makes Swing ask the chart for hover text
		// through its getToolTipText(MouseEvent) override.
		ToolTipManager.sharedInstance().registerComponent(fChart);
		fChart.setBorder(ESEWidget.kDefaultBorder);
		fChart.setMinimumSize(new Dimension(100, 200));
		fChart.setPreferredSize(new Dimension(100, 200));
		fChart.setFont(kDefaultFont);
		fChart.setForeground(kDefaultColor);
		fChart.setAlignmentX(LEFT_ALIGNMENT);
		fChart.addBorderFocus();

		JCChartArea chartArea = fChart.getChartArea();
		chartArea.setOpaque(true);
		chartArea.getPlotArea().setBackground(new Color(230, 230, 230));
		
		JCAxis xAxis = chartArea.getXAxis(0);
		JCAxis yAxis = chartArea.getYAxis(0);
		xAxis.getGridStyle().getLineStyle().setColor(new Color(248, 248, 248));
		yAxis.getGridStyle().getLineStyle().setColor(new Color(248, 248, 248));		
		xAxis.setGridVisible(true);
		yAxis.setGridVisible(true);
		// Y axis labels come from makeLabel, which formats through Scale and ignores the precision
		// the chart passes.
		yAxis.setLabelGenerator(this);
		
		xAxis.setAnnotationMethod(2);
		// A time base of zero is only a starting point; setTimeRange replaces it with the query
		// start once data arrives.
		xAxis.setTimeBase(new Date(0));
		xAxis.setTimeAnnotationLocale(getClientLocale());

		// A fixed 0..10 range before data loads keeps a flat series or a single zero from
		// collapsing the axis.
		yAxis.setMin(kDefaultMinimumValue);
		yAxis.setMax(kDefaultMaximumValue);
		
		// set the number spacing, and then correct it if necessary when the jchart recalcs it internally
		adjustYAxisNumberSpacing(yAxis, yAxis.getMax() - yAxis.getMin());
		
		// for the time series to be drawn on the x-axis
		// do this before the time series graph is created
		xAxis.setHasTimeSeriesAnnotationData(fHasTimeSeriesData);

		fChart.setTrigger(0, new EventTrigger(18, 2));
		fChart.setTrigger(1, new EventTrigger(16, 1));
		fChart.setTrigger(2, new EventTrigger(17, 1));

		// The chart reports axis changes to changeChart, which keeps the date labels and y label
		// spacing current after zooms and pans.
		fChart.addChartListener(this);
	}
	
	// called if thresholds exist and this is the first time they've been found
	private void initAlertThresholds()
	{
		// Callers must ensure thresholds are visible and no threshold view exists yet;
		// updateAlertThresholds checks both before calling.
		Assertion.wilyAssert(hasThresholdValue());
		Assertion.wilyAssert(fAlertThresholdsDataSource == null);
		
		fAlertThresholdsDataSource = new AlertThresholdsDataSource(fThresholdValue);
		
		// Added as a separate view so that removing it later by its drawing order leaves the main
		// and min/max views in place.
		fAlertThresholdsDataView = fChart.addDataView(fChart.getNumData());
		fAlertThresholdsDataSource.setDataView(fAlertThresholdsDataView);
		
		// The threshold view is tied to its own hidden x axis fixed at 0..1, so its lines do not
		// depend on the query time range or on the offset applied to metric data.
		JCAxis xAxis = new JCAxis();
		xAxis.setMin(0.0);
		xAxis.setMax(1.0);
		xAxis.setVisible(false);
		fChart.getChartArea().setXAxis(1,xAxis);
		fAlertThresholdsDataView.setXAxis(xAxis);
		
		fAlertThresholdsDataView.setChartType(0);

		int thresholdCount = fAlertThresholdsDataSource.getNumSeries();
		
		// Each series gets a fresh deep copy of the caution or danger style constant, with
		// separate constants during scheduled downtime; a series that is neither keeps the view's
		// default style.
		for(int i = 0; i < thresholdCount; i++) {
			ChartDataViewSeries series = fAlertThresholdsDataView.addSeries(i);
			if(fAlertThresholdsDataSource.isCautionSeriesIndex(i)) {
				if (fThresholdValue.getInScheduledDowntime())
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDowntimeWarningChartStyle));
				else
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDefaultWarningChartStyle));						
			}
			else if (fAlertThresholdsDataSource.isDangerSeriesIndex(i)) {
				if (fThresholdValue.getInScheduledDowntime())
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDowntimeAlarmChartStyle));	
				else
					series.setStyle(JCChartUtilities.deepCopyJCChartStyle(kDefaultAlarmChartStyle));
			}		
		}

		// The data source is attached only after every series carries its style.
		fAlertThresholdsDataView.setDataSource(fAlertThresholdsDataSource);
	}
	
	private void initializeGUI()
	{		
		// createPanelWithText overwrites the title label's text with the localized message, so
		// each card shows only the message for its state.
		JPanel viewerNotRefreshedPanel = createPanelWithText(buildTitle(), "Viewer_Message_Not_Refreshed");
		JPanel viewerRefreshingPanel = createPanelWithText(buildTitle(), "Viewer_Message_Refreshing");
		viewerNotRefreshedPanel.setOpaque(false);
		viewerRefreshingPanel.setOpaque(false);
		
		fStartDate = buildDateLabel();
		fEndDate = buildDateLabel();
		JPanel datesPanel = new JPanel();
		datesPanel.setOpaque(false);
		datesPanel.setLayout(new BoxLayout(datesPanel, BoxLayout.X_AXIS));
		datesPanel.add(Box.createHorizontalStrut(10));
		datesPanel.add(fStartDate);
		datesPanel.add(Box.createHorizontalGlue());
		datesPanel.add(fEndDate);
		datesPanel.add(Box.createHorizontalStrut(10));
		// The top panel is a card layout with three cards: not refreshed, refreshing, and the
		// start/end dates; setRefreshInProgress, changeTimeSeriesFilterOptions and
		// updateDateRangeSynch switch between them.
		fTopPanelCardLayout = new CardLayout();
		fTopPanel = new JPanel(fTopPanelCardLayout);
		fTopPanel.setOpaque(false);
		fTopPanel.add(viewerNotRefreshedPanel, kViewerNotRefreshedName);
		fTopPanel.add(viewerRefreshingPanel, kViewerRefreshingName);
		fTopPanel.add(datesPanel, kViewerDatesName);
		// While this flag is set, every date update switches the top panel to the dates card.
		fShowingNotRefreshed = true;
		fChart.add(fTopPanel, BorderLayout.NORTH);
		fLegend = buildLegend();
		fLegend.addMouseListener(new LeftClickPropagator());
		fLegend.addMouseListener(new ContextualMenuHelper());
		
		JPanel panel = getDataPanel();
		panel.setLayout(new BorderLayout());
		panel.add(fChart);
		// Starts with no legend so that updateLabelPanel adds one only when labels are visible.
		fHasLegend = false;
		updateLabelPanel();
	}
	
	protected IGraphTimeSeriesDataManager getGraphTimeSeriesDataManager() {
		return fGraphTimeSeriesDataManager;
	}
	
	protected GraphTimeSeriesSubscriptionDataModelAdapter getGraphTimeSeriesSubscriptionDataModelAdapter() {
		return fGraphTimeSeriesSubscriptionDataModelAdapter;
	}
	
	private boolean getHasTimeSeriesData() {
		return fHasTimeSeriesData;
	}
	
    private JPanel createPanelWithText(JLabel label, String textKey)
    {
        JPanel theReturn = new JPanel();
        theReturn.setLayout(new BoxLayout(theReturn, BoxLayout.X_AXIS));
        label.setText(getStringLocalizer().IStringLocalizer_getLocalizedString(getClientLocale(),
                textKey));
        theReturn.add(label);
        return theReturn;
    }
    
	private void updateLabelPanel()
	{
		// Acts only when legend presence and label visibility disagree, so repeated calls with
		// unchanged settings do nothing and the asserts in add and remove hold.
		if (fHasLegend && !isLabelsVisible())
		{
			removeLabelPanel();
		}
		else if (!fHasLegend && isLabelsVisible())
		{
			addLabelPanel();
		}
	}
	
	private void addLabelPanel()
	{
		assert isLabelsVisible() && !fHasLegend;
		
		JPanel panel = getDataPanel();
		// The data panel held the chart alone; it is cleared so the chart can be wrapped with the
		// legend in a vertical split pane.
		panel.removeAll();
		
		fScrollPane = new ExtendedJScrollPane(fLegend);
		fScrollPane.setOpaque(true);
		fScrollPane.setBackground(ESEWidget.kDefaultBackgroundColor);
		fScrollPane.setMinimumSize(new Dimension(100, 100));
		fScrollPane.setPreferredSize(new Dimension(100, 100));
		fScrollPane.setBorder(fCurrentBorder);
		fGraphLegendSplitPane = new ExtendedJSplitPane(
				ExtendedJSplitPane.VERTICAL_SPLIT, true, fChart, fScrollPane);
		// Disabling the split pane and hiding its divider keeps the graph-to-legend ratio fixed at
		// fGraphPercentageSize, since the user cannot drag it.
		fGraphLegendSplitPane.setEnabled(false);
		fGraphLegendSplitPane.setDividerSize(0);
		fGraphLegendSplitPane.setBorder(null);
		
		updateRelativeSize();
		registerKeyBoardForLabelPanel(fLegend);
		
		panel.add(fGraphLegendSplitPane);
		fHasLegend = true;
	}
	
	private void registerKeyBoardForLabelPanel(JPanel labelPanel)
	{
		// Ctrl+Tab anywhere inside the legend moves focus on from the last metric label, taking
		// the user out of the legend in one step.
		labelPanel.registerKeyboardAction(new AbstractAction() {
			private static final long serialVersionUID = 5106159872939150784L;

			public void actionPerformed(ActionEvent evt) {
				fLabels[fLabels.length - 1].focusNextComponent();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	}
	
	private void updateRelativeSize()
	{
		// Converts the percentage to a fraction, so the default of 67 gives the graph 0.67 of the
		// height and the legend the rest.
		fGraphLegendSplitPane.setRelativeSize(getGraphPercentageSize()/100.0);
	}
	
	private void removeLabelPanel()
	{
		assert !isLabelsVisible() && fHasLegend;
		
		JPanel panel = getDataPanel();
		// The chart goes back directly into the data panel, and fHasLegend tells updateLabelPanel
		// that the legend is gone.
		panel.removeAll();
		panel.add(fChart);
		fHasLegend = false;
	}
	
	public void setGraphPercentageSize(int percentSize)
	{
		// Accepts 0 to 100; the split pane is adjusted at once only when a legend is shown,
		// otherwise the value is used when addLabelPanel next runs.
		assert percentSize >=0 && percentSize <= 100;
		
		fGraphPercentageSize = percentSize;
		if (fHasLegend)
		{
			updateRelativeSize();
		}
	}
	
	private int getGraphPercentageSize()
	{
		return fGraphPercentageSize;
	}
	
	// show or hide the min/max series
	public void setShowMinMax(boolean showMinMax)
	{
		// Only an actual change calls updateMinMax, which shows or hides the overlay and rescales
		// the y axis to include or drop the min/max extremes.
		if (fShowMinMax != showMinMax)
		{
			fShowMinMax = showMinMax;
			updateMinMax();
		}
	}
	
	private boolean getShowMinMax()
	{
		return fShowMinMax;
	}
	
	private String getCurrentSelectedTreeItemPath() {
		return fCurrentSelectedTreeItemPath;
	}
	
	public void setCurrentSelectedTreeItemPath(String aCurrentSelectedTreeItemPath) {
		fCurrentSelectedTreeItemPath = aCurrentSelectedTreeItemPath;
	}
	
	private String getCurrentSelectedTreeItemDisplayPath() {
		return fCurrentSelectedTreeItemDisplayPath;
	}
	
	public void setCurrentSelectedTreeItemDisplayPath(String aCurrentSelectedTreeItemDisplayPath) {
		fCurrentSelectedTreeItemDisplayPath = aCurrentSelectedTreeItemDisplayPath;
	}
		
	
	private void updateMinMax()
	{
		getMinMaxDataView().setVisible(getShowMinMax());
		
		updateScale();
	}
	
	private ChartDataView getMinMaxDataView()
	{
		return fMinMaxDataView;
	}
	
	private JLabel buildTitle()
	{
		JLabel title = new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString(getClientLocale(), "Historical_Data_Title"));
		title.setFont(kDefaultTitleFont);
		title.setForeground(kDefaultTitleColor);
		return title;
	}

	private JLabel buildDateLabel()
	{
		JLabel dateLabel = new JLabel("");
		dateLabel.setFont(kDefaultDateFont);
		dateLabel.setForeground(kDefaultDateColor);
		return dateLabel;
	}

	private JPanel buildLegend()
	{
		JPanel aLegend = new JPanel();
		aLegend.setLayout(new BoxLayout(aLegend, BoxLayout.Y_AXIS));
		aLegend.setAlignmentX(LEFT_ALIGNMENT);
		// on Mac, not setting the background makes it white
		// on Windows, not setting the background makes it transparent
		aLegend.setBackground(getBackground());
		return aLegend;
	}
	
	
	protected boolean isAppropriateMetric(Metric aMetric)
	{
		// Numeric timestamp attributes are excluded even though they are numeric; every other
		// numeric type is graphed.
		if (TypeInquisitor.isNumeric(aMetric.getAttributeType()) && !TypeInquisitor.isTimestamp(aMetric.getAttributeType()))
		{
			return true;
		}
		return false;
	}
	
	// implementing IGraphLegendServices
	public IStringLocalizer IGraphLegendServices_getStringLocalizer()
	{
		return getStringLocalizer();
	}
	
	public IGenericServices IGraphLegendServices_getGenericServices()
	{
		return getGenericServices();
	}
	
	public Font IGraphLegendServices_getLabelFont()
	{
		return kLegendLabelFont;
	}
	
	public Color IGraphLegendServices_getLabelColor()
	{
		return kLegendLabelColor;
	}
	
	public Metric IGraphLegendServices_getFullMetric(int seriesIndex)
	{
		// seriesIndex here is a metric position in the viewed set, not a chart series index.
		return getViewedMetricSet().getFullMetricAtIndex(seriesIndex);
	}

	public String IGraphLegendServices_getTimeSeriesMetricString(int seriesIndex) {
		return getTimeSeriesMetricStringForSeries(seriesIndex);
	}

	public JCSymbolStyle IGraphLegendServices_getStyle(int seriesIndex)
	{
		return getChartStyle(seriesIndex).getSymbolStyle();
	}

	public JCSymbolStyle IGraphLegendServices_getTimeSeriesStyle(int timeSeriesIndex) {
		return getTimeSeriesChartStyle(timeSeriesIndex).getSymbolStyle();
	}
	
	public int IGraphLegendServices_getDatasetCount()
	{
		return getNumSeries();
	}
	
	public int IGraphLegendServices_getTimeSeriesDatasetCount() {
		return getNumTimeSeries();
	}
	
	public double IGraphLegendServices_getHoleValue()
	{
		return getHoleValue();
	}
	
	public boolean IGraphLegendServices_isLoading()
	{
		return isLoading();
	}
	
	public boolean IGraphLegendServices_canReorder()
	{
		return true;
	}
	
	public boolean IGraphLegendServices_shouldAntiAlias() {
		return fShouldAntiAlias;
	}
	
	public boolean IGraphLegendServices_canChangeSelection()
	{
		// Legend checkboxes change visibility only while the viewer's controls are visible.
		return isControlsVisible();
	}
	
	public void IGraphLegendServices_bringToFront(int seriesIndex)
	{
		bringToFront(seriesIndex);
	}

	public void IGraphLegendServices_sendToBack(int seriesIndex)
	{
		sendToBack(seriesIndex);
	}

	public void IGraphLegendServices_bringTimeSeriesToFront(int timeSeriesIndex) {
		bringTimeSeriesToFront(timeSeriesIndex);
	}
	
	public void IGraphLegendServices_sendTimeSeriesToBack(int timeSeriesIndex) {
		sendTimeSeriesToBack(timeSeriesIndex);
	}
	
	public void IGraphLegendServices_selectionChanged(int seriesIndex, boolean toggleAfterChange)
	{
		// Visibility is stored on the entry; a hidden entry reads back as empty arrays, so the
		// reload below removes the line without discarding its data.
		fDataset.setVisible(seriesIndex, toggleAfterChange);

		fireReloadSeriesAndLabel(seriesIndex);
	}
	
	public void IGraphLegendServices_timeSeriesSelectionChanged(int timeSeriesIndex, boolean toggleAfterChange) {
		// Annotation visibility lives in the toggle list rather than on a dataset;
		// getTimeSeriesValues returns an empty array for a hidden series.
		setTimeSeriesVisibleToggle(timeSeriesIndex, toggleAfterChange);
		fireTimeSeriesChangedEvent(timeSeriesIndex);
		repaint();
	}
	
	
	// method wrappers for ChartDataManager calls
	
	private void fireReloadSeriesAndLabel(int seriesIndex)
	{
		// The main view is notified at the chart position, which is the inverted metric index,
		// while the min/max view is notified at the first of the metric's four overlay series.
		fChartDataManager.fireChartDataEvent(1, invertIndex(seriesIndex), -1); // for series only
		fChartDataManager.fireChartDataEvent(9, invertIndex(seriesIndex), 0); // for everything else

		// Min/Max data source can update labels itself, hence need to update it separately
		fMinMaxDataSource.getChartDataSupport().fireChartDataEvent(1, getMinMaxIndexForDatasetIndex(seriesIndex), -1);
	}

	private void fireReset()
	{
		// Both sources must be told because each has its own ChartDataSupport and the chart
		// listens to them separately.
		fChartDataManager.fireChartDataEvent(12, 0, 0);
		fMinMaxDataSource.getChartDataSupport().fireChartDataEvent(12, 0, 0);
	}

	private void fireReload()
	{
		fChartDataManager.fireChartDataEvent(13, 0, 0);
		fMinMaxDataSource.getChartDataSupport().fireChartDataEvent(13, 0, 0);

		// repaint the legend so its labels reflect the change
		if (fLegend != null) {
			// The legend is repainted so its labels show the reloaded state; it may be null before
			// initialize.
			fLegend.repaint();
		}
	}
	
	// implementing CSV snapshot
	public final FlatFileEntry[] snapshotValues()
	{
		// Emits one FlatFileEntry per metric per result set, in result-set order; a refresh must
		// have completed first because fTimeslicedResultSet is assigned there.
		ArrayList results = new ArrayList();
		for (int index=0;index<fTimeslicedResultSet.length; index++) {
			Metric[] metrics = fTimeslicedResultSet[index].getMetricNames();
			for (int m=0;m<metrics.length; m++ ) {
				final IMetricDataValue value = fTimeslicedResultSet[index].getValue(metrics[m]);
				final AgentName agent = metrics[m].getAgentName();
				final AgentMetric metric = metrics[m].getAgentMetric();
				final Frequency frequency = fTimeslicedResultSet[index].getPeriod();
				// The stop time is snapped to the period grid: a stop of 25,000 ms with a 15,000
				// ms period becomes 30,000.
				final long expectedEndTimestamp = roundTimestampToNearestPeriod(value.getStopTimestampInMillis(),frequency.getPeriodInMilliseconds());
				results.add(new FlatFileEntry(agent, metric, "ignored", frequency, expectedEndTimestamp, value));
			}
			
		}
		
		return (FlatFileEntry[])results.toArray(FlatFileEntry.kZeroLengthArray); 
	}

	
    private long roundTimestampToNearestPeriod(long actualTimestamp, long periodInMillis) 
    {
        // With t = k*p + r this returns (k + floor(2r/p)) * p, the nearest multiple with halves
        // rounding up: 20,000 at period 15,000 gives offset 5,000, index 1 and 15,000; 25,000
        // gives offset 10,000, index 2 and 30,000.
        long offset = actualTimestamp % periodInMillis;
        long index = (actualTimestamp + offset)/ periodInMillis;
        return index * periodInMillis;
    }

    private void setLoading(boolean isLoading)
    {
		// Only the change to not-loading fires the loading listeners, named by
		// kLoadingFinishedString; both transitions refresh metric and annotation label state.
		fIsLoading = isLoading;	
		if (!isLoading)
		{
			notifyLoadingListeners(new PropertyChangeEvent(this, kLoadingFinishedString, Boolean.TRUE, Boolean.FALSE));
		}
		updateLabelState();
		updateTimeSeriesLabelState();
    }
    	
	public boolean isLoading()
	{
		return fIsLoading;
	}
	
    
	/**
	 * Returns the clamped count of the result set if it was clamped,
	 * or {@link Integer#MAX_VALUE} otherwise.
	 */
	private int getTimesliceClampValue(ITimeslicedResultSet rs)
	{
		return rs.isClamped() ? rs.getClampedCount() : Integer.MAX_VALUE;
	}
    
	protected void doPopulate(FullMetricOrderedSet metricSet, ITimeslicedResultSet[] resultSetArray, long millisToStartFetching, long millisToEndFetching, boolean isTiming) throws ResultSetTooBigException, InvocationTargetException, InterruptedException
	{
		// This overload always resets the zoom stack to the new query window.
		doPopulate(metricSet, resultSetArray, millisToStartFetching, millisToEndFetching, isTiming, true);
	}
	
	protected void doPopulate(FullMetricOrderedSet metricSet, ITimeslicedResultSet[] resultSetArray, long millisToStartFetching, long millisToEndFetching, boolean isTiming, boolean resetZoom) throws ResultSetTooBigException, InvocationTargetException, InterruptedException
	{
		// Annotation data is requested first, then the metric values are redrawn on the Swing
		// thread, waiting for completion when isTiming is set.
		populateTimeSeriesData(metricSet, millisToStartFetching, millisToEndFetching);
		refreshValuesAsync(metricSet, millisToStartFetching, millisToEndFetching, resultSetArray, isTiming, resetZoom);
	}
	
 	private void populateTimeSeriesData(FullMetricOrderedSet metricSet, long millisToStartFetching, long millisToEndFetching) {
 		// Does nothing without annotation producers or without an adapter.
 		if (getHasTimeSeriesData() && fGraphTimeSeriesSubscriptionDataModelAdapter != null) {
 			Metric[] metrics = new Metric[metricSet.getElementCount()];
 			for (int x = 0;x < metricSet.getElementCount();x++) {
 				metrics[x] = metricSet.getFullMetricAtIndex(x);
 			}

 			// The filter container is created on first use with the current metrics; afterwards
 			// its metric filter is replaced only when it reports that it needs one.
 			if (fGraphTimeSeriesFilterContainer == null) {
 				fGraphTimeSeriesFilterContainer = new GraphTimeSeriesFilterContainer(metrics);
 			} else if (fGraphTimeSeriesFilterContainer.needsMetricFiltersSet()) {
 				fGraphTimeSeriesFilterContainer.setMetricFilter(metrics);
 			}

 			GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter(); 
 			dataModelAdapter.setFilters(fGraphTimeSeriesFilterContainer);     
 			// The count is read before removeAllData because getNumTimeSeries asks the adapter;
 			// removing index 0 that many times clears every label, style, toggle and chart series,
 			// since each removal shifts the rest down by one.
 			int existingSeriesNum = getNumTimeSeries(); //need to remove all timeseries annotation data; new data has been requested!
 			dataModelAdapter.removeAllData(false);
 			for (int x = 0;x < existingSeriesNum;x++) {
 				handleTimeSeriesRemove(0); 
 			}
 			// Annotations are requested for the same window as the metric query, so marks line up
 			// with the data.
 			getGraphTimeSeriesDataManager().getHistoricalData(dataModelAdapter, millisToStartFetching, millisToEndFetching);
 		}
 	}
		
	private void updateLabelState()
	{
		if (fLabels != null)
		{
			for(int index = 0; index < fLabels.length; index++)
			{
				try 
				{
					// A failure to update a label's state is routed to Assertion.unimplemented
					// rather than rethrown.
					fLabels[index].updateState();
				} 
				catch (InvalidEventMarkerException e) 
				{
					Assertion.unimplemented();
				}
			}
		}
	}
	
	private void updateTimeSeriesLabelState() {
		if (fTimeSeriesLabels != null) {
			for (int i = 0;i < fTimeSeriesLabels.size();i++) {
				((GraphTimeSeriesLabel)fTimeSeriesLabels.get(i)).updateState();
			}
		}
	}
	
	// method resets the labels + datasources
	private void resetSeries(FullMetricOrderedSet metricSet)
	{
		// Runs under the update lock so that other locked operations such as reorders do not see
		// labels and datasets of different lengths mid-rebuild.
		synchronized(getUpdateLock())
		{
			FullMetricOrderedSet fullAttributeList = metricSet;
	
			int numSeries = fullAttributeList.getElementCount();
	
			// Hiding first clears the legend of the old labels, which are replaced just below, and
			// resets every dataset and selection to visible.
			hideLabelsSync();
	
			fLabels = new GraphMetricLabel[numSeries];
			
			// Create a label to get the height in pixels.
			JLabel sizingLabel = new JLabel("X");
			// A one-character label measures the font's line height, so every legend row is one
			// text line tall and as wide as the chart's matching minimum, preferred or maximum
			// size.
			int sizingLabelMinHeight = sizingLabel.getMinimumSize().height;
			int sizingLabelPrefHeight = sizingLabel.getPreferredSize().height;
			int sizingLabelMaxHeight = sizingLabel.getMaximumSize().height;
	
			for (int i = 0; i < fLabels.length; i++) 
			{
				try 
				{
					fLabels[i] = new GraphMetricLabel(this, i, kNeverQueriedMetricString, getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain(), getClientLocale());
				} 
				catch (InvalidEventMarkerException e) 
				{
					Assertion.unimplemented();
				}
				fLabels[i].setMinimumSize(new Dimension(fChart.getMinimumSize().width,sizingLabelMinHeight));
				fLabels[i].setPreferredSize(new Dimension(fChart.getPreferredSize().width,sizingLabelPrefHeight));
				fLabels[i].setMaximumSize(new Dimension(fChart.getMaximumSize().width,sizingLabelMaxHeight));
				fLabels[i].setAlignmentX(LEFT_ALIGNMENT);
				fLabels[i].setInteractionEnabled(isInteractionEnabled());
			}
	
			// Series are added until the view holds one per metric; this loop only adds, never
			// removes.
			ChartDataView dataView = fChart.getDataView(0);
	
			// create data series
			while (dataView.getNumSeries() < numSeries)
			{
				dataView.addSeries(dataView.getNumSeries());
			}
	
			// Every slot is filled with the shared hidden placeholder, which reads as empty arrays
			// until refreshValuesSync replaces it through setDataset.
			fDataset.clear();
	
			// Create style array
			List styleList = new ArrayList(numSeries);
			List minMaxStyleList = new ArrayList(numSeries * 4);
	
			for (int i = 0; i < numSeries; i++)
			{
				fDataset.addHiddenDataset();
				// Styles are listed in chart order, which reverses metric order: with three
				// metrics, chart series 0 gets metric 2's style.
				styleList.add(getChartStyle(numSeries - i - 1));
				JCChartStyle minMaxStyle = getMinMaxChartStyle(numSeries - i - 1);
				for (int j = 0; j < 4; j++)
				{
					// Chart position i owns min/max series i*4 to i*4+3, all styled like metric
					// numSeries-i-1, matching getMinMaxIndexForDatasetIndex: with three metrics,
					// metric 0 uses overlay series 8 to 11.
					getMinMaxDataView().setChartStyle(i * 4 + j, minMaxStyle);
					minMaxStyleList.add(minMaxStyle);
				}
			}
	
			// apply styles
			dataView.setChartStyle(styleList);
			
			// labels for time series data
			if (getHasTimeSeriesData()) {
				updateTimeSeriesLabels();
			}
			// actions to take when underlying series could have totally changed
			fireReset();
	
			if (isLabelsVisible())
			{
				showLabelsSync();
			}
		}
	}
	
	private void updateTimeSeriesLabels() {
		// Create a label to get the height in pixels.
		JLabel sizingLabel = new JLabel("X");
		int sizingLabelMinHeight = sizingLabel.getMinimumSize().height;
		int sizingLabelPrefHeight = sizingLabel.getPreferredSize().height;
		int sizingLabelMaxHeight = sizingLabel.getMaximumSize().height;
		int tsNumSeries = getNumTimeSeries();
		
		if (fTimeSeriesLabels != null) {
			// Old annotation labels are torn down one at a time before new ones are created for
			// the adapter's current series count.
			while(!fTimeSeriesLabels.isEmpty()) {
				GraphTimeSeriesLabel label = (GraphTimeSeriesLabel)fTimeSeriesLabels.get(0);
				label.tearDown();
				fTimeSeriesLabels.remove(0);
			}
		} else {
			fTimeSeriesLabels = new ArrayList();
		}
		
		for (int i = 0;i < tsNumSeries;i++) {
			GraphTimeSeriesLabel label = new GraphTimeSeriesLabel(this, i, kNeverQueriedMetricString, getClientLocale());
			label.setMinimumSize(new Dimension(fChart.getMinimumSize().width,sizingLabelMinHeight));
			label.setPreferredSize(new Dimension(fChart.getPreferredSize().width,sizingLabelPrefHeight));
			label.setMaximumSize(new Dimension(fChart.getMaximumSize().width,sizingLabelMaxHeight));
			label.setAlignmentX(LEFT_ALIGNMENT);
			fTimeSeriesLabels.add(label);
		}

		List timeSeriesStyleList = new ArrayList(tsNumSeries);
		TimeSeriesDataView tsDataView = fChart.getChartArea().getXAxis(0).getDataView(0);
		
		// Same grow-only pattern as the metric view; styles are then applied to every series the
		// view holds.
		while (tsDataView.getNumSeries() < tsNumSeries) {
			tsDataView.addSeries(tsDataView.getNumSeries());
		}

		for (int x = 0;x < tsDataView.getNumSeries();x++) {
			timeSeriesStyleList.add(getTimeSeriesChartStyle(x));
		}
		tsDataView.setChartStyle(timeSeriesStyleList);

		// All annotation toggles start visible, one per series.
		buildTimeSeriesVisibleToggles();
	}
	
	private void resetLabels(String tagString)
	{
		synchronized(getUpdateLock())
		{
			// Nothing happens while labels are hidden; the loop runs over the viewed set size,
			// which must equal the label count built by resetSeries.
			if (isLabelsVisible())
			{
				FullMetricOrderedSet fullAttributeList = getViewedMetricSet();
				
				int numSeries = fullAttributeList.getElementCount();
				
				for (int i = 0; i < numSeries; i++)
				{
					fLabels[i].updatePostfix(tagString);
				}
			}
		}
	}
	
	/**
	 * Runs refreshValuesSync() on the Swing thread, waiting for it
	 * to finish if isTiming is true.
	 */
	private void refreshValuesAsync(final FullMetricOrderedSet aMetricSet, final long aMillisToStartFetching, final long aMillisToEndFetching, final ITimeslicedResultSet[] aResultSet, boolean isTiming, final boolean resetZoom) throws InvocationTargetException, InterruptedException
	{
		
		Runnable runnable = new Runnable() {
			public void run() {
				refreshValuesSync(aMetricSet, aMillisToStartFetching, aMillisToEndFetching, aResultSet, resetZoom);
			}
		};
		
		// With isTiming the caller blocks until the chart is filled; otherwise the work is queued
		// on the Swing thread and this returns at once.
		if (isTiming) 
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		else
		{
	        SwingUtilities.invokeLater(runnable);
	    }
	}

	/**
	 * This method should always be entered from the Swing thread.
	 */
	private void refreshValuesSync(FullMetricOrderedSet metricSet, long millisToStartFetching, long millisToEndFetching,
									ITimeslicedResultSet[] resultSetArray, boolean resetZoom) 
	{
		SwingAssertion.assertSwingSafe(this);
		
        // Loading is set first so zoom and reorder requests are ignored while datasets are
        // swapped.
        setLoading(true);
		
		Scale yScale = new Scale();
		fTimeslicedResultSet = resultSetArray;
		// Entries and the y range are computed before taking the lock; yScale ends up spanning
		// every value, plus min and max when the overlay is shown and the threshold limits when
		// present.
		Map dataSetEntryMap = createDataSetEntryMap(metricSet, resultSetArray,  millisToStartFetching, millisToEndFetching, yScale);
		
		// Query truncation is reported by setting an over-limit border.
		int clampCount = Integer.MAX_VALUE;
		// Only the last result set's clamp is checked; a clamped count draws the over-limit
		// border, otherwise the outer border is emptied.
		if(resultSetArray.length > 0)
			clampCount = getTimesliceClampValue(resultSetArray[resultSetArray.length-1]);
		
		synchronized(getUpdateLock())
		{
			if(clampCount != Integer.MAX_VALUE)
			{
				setOuterBorder(createOverLimitBorder(clampCount));
			}
			else
			{
				setOuterBorder(BorderFactory.createEmptyBorder());
			}
			
			// Must precede resetSeries, whose lazy style creation looks metrics up in the viewed
			// set.
			setViewedMetricSet(metricSet);
			
			fChart.setBatched(true);
	
			long actualStartTime = millisToStartFetching;
			// A start of zero or less counts as no range: the axis is left alone and the date
			// labels are cleared.
			setTimeRange(actualStartTime > 0, actualStartTime, millisToEndFetching);
	
			resetSeries(metricSet);
	
			resetLabels(kLoadingMetricString);
			fireReset();
	
			// Collect min and max values for the line series & calculate the points
			int numSeries = metricSet.getElementCount();
			
			double yMin = yScale.getMin();
			double yMax = yScale.getMax();
			
			// An existing zoom keeps its own y range when that range differs from the chart's
			// recorded absolute y bounds or is constrained to the time axis; otherwise the range
			// of the new data is used.
			if (fZoomStack.getCurrentZoom() != null
					&& (fZoomStack.getCurrentZoom().getYMin() != fChart.fYMin || fZoomStack.getCurrentZoom().getYMax() != fChart.fYMax || fZoomStack.isCurrentZoomConstrainToTimeAxis()))
			{
				yMin = fZoomStack.getCurrentZoom().getYMin();
				yMax = fZoomStack.getCurrentZoom().getYMax();
			}
			
			for (int i = 0; i < numSeries; i++)
			{
				Metric metric = metricSet.getFullMetricAtIndex(i);
				DatasetEntry entry = (DatasetEntry) dataSetEntryMap.get(metric);
		
				// The same bounds are applied on each pass; after the first, setAxisBoundsSynch
				// returns early because the axis already matches. With no metrics the y axis is
				// not set here.
				setAxisBoundsSynch(fChart.getChartArea().getYAxis(0), yMin, yMax);
			
				if (kHideDataPointsCount)
				{
					fLabels[i].updatePostfix("");
				}
				else
				{
					// The postfix counts the timeslices actually accepted, excluding inserted hole
					// markers.
					fLabels[i].updatePostfix(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(getClientLocale(), "data_points", Integer.toString(entry.getRealDataPointCount())));
				}
				
				// Replaces the hidden placeholder, making this metric's series drawable.
				fDataset.setDataset(i, entry);
			}
			
	        // The reload is deferred to a later Swing event, so it runs after batching ends and
	        // loading has been cleared.
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	    			fireReload();
	            }
	        });
			
			// Update the scale
			fChart.setAbsoluteYBounds(yMin, yMax);
			
			fChart.setBatched(false);
			
			if (resetZoom)
			{
				// The stack restarts at the query window in whole seconds, e.g. 1,000,000,000,000
				// to 1,000,003,600,000 ms becomes 1,000,000,000 to 1,000,003,600, with the
				// computed y range.
				fZoomStack.reset(millisToAxisTimeWithoutOffset(actualStartTime), millisToAxisTimeWithoutOffset(millisToEndFetching), yMin, yMax);
				// The y range just stored was built with the current min/max setting, so the stack
				// now matches it.
				fZoomStackMatchesShowMinMax = true;
			}
		}
		
		setLoading(false);
	}
	
	/**
	 * Creates and returns a Map that maps Metrics to
	 * their data values (DatasetEntries).
	 *  
	 * Determines the display range and normalized timestamps.
	 * 
	 * @param metricSet Metrics to create DatasetEntries for.
	 * @param resultSetArray Timesliced results.
	 * @param millisToStartFetching Absolute start time.
	 * @param millisToEndFetching Absolute end time.
	 * @param yScale Object used to store min and max Y data.
	 * @return A Map of Metrics to their data values.
	 */
	private Map createDataSetEntryMap(FullMetricOrderedSet metricSet, ITimeslicedResultSet[] resultSetArray, long millisToStartFetching, long millisToEndFetching, Scale yScale)
	{
		Map entryMap = new HashMap();
		int metricCount = metricSet.getElementCount();
		
		// All metrics share one yScale, so the resulting y range covers every series in the set.
		for(int i = 0; i < metricCount; ++i)
		{
			Metric metric = metricSet.getFullMetricAtIndex(i);
			DatasetEntry entry = calcDatasetEntry(metric, millisToStartFetching, millisToEndFetching, resultSetArray, yScale);
			entryMap.put(metric, entry);
		}
		
		return entryMap;
	}
	
	/**
	 * Returns a DatasetEntry containing the formatted data and
	 * metadata for a metric. 
	 * 
	 * Determines data points by iterating over each timeslice. 
	 */
	private DatasetEntry calcDatasetEntry(Metric metric, long millisToStartFetching, long millisToEndFetching, 
		ITimeslicedResultSet[] resultSetArray, Scale yScale)
	{
		MetricDataIterator dataIterator = new MetricDataIterator(yScale);

		// Hole detection compares each stop time with the previous one, so the result sets are
		// expected in ascending time order.
		for (int i = 0; i < resultSetArray.length; i++) {
			ATimeslicedValue value = (ATimeslicedValue) resultSetArray[i].getValue(metric);
			// A metric missing from a result set, or marked absent, adds nothing here; the gap
			// shows only if the next accepted timestamp jumps far enough to trigger a hole marker.
			if (value != null && ! value.dataIsAbsent()) {
				// The long casts drop fractions, so a value of 2.7 is stored as 2.0.
				dataIterator.acceptData(
					value.getType(),
					resultSetArray[i].getPeriod().getPeriodInMilliseconds(),
					resultSetArray[i].getStopTime(),
					value.getDataPointCount(),
					(long) value.getMinAsDouble(0.0),
					(long) value.getValueAsDouble(0.0),
					(long) value.getMaxAsDouble(0.0));
			}
		}

		double[] timeData = dataIterator.getTimeData();
		double[] valueData = dataIterator.getValueData();
		double[] minData = dataIterator.getMinData();
		double[] maxData = dataIterator.getMaxData();
		long[] countData = dataIterator.getCountData();

		return new DatasetEntry(metric, dataIterator.getRealValueCount(), timeData, valueData, minData, maxData, countData, true, millisToStartFetching, millisToEndFetching);
	}
	
	
	/**
	 * Class for iterating over the data values for a single metric.  
	 * Used to sidestep the dichotomy between resultsets and 
	 * graph datasets.
	 * 
	 * Acts as a dumb aggregator, simply adding up calls to acceptData().
	 * In other words, it doesn't know or care about insuring data integrity.
	 */
	private class MetricDataIterator
	{
		private int initialListSize = 100;
		private DoubleList timeDataList = new DoubleList(initialListSize);
		private DoubleList valueDataList = new DoubleList(initialListSize);
		private DoubleList minDataList = new DoubleList(initialListSize);
		private DoubleList maxDataList = new DoubleList(initialListSize);
		private LongList countDataList = new LongList(initialListSize);
		/**
		 * Integer.MIN_VALUE marks that no timestamp has been seen; the first accepted point adopts
		 * its own stamp, so no hole can appear before it.
		 */
		private long lastTimeStamp = Integer.MIN_VALUE;
		private final Scale yScale;
		private int realValueCount;
		
		public MetricDataIterator(Scale yScale)
		{
			this.yScale = yScale;
		}
		
		/**
		 * Returns the number of datapoints added via acceptData(). 
		 */
		public int getRealValueCount() {
			return realValueCount;
		}
		
		public long[] getCountData()
		{
			return countDataList.toTrimmedArray();			
		}
		
		public double[] getMaxData()
		{
			return maxDataList.toTrimmedArray();
		}
		
		public double[] getMinData()
		{
			return minDataList.toTrimmedArray();
		}
		
		public double[] getValueData()
		{
			return valueDataList.toTrimmedArray();
		}
		
		public double[] getTimeData()
		{
			return timeDataList.toTrimmedArray();
		}
		
		public void acceptData(int typeCookie, long periodInMillis, long timestamp, long count, long min, long val, long max)
		{
			realValueCount++;
			
			long currentTimeStamp = timestamp;
			if (lastTimeStamp == Integer.MIN_VALUE)
			{
				lastTimeStamp = currentTimeStamp;
			}
			// A gap longer than one period plus 7.5 s inserts one hole a period after the last
			// stamp: with a 15,000 ms period, points at 0 and 45,000 ms differ by more than
			// 22,500, so a hole at 15,000 ms (axis time 15.0) precedes the new point.
			if (currentTimeStamp - lastTimeStamp > periodInMillis + kTimesliceThreshold) 
			{
				long fakeTimeStamp = lastTimeStamp + periodInMillis;
				timeDataList.add(millisToAxisTimeWithoutOffset(fakeTimeStamp));
				valueDataList.add(kHoleValue);
				minDataList.add(kHoleValue);
				maxDataList.add(kHoleValue);
				// Holes carry a zero count and kHoleValue in value, min and max, matching the hole
				// value set on both chart views.
				countDataList.add(0);
			}
			lastTimeStamp = currentTimeStamp;
			
			// Times are stored as whole absolute seconds; getXSeries subtracts the axis offset
			// when the chart reads them.
			timeDataList.add(millisToAxisTimeWithoutOffset(currentTimeStamp));
			valueDataList.add(val);
			minDataList.add(min);
			maxDataList.add(max);
			countDataList.add(count);
			
			// Adjusts the minimum and maximum values of the scale to match those of the
			// added data.
			yScale.expandScale(val);
			
			// include min and max as well as average - else min and max values don't show up on the graph!
			if (fShowMinMax)
			{
				yScale.expandScale(min);
				yScale.expandScale(max);
			}
			
			// Threshold limits widen the scale on every accepted point, keeping threshold lines
			// inside the initial y range.
			if (hasThresholdValue())
			{
				yScale.expandScale(fAlertThresholdsDataSource.getMinValue());
				yScale.expandScale(fAlertThresholdsDataSource.getMaxValue());
			}
		}
	}
	
	
	// series in the chart are stored in reverse order of the dataset
	private int invertIndex(int index)
	{
		// With three datasets, metric 0 is chart series 2 and metric 2 is chart series 0; applying
		// the mapping twice returns the original index.
		return fDataset.size() - index - 1;
	}
	
	// return the ZoomStack object
	public ZoomStack getZoomStack()
	{
		return fZoomStack;
	}
	
	
	/**
	 * Return the x series values for the specified series.
	 * @param series The series for which to return data.
	 * @return The x series values.
	 */
	public double[] getXSeries(int series)
	{
   		// Entries hold absolute seconds; subtracting fDoubleOffsetValue places them on the axis
   		// time base, so 1,000,000,060 with an offset of 1,000,000,000 plots at 60. A new array is
   		// built, leaving the stored data absolute.
   		double[] data = fDataset.getVisibleTimeDataset(invertIndex(series));  		
   		double [] results = new double [data.length];
   		for (int x=0;x < data.length;x++) {
   			results[x] = data[x] - fDoubleOffsetValue;
   		}
		return results;
	}

	
	/**
	 * Return the y series values for the specified series.
	 * @param series The series for which to return data.
	 * @return The y series values.
	 */
	public double[] getYSeries(int series)
	{
		// A hidden series returns an empty array, so its line disappears.
		return fDataset.getVisibleValueDataset(invertIndex(series));
	}
	
	
	/**
	 * Return pickable time data for the specified series point
	 * @param series
	 * @param point
	 * @return The time for the data point
	 */
	public double getTimeDataPoint(int series, int point)
	{
		// Unlike getXSeries, these pick accessors take a metric index directly and return absolute
		// values; buildToolTipText multiplies the time by 1000 to get milliseconds.
		double[] dataset = fDataset.getVisibleTimeDataset(series);
		return dataset[point];
	}
	
	
	/**
	 * Return pickable y data for the specified series point
	 * @param series
	 * @param point
	 * @return The y value for the data point.
	 */
	public double getValueDataPoint(int series, int point)
	{
		double[] dataset = fDataset.getVisibleValueDataset(series);
		return dataset[point];
	}

	
	/**
	 * Return pickable min data for the specified series point
	 * @param series
	 * @param point
	 * @return The min value for the data point.
	 */
	public double getMinDataPoint(int series, int point)
	{
		double[] dataset = fDataset.getVisibleMinDataset(series);
		return dataset[point];
	}

	
	/**
	 * Return pickable max data for the specified series point
	 * @param series
	 * @param point
	 * @return The max value for the data point.
	 */
	public double getMaxDataPoint(int series, int point)
	{
		double[] dataset = fDataset.getVisibleMaxDataset(series);
		return dataset[point];
	}

	
	/**
	 * Return pickable count data for the specified series point
	 * @param series
	 * @param point
	 * @return The count value for the data point.
	 */
	public long getCountDataPoint(int series, int point)
	{
		long[] dataset = fDataset.getVisibleCountDataset(series);
		return dataset[point];
	}

	
	/**
	 * Return the number of series present in the dataset.
	 */
	public int getNumSeries()
	{
		// The chart's main view takes this as its series count, one per viewed metric.
		return fDataset.size();
	}

	/**
	 * Return the chart data manager.
	 */
	public ChartDataManager getChartDataManager()
	{
		return fChartDataManager;
	}	
	
	/**
	 * Generate a label at the specified value with the specified precision.
	 * @param value The data value for the label. Available in case the label
	 * must change when the data changes.
	 * @param precision The precision at which to format the number.
	 * @return An Object which represents the label.
	 */
	public Object makeLabel(double value, int precision)
	{
		// The precision argument is ignored; Scale chooses the format from the value.
		return Scale.getNicelyFormattedString(value);
	}
	
	
	/**
	 * Returns the JCChartStyle for the metric at the specified index,
	 * creating styles as needed.
	 * @param index index of the metric in the viewed metric set.
	 */
	private JCChartStyle getChartStyle(int index)
	{
		// Styles are created in order until the index exists, each picked for the metric at that
		// position, so asking for index 4 on an empty list creates styles for metrics 0 to 4.
		while (fChartStyles.size() <= index) {
			fChartStyles.add(fStylePicker.getStyleForMetric(getViewedMetricSet().getFullMetricAtIndex(fChartStyles.size())));
		}
		return (JCChartStyle) fChartStyles.get(index);		
	} //getChartStyle
	
	private JCChartStyle getTimeSeriesChartStyle(int index) {
		while (fTimeSeriesChartStyles.size() <= index) {
			// Annotation styles are picked by each series' metric identifier, or by a fixed
			// unknown identifier when no adapter exists.
			fTimeSeriesChartStyles.add(fStylePicker.getStyleForNonMetric(getTimeSeriesMetricIdentifierForSeries(fTimeSeriesChartStyles.size())));
		}
		return (JCChartStyle)fTimeSeriesChartStyles.get(index);
	} //getTimeSeriesChartStyle
	
	private JCChartStyle getMinMaxChartStyle(int index)
	{
		while (fMinMaxChartStyles.size() <= index)
		{
			// Each overlay style is a deep copy of the line style at the same position with symbol
			// size 5, so changing it does not alter the line style.
			JCChartStyle style = JCChartUtilities.deepCopyJCChartStyle(getChartStyle(fMinMaxChartStyles.size()));
			style.setSymbolSize(5);
			fMinMaxChartStyles.add(style);
		}
		return (JCChartStyle)fMinMaxChartStyles.get(index);
	}	
    	
    // hooks
	protected void setRefreshInProgress(boolean refreshInProgress)
	{
		// Only the start of a refresh switches cards; the dates card comes back when
		// updateDateRangeSynch runs.
		if (refreshInProgress) {
			fTopPanelCardLayout.show(fTopPanel, kViewerRefreshingName);
		}
		super.setRefreshInProgress(refreshInProgress);
	}
	
	protected void noticeControlsVisibleChange()
	{
		if (fScrollPane != null)
		{
			fScrollPane.setEnabled(isControlsVisible());
		}
		super.noticeControlsVisibleChange();
	}
	
	protected void noticeInteractionEnabledChange()
	{
		super.noticeInteractionEnabledChange();
		
		if (fScrollPane != null)
		{
			fScrollPane.setEnabled(isInteractionEnabled());
		}
		// The legend and labels follow the interaction flag; labels are updated only while
		// visible, and resetSeries applies the flag again to new labels.
		fLegend.setEnabled(isInteractionEnabled());
		setLabelInteractionEnabled(isInteractionEnabled());
	}
	
	private void setLabelInteractionEnabled(boolean interactionEnable)
	{
		if (isLabelsVisible())
		{
			// Labels are updated only while shown; hidden labels pick the flag up when resetSeries
			// recreates them.
			for (GraphMetricLabel label : fLabels)
			{
				label.setInteractionEnabled(interactionEnable);
			}
		}
	}
	
	protected void noticeLabelsVisibleChanged()
	{
		// Labels are placed in or removed from the legend before updateLabelPanel adds or removes
		// the legend itself.
		if (isLabelsVisible())
		{
			showLabelsSync();
		}
		else
		{
			hideLabelsSync();
		}
		updateLabelPanel();
	}

	
	protected void showLabelsSync()
	{
		synchronized(getUpdateLock())
		{
			// Clearing first makes repeated calls harmless; metric labels go in before annotation
			// labels, the order removeTimeSeriesLabel relies on when it removes legend child
			// fLabels.length + index.
			hideLabelsSync();

			boolean revalidate = false;
			
			if (fLabels != null) {
				for (int i = 0; i < fLabels.length; i++) {
					fLegend.add(fLabels[i]);
				}
				revalidate = true;
			}
				
			if (fTimeSeriesLabels != null) {
				for (int i = 0; i < fTimeSeriesLabels.size(); i++) {
					fLegend.add((GraphTimeSeriesLabel)fTimeSeriesLabels.get(i));
				}
				revalidate = true;
			}
			
			if (revalidate) {
				fLegend.revalidate();
			}
			updateLabelState();
			updateTimeSeriesLabelState();
		}
	}

	protected void hideLabelsSync()
	{
		synchronized(getUpdateLock())
		{
			// With the legend gone nothing could re-show a hidden series, so every dataset, metric
			// label selection and annotation toggle is reset to visible and the chart reloaded.
			fLegend.removeAll();
			fLegend.revalidate();
			
			// Make those lines reappear.
			fDataset.setAllVisible(true);
	
			if (fLabels != null) {
				for (int i = 0; i < fLabels.length; i++) {
					fLabels[i].setSelected(true);
				}
			}
			setAllTimeSeriesVisible();
			if (fTimeSeriesLabels != null) {
				for (int i = 0;i < fTimeSeriesLabels.size();i++) {
					((GraphTimeSeriesLabel)fTimeSeriesLabels.get(i)).setSelected(true);
				}
			}
			fireReload();
		}
	}
	

	// new methods for JCChart
	public void paintChart(JCChart e)
	{
	}
	
	public void changeChart(JCChartEvent e)
    {
		changeAxis(e.getModifiedAxis());
    }

	public void changeAxis(JCAxis axis)
	{
		JCAxis xAxis = fChart.getChartArea().getXAxis(0);
		if (axis == xAxis)
		{
			// X axis bounds are relative seconds; axisTimeToMillis adds the offset back to give
			// absolute times for the date labels.
			long startTime = axisTimeToMillis(xAxis.getMin());
			long endTime = axisTimeToMillis(xAxis.getMax());
			
			updateDateRangeSynch(startTime, endTime);
		}
		
		// the Y axis pretends to adjust its number spacing to prevent overlapping labels.  it's not strong enough.
		JCAxis yAxis = fChart.getChartArea().getYAxis(0);
		if (axis == yAxis)
		{
			adjustYAxisNumberSpacing(axis, yAxis.getMax() - yAxis.getMin());
		}
	}
	
	private void adjustYAxisNumberSpacing(JCAxis axis, double valueRange)
	{
		// A range of 10 gives spacing floor(10 / 4.001) = 2 and a range of 100 gives 24, about
		// five labels; ranges up to 4.001 keep the default spacing with three padded decimals so
		// small ranges such as 0..1 still get distinct labels.
		if (valueRange > 4.001)
		{
			double numSpacing = Math.floor(valueRange / 4.001);
			axis.setNumSpacing(numSpacing);
		}
		else
		{
			axis.setNumSpacingIsDefault(true);
			axis.setPrecision(3);
			axis.setDecimalPadded(true);
		}
	}

	// method to zoom to a previous zoom
	private void zoomIn()
	{
		// Ignored while loading; the stack decides whether a zoom exists and supplies its bounds.
		if (!isLoading())
		{
			synchronized(getUpdateLock())
			{
				if (fZoomStack.canZoomIn())
				{
					Bounds bounds = fZoomStack.zoomIn();
					zoomToBounds(bounds);
				}
			}
		}
	}
	
	// method to zoom to a location
	private void zoomIn(double minX, double maxX, double minY, double maxY)
	{		
		zoomIn(minX, maxX, minY, maxY, false);
	}
	
	private void zoomIn(double minX, double maxX, double minY, double maxY, boolean shouldUseExistingYdomain)
	{
		// Relative axis times become absolute milliseconds, the figure is re-queried for that
		// window, and the stack records it in whole seconds.
		setZoomHistoricalQueryRange((HistoricalGraphMetricViewerFigure) getOwningFigure(),
		         					axisTimeToMillis(minX),
		         					axisTimeToMillis(maxX), false);
		fZoomStack.zoomInTo(axisTimeToMillis(minX)/1000, axisTimeToMillis(maxX)/1000, minY, maxY, shouldUseExistingYdomain);		
	}
	
	private void setZoomHistoricalQueryRange(HistoricalGraphMetricViewerFigure aFigure, long aStartTime, long anEndTime, boolean shouldInheritFrequency) {
		HistoricalQueryRange oldHistoricalQueryRange = (HistoricalQueryRange)aFigure.getAttribute("HistoricalQueryRange");
		// The old frequency is carried over when inheriting or when it is locked; otherwise null
		// is passed for the new range.
		Frequency frequency = shouldInheritFrequency || oldHistoricalQueryRange.isFrequencyLocked() ? oldHistoricalQueryRange.getFrequency() : null;
		HistoricalQueryRange historicalQueryRange = new HistoricalQueryRange(33, aStartTime, 33, anEndTime, oldHistoricalQueryRange.getNameKey(), false, frequency);
		historicalQueryRange.setFrequencyLocked(oldHistoricalQueryRange.isFrequencyLocked());
		// The figure is flagged as zoomed before its range attribute changes and the query is
		// refreshed.
		aFigure.isFigureZoomed = true;
		aFigure.setAttribute("HistoricalQueryRange", historicalQueryRange);
		// Query failures are reported rather than thrown: a too-large result shows an error, the
		// others go only to verbose feedback.
		try {
			aFigure.refreshQuery(false);
		} catch (ResultSetTooBigException ex) {
			getGenericServices().IGenericServices_getModuleFeedback().error(Messages.getString("HistoricalGraphMetricViewer.ResultSetTooBig", ex.toString()));
			getGenericServices().IGenericServices_getModuleFeedback().verbose(ex);
		} catch (InterruptedException ex) {
			getGenericServices().IGenericServices_getModuleFeedback().verbose(ex);
		} catch (InvocationTargetException ex) {
			getGenericServices().IGenericServices_getModuleFeedback().verbose(ex);
		} catch (ServerNotAvailableException ex) {
			getGenericServices().IGenericServices_getModuleFeedback().verbose(ex);
		} catch (ESEException ex) {
			getGenericServices().IGenericServices_getModuleFeedback().verbose(ex);
		}
	}
	
	// method to zoom out to the previous location
	private void zoomOut()
	{
		// Ignored while loading; the stack supplies the previous bounds when it can zoom out.
		if (!isLoading())
		{
			synchronized(getUpdateLock())
			{
				if (fZoomStack.canZoomOut())
				{
					Bounds newBounds = fZoomStack.zoomOut();
					zoomToBounds(newBounds);			
				}
			}
		}
	}
	
	// method to zoom to the extent of the data
	private void zoomToData()
	{
		if (!isLoading())
		{
			synchronized(getUpdateLock())
			{
				// Extremes start at the opposite ends of the double range; y values equal to the
				// hole value are skipped, while hole x positions still count toward the time
				// extent.
				double dataMinX = Double.MAX_VALUE;
				double dataMaxX = -Double.MAX_VALUE;
				double dataMinY = Double.MAX_VALUE;
				double dataMaxY = -Double.MAX_VALUE;
				
				for (int i = 0; i < getNumSeries(); i++)
				{
					double[] xValues = getXSeries(i);
					double[] yValues = getYSeries(i);
					Assertion.wilyAssert(xValues.length == yValues.length);
					
					for (int j = 0; j < xValues.length; j++)
					{
						if (xValues[j] < dataMinX)
						{
							dataMinX = xValues[j];
						}
						if (xValues[j] > dataMaxX)
						{
							dataMaxX = xValues[j];
						}
						if (yValues[j] < dataMinY && yValues[j] != Double.NEGATIVE_INFINITY)
						{
							dataMinY = yValues[j];
						}
						if (yValues[j] > dataMaxY && yValues[j] != Double.NEGATIVE_INFINITY)
						{
							dataMaxY = yValues[j];
						}
					}
				}
				
				// Overlay extremes count only while the min/max view is shown.
				if (fShowMinMax)
				{
					for (int i = 0; i < fMinMaxDataSource.getNumSeries(); i++)
					{
						double[] yValues = fMinMaxDataSource.getYSeries(i);
						for (int j = 0; j < yValues.length; j++)
						{
							if (yValues[j] < dataMinY && yValues[j] != Double.NEGATIVE_INFINITY)
							{
								dataMinY = yValues[j];
							}
							if (yValues[j] > dataMaxY && yValues[j] != Double.NEGATIVE_INFINITY)
							{
								dataMaxY = yValues[j];
							}
						}
					}
				}
				// Avoid exceptions due to negative ranges.
				if (dataMinX < dataMaxX && dataMinY < dataMaxY)
				{
					// Batching starts only if no caller has already started it, and only this call
					// ends what it started.
					boolean isAlreadyBatched = fChart.isBatched();
					if (!isAlreadyBatched)
					{
						fChart.setBatched(true);
					}
					
					// The stack takes absolute seconds, so the offset is added back; setTimeRange
					// then moves the offset to the new start.
					fZoomStack.zoomTo(dataMinX + fDoubleOffsetValue, dataMaxX + fDoubleOffsetValue, dataMinY, dataMaxY);
					setTimeRange(true, axisTimeToMillis(dataMinX), axisTimeToMillis(dataMaxX));
					setVerticalRange(dataMinY, dataMaxY);
					fireReload();
					if (!isAlreadyBatched)
					{
						fChart.setBatched(false);
					}
				}
			}
		}
	}
	
	// method to zoom to the full bounds
	private void zoomAllTheWayOut()
	{
		if (!isLoading())
		{
			synchronized(getUpdateLock())
			{
				Bounds newBounds = fZoomStack.zoomAllTheWayOut();
				
				// When the y range may be stale it is rebuilt for the outermost x range; bounds
				// enclosing the old ones are pushed as a zoom out, otherwise the stack restarts
				// from them.
				if (!fZoomStackMatchesShowMinMax)
				{
					fZoomStackMatchesShowMinMax = true;
					Bounds updatedBounds = getFullyExpandedYBounds(newBounds);
					if (updatedBounds.contains(newBounds))
					{
						fZoomStack.zoomOutTo(updatedBounds);
					}
					else
					{
						fZoomStack.reset(updatedBounds);
					}
					newBounds = updatedBounds;
				}
				
				zoomToBounds(newBounds);
			}
		}
	}
	
	private Bounds getFullyExpandedYBounds(Bounds bounds) 
	{				
		// return null if original bounds is null
		if(bounds == null) 
			return bounds; 
		
		// Keeps the x range and rebuilds y from the overlay (when shown), threshold limits and
		// line values, skipping hole values.
		Scale yScale = new Scale();
		
		if (fShowMinMax)
		{
			for (int i = 0; i < fMinMaxDataSource.getNumSeries(); i++)
			{
				double[] yValues = fMinMaxDataSource.getYSeries(i);
				for (int j = 0; j < yValues.length; j++)
				{
					if (yValues[j] != Double.NEGATIVE_INFINITY)
					{
						yScale.expandScale(yValues[j]);
					}
				}
			}
		}

		if (hasThresholdValue())
		{
			yScale.expandScale(fAlertThresholdsDataSource.getMinValue());
			yScale.expandScale(fAlertThresholdsDataSource.getMaxValue());
		}
		
		for (int i = 0; i < getNumSeries(); i++)
		{
			double[] yValues = getYSeries(i);
			for (int j = 0; j < yValues.length; j++)
			{
				if (yValues[j] != Double.NEGATIVE_INFINITY)
				{
					yScale.expandScale(yValues[j]);
				}
			}
		}	
		
		return new Bounds(bounds.getXMin(), bounds.getXMax(), yScale.getMin(), yScale.getMax());		
	}
	
	private boolean isAllTheWayOut(Bounds bounds) 
	{						
		Bounds outBounds = getFullyExpandedYBounds(bounds);
		if(bounds != null && bounds.equals(outBounds)) 
			return true;
		return false;		
	}

	private Vector fLoadingListeners = new Vector();
	
	private void addLoadingListener(PropertyChangeListener aListener)
	{
		// Loading listeners are the zoom actions, which re-evaluate their enabled state when
		// loading finishes.
		fLoadingListeners.add(aListener);
	}
	
	private void removeLoadingListener(PropertyChangeListener aListener)
	{
		fLoadingListeners.remove(aListener);
	}
	
	private void notifyLoadingListeners(PropertyChangeEvent anEvent)
	{
		// Listeners are called in registration order on the calling thread.
		for (Iterator ears = fLoadingListeners.iterator(); ears.hasNext(); )
		{
			PropertyChangeListener ear = (PropertyChangeListener) ears.next();
			ear.propertyChange(anEvent);
		}
	}

	private void zoomToBounds(Bounds bounds)
	{
		zoomToBounds(bounds, false);
	}
	
	private void zoomToBounds(Bounds bounds, boolean shouldZoomAndUpdateSelf)
	{
		// Bounds hold absolute seconds; multiplying by 1000 gives the milliseconds that
		// setTimeRange expects, and the figure is then re-queried for the same window.
		setVerticalRange(bounds.getYMin(), bounds.getYMax());
		setTimeRange(true, (long) (bounds.getXMin() * 1000), (long) (bounds.getXMax() * 1000));
		fireReload();

		setZoomHistoricalQueryRange((HistoricalGraphMetricViewerFigure) getOwningFigure(),
				axisTimeToMillisWithoutOffset(bounds.getXMin()),
				axisTimeToMillisWithoutOffset(bounds.getXMax()), shouldZoomAndUpdateSelf);		
	}
	
	private long axisTimeToMillis(double axisTime)
	{
		// An axis time of 60 with an offset of 1,000,000,000 gives 1,000,000,060,000 ms.
		return (long) ((axisTime + fDoubleOffsetValue) * 1000);
	}

	private long axisTimeToMillisWithoutOffset(double axisTime)
	{
		return (long) (axisTime * 1000);
	}

	private double millisToAxisTimeWithoutOffset(long millis)
	{
		// Integer division truncates to whole seconds before widening to double, so 1,500 ms
		// becomes 1.0.
		return millis / 1000;
	}
	
	private void updateDateRangeAsynch(){
		updateDateRangeAsynch(false, -1, -1);
	}
	
	private void updateDateRangeAsynch(long startTime, long endTime){
		updateDateRangeAsynch(true, startTime, endTime);
	}
	
	/**
	 * Date labels are updated on a later Swing event; the -1 times are ignored when hasRange is
	 * false.
	 */
	private void updateDateRangeAsynch(final boolean hasRange, final long startTime, final long endTime) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateDateRangeSynch(hasRange, startTime, endTime);
			}
		});
	}
	
	public GraphMetricLabel[] getLabels() {
		return fLabels;
	}
	
	/**
	 * if there is no tooltip for the position, return null
	 */
	public String getToolTipText(Point aPoint)
	{
		// The viewer panel's insets are removed so the point is in the chart's own coordinates.
		Insets insets = getViewerPanel().getInsets();
		return fChart.getToolTipText(new Point(aPoint.x - insets.left, aPoint.y - insets.top));
	}
	
	public void teardownMetricViewer()
	{
		// The click adapter is removed before the superclass teardown; labels, the annotation
		// subscription and the adapter are then torn down and references cleared, so later
		// annotation queries see no adapter and report zero series.
		if (fChart != null && fChartAnnotationClickThroughMouseAdapter != null)
		{
			fChart.removeMouseListener(fChartAnnotationClickThroughMouseAdapter);
			fChartAnnotationClickThroughMouseAdapter = null;
		}
		
		super.teardownMetricViewer();

		for (int i = 0; i < fLabels.length; i++)
		{
			if (fLabels[i] != null)
			{				
				fLabels[i].tearDown();
			}
		}
		
		if (fTimeSeriesLabels != null) {
			for(int i=0;i<fTimeSeriesLabels.size();i++){
				if(fTimeSeriesLabels.get(i) != null){
					((GraphTimeSeriesLabel)fTimeSeriesLabels.get(i)).tearDown();
				}
			}
		}
		
		// Producer availability is asked again here rather than read from fHasTimeSeriesData.
		if (fGraphTimeSeriesDataManager.areProducersAvailable() && fGraphTimeSeriesSubscriptionDataModelAdapter != null) {
			fGraphTimeSeriesDataManager.unsubscribeToData(getGraphTimeSeriesSubscriptionDataModelAdapter());
		}
		
		if (fGraphTimeSeriesSubscriptionDataModelAdapter != null) {
			fGraphTimeSeriesSubscriptionDataModelAdapter.teardown();		
		}
			
		fGraphTimeSeriesSubscriptionDataModelAdapter = null;
		fGraphTimeSeriesDataManager = null;
		
	}

	/**
	 * Each created action listens to the given stack and to this viewer's loading changes.
	 */
	public IExtendedAction createZoomInAction(String transactionName, ZoomStack zoomStack)
	{
		return new ZoomInAction(transactionName, zoomStack);
	}
	
	public IExtendedAction createZoomOutAction(String transactionName, ZoomStack zoomStack)
	{
		return new ZoomOutAction(transactionName, zoomStack);
	}

	public IExtendedAction createZoomToDataAction(String transactionName, ZoomStack zoomStack)
	{
		return new ZoomToDataAction(transactionName, zoomStack);
	}

	public IExtendedAction createZoomAllTheWayOutAction(String transactionName, ZoomStack zoomStack)
	{
		return new ZoomAllTheWayOutAction(transactionName, zoomStack);
	}
	
	public IExtendedAction createSetTimeRangeFromZoomAction(String transactionName, ZoomStack zoomStack)
	{
		return new SetTimeRangeFromZoomAction(transactionName, zoomStack);
	}

    private void updateDateRangeSynch(long startTime, long endTime){
    	updateDateRangeSynch(true, new Date(startTime), new Date(endTime));
    }
    
    private void updateDateRangeSynch(boolean hasDateRange, long startTime, long endTime){
    	if(hasDateRange){
    		updateDateRangeSynch(true, new Date(startTime), new Date(endTime));
    	}
    	else
    		updateDateRangeSynch(false, null, null);
    }
    
    private void updateDateRangeSynch(boolean hasDateRange, Date startDate, Date endDate)
    {
        // Must run on the Swing thread, since it switches cards and sets label text.
        SwingAssertion.assertSwingSafe("Updating historical graph title");
        if (fShowingNotRefreshed) {
        	fTopPanelCardLayout.show(fTopPanel, kViewerDatesName);
        }
    	if (hasDateRange)
    	{
    		fStartDate.setText(fDefaultTitleDateFormat.format(startDate));
    		fEndDate.setText(fDefaultTitleDateFormat.format(endDate));
    	}
    	else
    	{
    		fStartDate.setText("");
    		fEndDate.setText("");
    	}
    } // updateDateRangeSynch
    
	private void setTimeRange(boolean hasRange, long startTime, long endTime)
	{
		if (hasRange)
		{
			JCAxis axis = fChart.getChartArea().getXAxis(0);
			// The axis time base becomes the query start, so axis value 0 is displayed as that
			// moment.
			Date timeBase = new Date(startTime);
			axis.setTimeBase(timeBase);
			// The label format depends on the window length in whole seconds.
			axis.setTimeFormat(
				getTimeFormatString(
					(endTime - startTime) / 1000,
					getStringLocalizer(),
					getClientLocale()));

			// set time offset for the x-Axis (in milliseconds)
			fMillisOffsetValue = startTime;
			// set time offset for the data-points (in seconds)
			fDoubleOffsetValue = (fMillisOffsetValue / 1000);
			
			double min = 0;
			// The axis spans zero to the window length in fractional seconds, so one hour gives
			// 0..3600; these absolute bounds also limit panning in ToolTipAwareJCChart.
			double max = (endTime - startTime) / 1000.;
			setAxisBoundsAsynch(fChart.getChartArea().getXAxis(0), min, max);
			fChart.setAbsoluteXBounds(min, max);
			updateDateRangeAsynch(startTime, endTime);
		}
		else
		{
			updateDateRangeAsynch();
		}
	}

	public static String getTimeFormatString(long secondsBetween, IStringLocalizer localizer, Locale locale)
	{
		// A span of 3,600 s falls into the second case and 172,800 s (two days) into the fourth.
		if (secondsBetween <= 1200L)
		{
			// Up to 20 minutes
			return localizer.IStringLocalizer_getLocalizedString(locale, "HistoricalRangeFormatStringHoursMinSec");
		}
		else if (secondsBetween <= 28800L)
		{
			// 20 minutes to 8 hours
			return localizer.IStringLocalizer_getLocalizedString(locale, "HistoricalRangeFormatStringMinSec");
		}
		else if (secondsBetween <= 57600L)
		{
			// 8 hours to 16 hours
			return localizer.IStringLocalizer_getLocalizedString(locale, "HistoricalRangeFormatStringWeekdayHoursMin");
		}
		else if (secondsBetween <= 403200L)
		{
			// 16 hours to 112 hours
			return localizer.IStringLocalizer_getLocalizedString(locale, "HistoricalRangeFormatStringWeekdayDay");
		}
		else
		{
			// Month and day
			return localizer.IStringLocalizer_getLocalizedString(locale, "HistoricalRangeFormatStringMonthDay");		
		}		

	}
	
	private void setVerticalRange(double min, double max)
	{
		// Applied on a later Swing event through setAxisBoundsSynch.
		setAxisBoundsAsynch(fChart.getChartArea().getYAxis(0), min, max);
	}
	

	private void setAxisBoundsAsynch(final JCAxis axis, final double min, final double max)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				setAxisBoundsSynch(axis, min, max);
			}
		});
	}
	
	private void setAxisBoundsSynch(JCAxis axis, double min, double max)
	{
		SwingAssertion.assertSwingSafe("Updating axis bounds");
		
		// Equal min and max would leave an empty axis, so the request is dropped; unchanged bounds
		// are also skipped to avoid a redraw.
		if (min == max)
		{
			return;
		}
		
		if ((axis.getMax() == max) && (axis.getMin() == min))
		{
			return;
		}
		
		// Batching is ended only if this call started it, even when an exception is thrown.
		boolean isAlreadyBatched = fChart.isBatched();
		if (!isAlreadyBatched)
		{
			fChart.setBatched(true);
		}
		try
		{
			JCAxis yAxis = fChart.getChartArea().getYAxis(0);
			if (axis == yAxis)
			{
				adjustYAxisNumberSpacing(axis, max - min);
			}
			
			axis.setMaxIsDefault(true);
			axis.setMin(min);
			axis.setMax(max);
		}
		finally
		{
			if (!isAlreadyBatched)
			{
				fChart.setBatched(false);
			}
		}
	}

	
	private void bringToFront(int seriesIndex)
	{
		// Loading is checked before and after taking the lock so a refresh that starts while
		// waiting is not disturbed.
		if (!isLoading())
		{
			synchronized(getUpdateLock())
			{
				if (!isLoading())
				{
					// Datasets, labels, line styles and overlay styles move together so that each
					// metric position keeps its own label and style.
					fDataset.bringToFront(seriesIndex);
					
					ArrayUtilities.moveElementToFront(fLabels, seriesIndex);
								
					Object obj = fChartStyles.get(seriesIndex);
					fChartStyles.remove(seriesIndex);
					fChartStyles.add(0, obj);
					
					obj = fMinMaxChartStyles.get(seriesIndex);
					fMinMaxChartStyles.remove(seriesIndex);
					fMinMaxChartStyles.add(0, obj);

					// Only positions 0 through seriesIndex shift, so only those get new label
					// indices, styles and reload events; moving metric 3 to the front renumbers 0
					// to 3.
					for (int i = 0; i <= seriesIndex; i++)
					{
						try
						{
							fLabels[i].setMetricIndex(i);
						}
						catch (InvalidEventMarkerException e)
						{
							Assertion.unimplemented();
						}
						fChart.getDataView(0).setChartStyle(invertIndex(i), getChartStyle(i));
						getMinMaxDataView().setChartStyle(getMinMaxIndexForDatasetIndex(i), getMinMaxChartStyle(i));
						fireReloadSeriesAndLabel(i);
					}
					showLabelsSync();			
				}
			}
		}

	}
	
	private void bringTimeSeriesToFront(int index) {
		if (!isLoading()) {
			synchronized(getUpdateLock()) {
				if (!isLoading()) {
					
					GraphTimeSeriesSubscriptionDataModelAdapter subscription = getGraphTimeSeriesSubscriptionDataModelAdapter();
					if (null != subscription) {
						// The adapter moves the series first, then the label, style and toggle
						// lists follow so they stay aligned with it.
						subscription.moveTimeSeries(index, 0);	
				
						Object obj = fTimeSeriesLabels.remove(index);
						fTimeSeriesLabels.add(0, obj);
	
						obj = fTimeSeriesChartStyles.remove(index);
						fTimeSeriesChartStyles.add(0, obj);
	
						moveTimeSeriesVisibleToggle(index, 0);
						for (int i = 0;i <= index;i++) {
							((GraphTimeSeriesLabel)fTimeSeriesLabels.get(i)).setTimeSeriesIndex(i);
								fChart.getChartArea().getXAxis(0).getDataView(0).setChartStyle(i, getTimeSeriesChartStyle(i));
								fireTimeSeriesChangedEvent(i);
						}
						showLabelsSync();
					}
				}
			}
		}
	}
	
	private void sendToBack(int seriesIndex)
	{
		if (!isLoading())
		{
			synchronized(getUpdateLock())
			{
				if (!isLoading())
				{
					fDataset.sendToBack(seriesIndex);
					
					ArrayUtilities.moveElementToBack(fLabels, seriesIndex);
								
					Object obj = fChartStyles.get(seriesIndex);
					fChartStyles.remove(seriesIndex);
					fChartStyles.add(obj);
		
					obj = fMinMaxChartStyles.get(seriesIndex);
					fMinMaxChartStyles.remove(seriesIndex);
					fMinMaxChartStyles.add(obj);
	
					// Positions from seriesIndex to the end shift down by one, so only they are
					// renumbered, restyled and reloaded.
					for (int i = seriesIndex; i < fLabels.length; i++)
					{
						try
						{
							fLabels[i].setMetricIndex(i);
						}
						catch (InvalidEventMarkerException e)
						{
							Assertion.unimplemented();
						}
						fChart.getDataView(0).setChartStyle(invertIndex(i), getChartStyle(i));
						getMinMaxDataView().setChartStyle(getMinMaxIndexForDatasetIndex(i), getMinMaxChartStyle(i));
						fireReloadSeriesAndLabel(i);
					}
					showLabelsSync();			
				}
			}
		}
	}

	private void sendTimeSeriesToBack(int timeSeriesIndex) {
		if (!isLoading()) {
			synchronized(getUpdateLock()) {
				if (!isLoading()) {
					GraphTimeSeriesSubscriptionDataModelAdapter subscription = getGraphTimeSeriesSubscriptionDataModelAdapter();
					if (null != subscription) {
						// The series moves to the last position, and the toggle list follows to
						// the same place.
						subscription.moveTimeSeries(timeSeriesIndex, getNumTimeSeries() - 1);
						Object obj = fTimeSeriesLabels.remove(timeSeriesIndex);
						fTimeSeriesLabels.add(obj);
		
						obj = fTimeSeriesChartStyles.remove(timeSeriesIndex);
						fTimeSeriesChartStyles.add(obj);
		
						moveTimeSeriesVisibleToggle(timeSeriesIndex, getNumTimeSeries() - 1);
						
						for (int i = timeSeriesIndex;i < fTimeSeriesLabels.size();i++) {
							((GraphTimeSeriesLabel)fTimeSeriesLabels.get(i)).setTimeSeriesIndex(i);
								fChart.getChartArea().getXAxis(0).getDataView(0).setChartStyle(i, getTimeSeriesChartStyle(i));
								fireTimeSeriesChangedEvent(i);
						}
						showLabelsSync();			
					}
				}
			}
		}
	}
	
	private int getMinMaxIndexForDatasetIndex(int datasetIndex)
	{
		// Returns the first of the metric's four overlay series: with three datasets, dataset 0
		// maps to 8.
		return  (fDataset.size() - datasetIndex - 1) * 4;
	}
	
	private int getDatasetIndexForMinMaxIndex(int minMaxIndex)
	{
		// Inverse of the mapping above: overlay series 9 with three datasets gives 3 - 1 - 2 = 0.
		return fDataset.size() - 1 - (minMaxIndex / 4);
	}
	
	public void setBackground(Color bg)
	{
		super.setBackground(bg);
		// The chart and legend may still be null before initialize runs.
		if (fChart != null) {
			fChart.setBackground(bg);
		}
		// on Mac, not setting the background makes it white
		// on Windows, not setting the background makes it transparent
		if (fLegend != null) {
			fLegend.setBackground(getBackground());
		}
	}


	private class MinMaxDataSource implements ChartDataModel, ChartDataManageable
	{
		/**
		 * Its own data support lets overlay events be fired separately from the main view's.
		 */
		private ChartDataSupport fMinMaxChartDataManager = new ChartDataSupport();
		
		public int getNumSeries()
		{
			// Four overlay series per dataset.
			return fDataset.size() * 4;
		}

		public double[] getXSeries(int seriesIndex)
		{
			// The same offset shift as the main series; all four series of a dataset share its
			// times.
			double[] data = fDataset.getVisibleTimeDataset(getDatasetIndexForMinMaxIndex(seriesIndex));
			double [] results = new double [data.length];
	   		for (int x=0;x < data.length;x++) {
	   			results[x] = data[x] - fDoubleOffsetValue;
	   		}
			return results;
		}

		public double[] getYSeries(int seriesIndex)
		{
			// Positions 0 and 3 of each group read the max array and 1 and 2 the min array, so
			// series 10 has remainder 2 and reads min data.
			int minOrMax = seriesIndex % 4;
			double[] results = null;
			if (minOrMax == 0 || minOrMax == 3)
			{			
				results = fDataset.getVisibleMaxDataset(getDatasetIndexForMinMaxIndex(seriesIndex));
			}
			else
			{
				results = fDataset.getVisibleMinDataset(getDatasetIndexForMinMaxIndex(seriesIndex));
			}
			return results;
		}

		public ChartDataManager getChartDataManager()
		{
			return fMinMaxChartDataManager;
		}
		
		public ChartDataSupport getChartDataSupport()
		{
			return fMinMaxChartDataManager;
		}
	}

	
	// begin zoom action helper classes

	/**
	 * ZoomEnabledAction provides a convenience base for other Action classes that need to operate on
	 * a ZoomStack object and determine if the ZoomStack object is in an appropriate state to process
	 * the action. 
	 */
	private abstract  class ZoomEnabledAction extends AExtendedAction implements ChangeListener, PropertyChangeListener
	{		
		// This action's zoom stack
		private ZoomStack fActionZoomStack;
		
		/**
		 * Construct a ZoomEnabledAction for the given ZoomStack 
		 */
		public ZoomEnabledAction(final String transactionName, final ZoomStack zoomStack)
		{
			super(transactionName, 1);
			
			Assertion.wilyAssert(zoomStack != null, "The zoomstack cannot be null");
			fActionZoomStack = zoomStack;
			// Zoom stack changes and loading changes both lead to updateState, which recomputes
			// whether the action is enabled.
			fActionZoomStack.addChangeListener(this);
			HistoricalGraphMetricViewer.this.addLoadingListener(this);
		}

		/**
		 * Called by subclass constructors rather than this constructor,
		 * since shouldBeEnabled() may depend on subclass state.
		 */
		protected void initializeZoomAction()
		{
			this.setEnabled(this.shouldBeEnabled());
		}
		
		/**
		 * Answers this action's Zoom Stack 
		 */
		protected ZoomStack getActionZoomStack()
		{
			return fActionZoomStack;
		}			

		public void propertyChange(PropertyChangeEvent anEvent)
		{
			// Loading-finished events re-evaluate the enabled state, since each action is disabled
			// while loading.
			updateState();
		}
		
		public void doUndoAction() 
		{
		}
		
		public void doRedoAction() 
		{
		}

		/**
		 * Respond to a change in the ZoomStack which signals that an action should
		 * be enabled or disabled
		 */
		public void stateChanged(ChangeEvent anEvent)
		{
			updateState();
		}

		public void updateState()
		{
			this.setEnabled(this.shouldBeEnabled());
		}

		/**
		 * Subclasses must define this method in order to determine if the action
		 * should be enabled according to the state of the ZoomStack. 
		 *  
		 * @return true if the action should be enabled. 
		 */
		protected abstract boolean shouldBeEnabled();
		
		protected void doTearDown()
		{
			// Only the loading listener is removed here.
			HistoricalGraphMetricViewer.this.removeLoadingListener(this);
			super.doTearDown();
		}
	}

	
	/**
	 * ZoomInAction changes the action's ZoomStack to zoom in as long as the ZoomStack
	 * indicates that it is valid to zoom in 
	 */
	private class ZoomInAction extends ZoomEnabledAction
	{
		private static final long serialVersionUID = 7128101581857207615L;
				
		public ZoomInAction(String transactionName, ZoomStack zoomStack)
		{
			super(transactionName, zoomStack);
			initializeZoomAction();
		}
		
		protected boolean shouldBeEnabled()
		{
			if (!HistoricalGraphMetricViewer.this.isLoading() && this.getActionZoomStack().canZoomIn())
			{
				return true;
			}
			return false;
		}
		
		public void doTriggerAction(ActionEvent event)
		{
			HistoricalGraphMetricViewer.this.zoomIn();
		}
	}
	
	
	/**
	 * ZoomOutAction changes the action's ZoomStack to zoom out as long as the ZoomStack
	 * indicates that it is valid to zoom out 
	 */
	private class ZoomOutAction extends ZoomEnabledAction
	{
		private static final long serialVersionUID = 6097396426727798699L;
				
		public ZoomOutAction(String transactionName, ZoomStack zoomStack)
		{
			super(transactionName, zoomStack);
			initializeZoomAction();
		}
		
		protected boolean shouldBeEnabled()
		{
			if (!HistoricalGraphMetricViewer.this.isLoading() && this.getActionZoomStack().canZoomOut())
			{
				return true;
			}
			return false;
		}
		
		public void doTriggerAction(ActionEvent event)
		{
			HistoricalGraphMetricViewer.this.zoomOut();
		}
	}
	
	/**
	 * ZoomAllTheWayOutAction changes the action's ZoomStack to zoom out until the ZoomStack
	 * indicates that it is at the minimum zoom level 
	 */
	private class ZoomAllTheWayOutAction extends ZoomEnabledAction
	{
		private static final long serialVersionUID = 407508017395561794L;
				
		public ZoomAllTheWayOutAction(String transactionName, ZoomStack zoomStack)
		{
			super(transactionName, zoomStack);
			initializeZoomAction();
		}
		
		protected boolean shouldBeEnabled()
		{
			if (HistoricalGraphMetricViewer.this.isLoading())
			{
				return false;
			}

			// Also enabled at the outermost zoom when the y range may be stale, so
			// zoomAllTheWayOut can recompute it.
			if (this.getActionZoomStack().canZoomOut() 
					|| !HistoricalGraphMetricViewer.this.fZoomStackMatchesShowMinMax)
			{
				return true;
			}
			return false;
		}
		
		public void doTriggerAction(ActionEvent event)
		{
			HistoricalGraphMetricViewer.this.zoomAllTheWayOut();
		}
	}
	
	/**
	 * ZoomToDataAction zooms to the extent of the data shown.
	 */
	private class ZoomToDataAction extends ZoomEnabledAction
	{
		private static final long serialVersionUID = -5565286933392040090L;
		
		public ZoomToDataAction(String transactionName, ZoomStack zoomStack)
		{
			super(transactionName, zoomStack);
			initializeZoomAction();
		}
		
		public void doTriggerAction(ActionEvent event)
		{
			HistoricalGraphMetricViewer.this.zoomToData();
		}
		
		protected boolean shouldBeEnabled()
		{
			// Needs at least one series and no load in progress.
			if (HistoricalGraphMetricViewer.this.isLoading() || HistoricalGraphMetricViewer.this.getNumSeries() <= 0)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * SetTimeRangeFromZoomAction produces the historical query range
	 * of the current zoom.
	 */
	private class SetTimeRangeFromZoomAction extends ZoomEnabledAction
	{
		private static final long serialVersionUID = -3356143149985924164L;
		private HistoricalQueryRange fHistoricalQueryRange;
		
		public SetTimeRangeFromZoomAction(String transactionName, ZoomStack zoomStack)
		{
			super(transactionName, zoomStack);
			initializeZoomAction();
			// Marks the action as one that yields a product, read back through
			// IExtendedAction_getProduct.
			setIsProducer(true);
		}
		
		protected boolean shouldBeEnabled()
		{
			// The window ancestor is cast to IHistoricalRangeAwareItem; with no window, isZoomed
			// stays false and the action is disabled.
			IHistoricalRangeAwareItem historicalRangeAwareItem = (IHistoricalRangeAwareItem)SwingUtilities
			.getWindowAncestor(HistoricalGraphMetricViewer.this);
			boolean isZoomed = false;
			if (!HistoricalGraphMetricViewer.this.isLoading() && historicalRangeAwareItem != null) {
				// Zoomed means the window's range differs from the query range currently stored on
				// the figure.
				isZoomed = !historicalRangeAwareItem.getHistoricalRange()
				.equals(
						((HistoricalGraphMetricViewerFigure) 
								HistoricalGraphMetricViewer.this.getOwningFigure())
						.getAttribute("HistoricalQueryRange"));
			}
			boolean shouldBeEnabled = !HistoricalGraphMetricViewer.this.isLoading() && isZoomed
					&& (this.getActionZoomStack().canZoomOut() || this.getActionZoomStack().canZoomIn());
			return shouldBeEnabled;
		}

		public void doTriggerAction(ActionEvent event)
		{
			// Captures the figure's current range when triggered; the product is null until the
			// action has run once.
			fHistoricalQueryRange = (HistoricalQueryRange)((HistoricalGraphMetricViewerFigure) HistoricalGraphMetricViewer.this
			.getOwningFigure()).getAttribute("HistoricalQueryRange");
		}
		
		public Object IExtendedAction_getProduct() throws ExtendedActionException
		{
			return fHistoricalQueryRange;
		}
	}
	
	
	// end zoom action helper classes

	// begin helper methods
	
	private int JCDataIndexToMetricIndex(JCDataIndex jcDataIndex)
	{
		// Main view hits map through invertIndex, with series beyond the dataset count giving -1;
		// overlay hits count only while the overlay is shown; any other view, such as thresholds,
		// gives -1.
		int seriesIndex = jcDataIndex.getSeriesIndex();
		if (jcDataIndex.getDataView() == fChart.getDataView(0))
		{
			return seriesIndex < getNumSeries()? invertIndex(seriesIndex) : -1;
		}
		else if (getShowMinMax() && jcDataIndex.getDataView() == getMinMaxDataView())
		{
			return getDatasetIndexForMinMaxIndex(seriesIndex);
		}
		return -1;
	}
	
	// end helper methods
	
	
	// begin helper classes

	/**
	 * Opens the details of a linked chart annotation when it is double-clicked.
	 */
	private final class ChartAnnotationClickThroughMouseAdapter extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			// Only double clicks inside the chart's bounds open annotation details.
			if (event.getClickCount() > 1)
			{
				SwingAssertion.assertSwingSafe();
				Point point = new Point(event.getPoint());
				Rectangle chartBounds = new Rectangle(fChart.getLocation(), fChart.getSize());
				if (chartBounds.contains(point))
				{
					// The point is shifted by the chart's location before hit-testing the x axis
					// area.
					point.translate(fChart.getLocation().x, fChart.getLocation().y);
					if (getHasTimeSeriesData())
					{
						handleChartAnnotationClickThrough(point);
					}
				}
			}
		}
		
		public void handleChartAnnotationClickThrough(Point point)
		{
			JCAxis xAxis = fChart.getChartArea().getXAxis(0);
			if (xAxis.getAxisBounds().contains(point)) {
				JCTimeSeriesDataIndex[] tsDataIndexes = xAxis.pick(point, -1);
				if (tsDataIndexes != null) {
					JCTimeSeriesDataIndex tsDataIndex = tsDataIndexes[0];
					int timeSeriesIndex = JCTimeSeriesDataIndexToTimeSeriesIndex(tsDataIndex);
					
					// Opens details only for a pick closer than 5 on the annotation view.
					if (tsDataIndex.getDistance() < 5 && timeSeriesIndex >= 0) {
						GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter();
						if (dataModelAdapter == null) {
							return;
						}
						AGraphTimeSeriesDataPoint[] tsDataPoints = new AGraphTimeSeriesDataPoint[tsDataIndexes.length];
						IGraphTimeSeriesDataProducer producer = dataModelAdapter.getProducerForSeries(tsDataIndexes[0].getSeriesIndex());
						// Only a linking producer can open details; the data points of all picked
						// marks are gathered and passed together.
						if (producer instanceof ILinkingGraphTimeSeriesDataProducer) {
							for (int x = 0; x < tsDataIndexes.length; x++) {
								tsDataPoints[x] = dataModelAdapter.getDataPoint(tsDataIndexes[x].getSeriesIndex(), tsDataIndexes[x].getPoint());
							}
							
							GraphTimeSeriesFilterContainer currentFilter = getTimeSeriesFilterOptions();
							// When the filter has no metric filter yet, it is filled with all
							// viewed metrics.
							if (currentFilter.needsMetricFiltersSet()) {
								currentFilter.setMetricFilter(getViewedMetricSet().getAllFullMetrics());
							}
							
							// find the visible axis labels surrounding the picked point
							JCValueLabel[] valueLabels = xAxis.getGeneratedValueLabels();
							TimeSeriesDataView dataView = xAxis.getDataView(0);
							TimeSeriesDataViewSeries series = dataView.getSeries(tsDataIndexes[0].getSeriesIndex());
							double sampleValue = series.getValue(tsDataIndexes[0].getPoint());
							// Start and end default to the first and last labels; each visible
							// label from the second on narrows them, so with visible labels 0, 10,
							// 20, 30 and a mark at 14, start becomes 10 and end 20.
							double startValue = valueLabels[0].getValue();
							double endValue = valueLabels[valueLabels.length - 1].getValue();
							for (int x = 1; x < valueLabels.length; x++) {
								ChartText chartText = valueLabels[x].getChartText();
								if (chartText.isVisible()) {
									double labelValue = valueLabels[x].getValue();
									if (labelValue <= sampleValue && labelValue > startValue) {
										startValue = labelValue;
									}
									if (labelValue >= sampleValue && labelValue < endValue) {
										endValue = labelValue;
									}
								}
							}
							
							// The surrounding label values are relative axis times, converted to
							// absolute milliseconds for the producer.
							long startTime = axisTimeToMillis(startValue);
							long endTime = axisTimeToMillis(endValue);
							((ILinkingGraphTimeSeriesDataProducer) producer).viewDataPointDetails(tsDataPoints, currentFilter, startTime, endTime);
						}
					}
				}
			}
		}
	}

	public class ToolTipAwareJCChart extends KeyboardAccessibleJCChart
	{
		private static final long serialVersionUID = 2365183983892134156L;
		
		/**
		 * Absolute bounds limit panning; setTimeRange and refreshValuesSync set them.
		 */
		private boolean fHasXBounds;
		private boolean fHasYBounds;
		private double fXMin;
		private double fXMax;
		private double fYMin;
		private double fYMax;
		
		// combine zooms in each direction for history
		private boolean fHasXZoom;
		/**
		 * Pending zoom per axis, combined into one zoomIn once both axes have zoomed.
		 */
		private boolean fHasYZoom;
		private double fXZoomMin;
		private double fXZoomMax;
		private double fYZoomMin;
		private double fYZoomMax;

		public ToolTipAwareJCChart()
		{
			super(HistoricalGraphMetricViewer.this.getModuleFeedback());
			
			// Both sets of state start cleared so the first zoom and pan behave as unbounded until
			// bounds are set.
			resetBounds();
			resetZoom();
			setLayout(new java.awt.BorderLayout());

			// remove Default Legend
			removeAll();
			add(getChartArea(), java.awt.BorderLayout.CENTER);
		}
		
		private void resetBounds()
		{
			fHasXBounds = false;
			fHasYBounds = false;
			fXMin = 0;
			fXMax = 0;
			fYMin = 0;
			fYMax = 0;	
		}
		
		private void resetZoom()
		{
			fHasXZoom = false;
			fHasYZoom = false;
			fXZoomMin = 0;
			fXZoomMax = 0;
			fYZoomMin = 0;
			fYZoomMax = 0;
		}
		
		public void setAbsoluteXBounds(double minX, double maxX)
		{
			fHasXBounds = true;
			fXMin = minX;
			fXMax = maxX;
		}

		public void setAbsoluteYBounds(double minY, double maxY)
		{
			fHasYBounds = true;
			fYMin = minY;
			fYMax = maxY;
		}
		
		public String getToolTipText(Point aPoint)
		{
		   	// Checks a metric series within 5 first, then annotations when present, and only if
		   	// neither applies the threshold lines.
		   	JCDataIndex jcDataIndex = fChart.pick(aPoint, null);
		   	
		   	try
		   	{
			   	if (jcDataIndex != null)
			   	{
			   		int metricIndex = JCDataIndexToMetricIndex(jcDataIndex);
				   	
			   		if (jcDataIndex.getDistance() < 5 && metricIndex >= 0)
			   		{
				   		Metric attribute = IGraphLegendServices_getFullMetric(metricIndex);
				   		
				   		String userVisibleAttributeURL = null;
				   		boolean shouldShowDomain = getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain();
				   		if(shouldShowDomain)
				   		{
				   			userVisibleAttributeURL = attribute.getMetricUrlWithSimpleDomain(getStringLocalizer());
				   		}
				   		else
				   		{
				   			userVisibleAttributeURL = attribute.getMetricUrlWithoutDomain();
				   		}
				   		
				   		// The point index is used as a result-set index into fTimeslicedResultSet.
				   		IMetricDataValue value = getMetricDataValue(attribute, jcDataIndex.getPoint());
				   		return ToolTipFactory.getIndentedFormattedToolTipTextWithValues(getStringLocalizer(), getClientLocale(), getFont().getFontName(), userVisibleAttributeURL, "|:", 
			   					   					value.getValueAsDouble(HistoricalGraphMetricViewer.this.getHoleValue()), 
			   					   					value.getMinAsDouble(HistoricalGraphMetricViewer.this.getHoleValue()), 
			   					   					value.getMaxAsDouble(HistoricalGraphMetricViewer.this.getHoleValue()), 
			   					   					value.getDataPointCount(),
			   					   					value.getStopTimestampInMillis());
			   		}
			   		else if (getHasTimeSeriesData())
			   		{
			   			return getTimeSeriesToolTipText(aPoint);
			   		}
			   	}
			   	else if (getHasTimeSeriesData())
			   	{
			   		return getTimeSeriesToolTipText(aPoint);
			   	}
			   	
				// Check for alert thresholds DataView if and only if there are thresholds for this graph.
				if (!hasThresholdValue())
				{
	                return null;
				}
				else
				{
					return fAlertThresholdsDataSource.getThresholdToolTip(
						aPoint, getClientLocale());
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// ignore because index changed out from under us
				HistoricalGraphMetricViewer.this.getModuleFeedback().debug(e);
				return null;
			}
		}
		
		public String getToolTipText(MouseEvent event) 
		{
			String toolTipText = null;
			Point point = new Point(event.getPoint());
			
			JCDataIndex jcDataIndex = null;
			// With the overlay shown the chart-wide pick can hit min/max series; otherwise only
			// the main view is searched.
			if (getShowMinMax()){
				jcDataIndex = fChart.pick(point, null);			
			} else {
				jcDataIndex = fChart.getDataView(0).coordToDataIndex(point.x, point.y, 0);
			}
			
			if (jcDataIndex != null)
			{
			   	int metricIndex = JCDataIndexToMetricIndex(jcDataIndex);
				if (jcDataIndex.getDistance() < 5 && metricIndex >= 0)
				{
					toolTipText = buildToolTipText(metricIndex, jcDataIndex.getPoint());
				}
				else if (getHasTimeSeriesData())
			   	{
			   		toolTipText = getTimeSeriesToolTipText(point);
			   	}
			}
		   	else if (getHasTimeSeriesData())
		   	{
		   		toolTipText = getTimeSeriesToolTipText(point);
		   	}
	
		   	// Threshold tooltips are the fallback when no series or annotation produced text.
		   	if (toolTipText == null && hasThresholdValue())
		   	{
				toolTipText = fAlertThresholdsDataSource.getThresholdToolTip(point, getClientLocale());
		   	}
			
			return toolTipText;
		}
		
		public String getTimeSeriesToolTipText(Point point) {
			JCAxis xAxis = fChart.getChartArea().getXAxis(0);
			if (xAxis.getAxisBounds().contains(point)) {				
				JCTimeSeriesDataIndex[] tsDataIndexes = xAxis.pick(point, -1);
				if(tsDataIndexes != null){
					JCTimeSeriesDataIndex tsDataIndex = tsDataIndexes[0];
					int timeSeriesIndex = JCTimeSeriesDataIndexToTimeSeriesIndex(tsDataIndex);
					
					if (tsDataIndex.getDistance() < 5 && timeSeriesIndex >= 0) {	
						GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter(); 
						if (dataModelAdapter != null) {
							// A single hit uses that point's own tooltip; if its point is null,
							// the combined tooltip for all hits is built instead.
							if(tsDataIndexes.length == 1){
								AGraphTimeSeriesDataPoint tsDataPoint = dataModelAdapter.getDataPoint(tsDataIndex.getSeriesIndex(), tsDataIndex.getPoint());
							
								if (tsDataPoint != null) {
									return tsDataPoint.getTooltipText(getStringLocalizer(), getClientLocale(), getFont().getFontName(), true);
								}
							}
							AGraphTimeSeriesDataPoint[] tsDataPoints = new AGraphTimeSeriesDataPoint[tsDataIndexes.length];
							for(int x=0; x<tsDataIndexes.length; x++){
								tsDataPoints[x] = dataModelAdapter.getDataPoint(tsDataIndexes[x].getSeriesIndex(), tsDataIndexes[x].getPoint());
							}
							return AGraphTimeSeriesDataPoint.getTooltipTextFromArray(getStringLocalizer(), getClientLocale(), getFont().getFontName(), tsDataPoints);
						}
					}
				}
			}
			return null;
		}	
		
		private String buildToolTipText(int index, int pointIndex)
		{
	   		Metric fullMetric = getViewedMetricSet().getFullMetricAtIndex(index);

			// When the figure has a selected tree path, the metric's agent process matches a
			// specific name, and either its URL lacks the business service segment or the path
			// contains a fixed string, the tooltip shows the display path and rebuilds the metric
			// from the selected path's prefix; otherwise the full metric URL is shown.
			String selectedCEItemPath = (String)fOwningFigure.getAttribute("CurrentSelectedTreeItemPath");
			String metricUrl = "";
			if(selectedCEItemPath != null && fullMetric.getAgentName().getProcess().equals("CEM") &&
					(!fullMetric.getMetricUrlWithoutDomain().contains("|Business Service|") || selectedCEItemPath.contains("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg"))) {
				String selectedCEItemDisplayPath = (String)fOwningFigure.getAttribute("CurrentSelectedTreeItemDisplayPath");
				metricUrl = selectedCEItemDisplayPath + ":" +  fullMetric.getName();
				try 
				{
					MetricPrefix metricPrefix = null;
					AgentMetric agentMetric = null;
					metricPrefix = MetricPrefix.getMetricPrefix(selectedCEItemPath);
					
					String agentMetricUrl = metricPrefix.getAgentMetricPrefix().getPathURL() + ":" +  fullMetric.getName();
					agentMetric = AgentMetric.getAgentMetric(agentMetricUrl, fullMetric.getAttributeType());		
					 
					fullMetric = Metric.getMetric(metricPrefix.getAgentName(), agentMetric);
				} catch (BadlyFormedNameException ex) 
				{
					// On a badly formed name the display-path URL is kept with the original
					// metric.
					HistoricalGraphMetricViewer.this.getModuleFeedback().debug(ex);
				}
			} else
			{
				metricUrl = getViewedMetricSet().getFullMetricAtIndex(index).getMetricUrl();
			}
			
			// Values are read by metric index and point; the stored time in seconds is turned into
			// milliseconds for the tooltip.
			return ToolTipFactory.getIndentedFormattedToolTipTextWithValues(getStringLocalizer(), getClientLocale(), getFont().getFontName(), metricUrl, "|:", 
			   					   getValueDataPoint(index, pointIndex), 
			   					   getMinDataPoint(index, pointIndex), 
			   					   getMaxDataPoint(index, pointIndex), 
			   					   getCountDataPoint(index, pointIndex),
			   					   (long) (getTimeDataPoint(index, pointIndex) * 1000), false, fullMetric);			
		}
		
		//auto-scrolling + JChart
		public void zoom(double start, double end, JCAxis axis, boolean update)
		{
			if (!isLoading())
			{
				// After the base zoom, the axis's new bounds are recorded; once both axes have
				// zoomed, they are combined into one zoomIn and the pending state cleared.
				super.zoom(start, end, axis, update);
				if (axis == getChartArea().getXAxis(0))
				{
					fHasXZoom = true;
					fXZoomMin = axis.getMin();
					fXZoomMax = axis.getMax();
					if (fHasYZoom)
					{
						trackZoom();
					}
	
				}
				else if (axis == getChartArea().getYAxis(0))
				{
					// A y zoom running from 0 to the axis max is flagged to keep the existing y
					// domain.
					boolean shouldUseExistingYdomain = start == 0D && end == axis.getMax();
					fHasYZoom = true;
					fYZoomMin = axis.getMin();
					fYZoomMax = axis.getMax();
					if (fHasXZoom)
					{
						trackZoom(shouldUseExistingYdomain);
					}
				}
			}
		}

		//auto-scrolling + JChart
		private void trackZoom()
		{
		    trackZoom(false);
		}

		private void trackZoom(boolean shouldUseExistingYdomain)
		{
			HistoricalGraphMetricViewer.this.zoomIn(fXZoomMin, fXZoomMax, fYZoomMin, fYZoomMax, shouldUseExistingYdomain);
			resetZoom();
		}

		//auto-scrolling + JChart
		public void translate(double dTrans, JCAxis axis, boolean batch)
		{
			if (!isLoading())
			{
				// The main x and y axes are limited to their absolute bounds; any other axis pans
				// without limits.
				if (axis == null)
				{
					return;
				}
	
				else if (axis == getChartArea().getXAxis(0))
				{
					translate(dTrans, axis, batch, fHasXBounds, fXMin, fXMax);
				}
				else if (axis == getChartArea().getYAxis(0))
				{
					translate(dTrans, axis, batch, fHasYBounds, fYMin, fYMax);
				}
				else
				{
					super.translate(dTrans, axis, batch);
				}
			}
		}
	
		private void translate(double dTrans, JCAxis axis, boolean batch, boolean hasBounds, double min, double max)
		{
			// If the axis is reversed, flip the amount and direction.
			if (axis.isReversed())
			{
				dTrans = -dTrans;
			}
	
			// With bounds 0..3600 and the axis at 0..600, a pan of -100 would give min -100, so
			// the correction is +100 and the axis stays at 0..600.
			double fixDelta = 0.0;
	
			if (hasBounds)
			{
				// Special case for dragging panning
				if (axis.getMin() + dTrans < min)
				{
					fixDelta = min - axis.getMin() - dTrans;
				}
				// When the view is wider than the bounds both checks can apply, and the max-edge
				// correction wins.
				if (axis.getMax() + dTrans > max)
				{
					fixDelta = max - axis.getMax() - dTrans;
				}
			}
	
			axis.setMin(axis.getMin() + dTrans + fixDelta);
			axis.setMax(axis.getMax() + dTrans + fixDelta);
	
			axis.setChanged(true, 2, false);
	
			// Axis changes are reported so date labels and y spacing follow the pan.
			HistoricalGraphMetricViewer.this.changeAxis(axis);
	
			if (batch)
			{
				getChartArea().setChanged(true, 2);
			}
		}
		
		private void setAccessibleName(String aName) {
			super.getAccessibleContext().setAccessibleName(aName);
		}
	}
	

	/**
	 * The DatasetList is a non-thread-safe list of the dataset
	 * entries shown by the chart.
	 * 
	 * This class is also used to manage datasets that the user
	 * has decided to show/hide with checkboxes.  Hidden datasets
	 * are read back as an empty entry so that JCChart does not
	 * draw them.
	 */
	private static class DatasetList
	{
		private final List fData = new ArrayList();
		/**
		 * One shared empty entry stands for every hidden dataset and every slot not yet filled.
		 */
		private final DatasetEntry fHiddenEntry = new DatasetEntry(null, 0, new double[0], new double[0], new double[0], new double[0], new long[0], false, 0, 0);
		
		public DatasetList()
		{
		}
		
		/**
		 * Adds a symbolic hidden dataset. 
		 */
		public void addHiddenDataset()
		{
			fData.add(fHiddenEntry);
		}
		
		public void setDataset(int index, DatasetEntry entry)
		{	
			// The index must already exist, which addHiddenDataset guarantees after resetSeries.
			fData.set(index, entry);
		}

		public void removeDataset(int index)
		{
			fData.remove(index);
		}
		
		/**
		 * Returns the time values for the specified dataset.
		 * If the specified dataset is not visible, an empty
		 * array is returned instead.
		 * 
		 * This method is intended to be used as a data source
		 * for the JCChart.
		 */
		public double[] getVisibleTimeDataset(int index)
		{
			DatasetEntry entry = getEntryIfVisible(index);
			return entry.getTimeData();
		}
		
		/**
		 * Returns the value array for the specified dataset.
		 * If the specified dataset is not visible, an empty
		 * array is returned instead.
		 * 
		 * This method is intended to be used as a data source 
		 * for the JCChart.
		 */
		public double[] getVisibleValueDataset(int index)
		{
			DatasetEntry entry = getEntryIfVisible(index);
			return entry.getValueData();
		}
		
		public double[] getVisibleMinDataset(int index)
		{
			DatasetEntry entry = getEntryIfVisible(index);
			return entry.getMinData();
		}
		
		public double[] getVisibleMaxDataset(int index)
		{
			DatasetEntry entry = getEntryIfVisible(index);
			return entry.getMaxData();
		}
		
		/**
		 * Returns the count values for the specified dataset.
		 * If the specified dataset is not visible, an empty
		 * array is returned instead.
		 * 
		 * This method is intended to be used as a data source
		 * for the JCChart.
		 */
		public long[] getVisibleCountDataset(int index)
		{
			DatasetEntry entry = getEntryIfVisible(index);
			return entry.getCountData();
		}
		
		public int size()
		{
			return fData.size();
		}
		
		public void clear()
		{
			fData.clear();
		}
		
		/**
		 * Moves the dataset at the given index to the start of the list.
		 */
		public void bringToFront(int index)
		{
			// Moving within the list changes which chart series shows this data, since chart
			// positions are derived from list positions.
			Object obj = fData.get(index);
			fData.remove(index);
			fData.add(0, obj);
		}
		
		/**
		 * Moves the dataset at the given index to the end of the list.
		 */
		public void sendToBack(int index)
		{
			Object obj = fData.get(index);
			fData.remove(index);
			fData.add(obj);	
		}
		
		public void setAllVisible(boolean visible)
		{
			// Make those datasets reappear.
			int size = size();
			// Visibility is set on every entry, including the shared placeholder if any slot still
			// holds it.
			for (int i = 0; i < size; i++)
			{
				DatasetEntry entry = getEntry(i);
				entry.setVisible(visible);
			}
		}
		
		public void setVisible(int index, boolean visible)
		{
			DatasetEntry entry = getEntry(index);
			// Only a real change is written.
			if (entry.isVisible() != visible)
			{
				entry.setVisible(visible);
			}
		}
		
		private DatasetEntry getEntry(int index)
		{
			return (DatasetEntry) fData.get(index);
		}
		
		private DatasetEntry getEntryIfVisible(int index)
		{
			DatasetEntry entry = (DatasetEntry) fData.get(index);
			// Returning the shared empty entry makes a hidden series read as zero-length arrays.
			if (entry.isVisible())
			{
				return entry;
			}
			else
			{
				return fHiddenEntry;
			}
		}
		
	}
	
	/**
	 * The DatasetEntry class stores the actual data contained
	 * in a dataset: the time, value, min, max and count arrays
	 * and the number of real data points.
	 * 
	 * All arrays are final fields that may not be modified once
	 * constructed, however the values within each array may
	 * be changed.
	 * 
	 * Each entry also contains a boolean used to determine
	 * if the data values in the array should be drawn on the
	 * chart or not.  Use HistoricalGraphMetricViewer.getXSeries()
	 * or HistoricalGraphMetricViewer.getYSeries() as a data
	 * source which handles visibility.
	 */
	private static class DatasetEntry
	{
		private final double[] fTimeData;
		private final double[] fValueData;
		private final double[] fMinData;
		private final double[] fMaxData;
		private final long[] fCountData;
		
		private final int fRealDataPointCount;
		
		private boolean fVisible;
		
		/*
		 * The metric and query start/end are accepted but not retained.
		 */
		public DatasetEntry(
			Metric metric,
			int realDataPointCount,
			double[] timeData,
			double[] valueData,
			double[] minData,
			double[] maxData,
			long[] countData,
			boolean visible,
			long queryStartTime,
			long queryEndTime)
		{
			fRealDataPointCount = realDataPointCount;
			fTimeData = timeData;
			fValueData = valueData;
			fMinData = minData;
			fMaxData = maxData;
			fCountData = countData;
			// The arrays are kept by reference, not copied.
			setVisible(visible);
		}
		
		/**
		 * Returns true if there are no real data points
		 * in the DatasetEntry.
		 */
		public boolean isEmpty()
		{
			if(fRealDataPointCount == 0)
				return true;
			return false;
		}
		
		public int getRealDataPointCount()
		{
			return fRealDataPointCount;
		}
		
		public void setVisible(boolean visible)
		{
			fVisible = visible;
		}
		
		public double[] getTimeData()
		{
			return fTimeData;
		}
		
		public double[] getValueData()
		{
			return fValueData;
		}
		
		public double[] getMinData()
		{
			return fMinData;
		}
		
		public double[] getMaxData()
		{
			return fMaxData;
		}
		
		public long[] getCountData()
		{
			return fCountData;
		}
		
		public boolean isVisible()
		{
			return fVisible;
		}
	}
	
	private static class DoubleList
	{
		int size = 0;
		double vals[];
		public DoubleList(int initialCapacity)
		{
			vals = new double[initialCapacity];
		}
		public void add(double d)
		{
			// Capacity doubles when full, so 100 grows to 200, then 400.
			if(size == vals.length)
			{
				double[] newVals = new double[vals.length*2];
				System.arraycopy(vals, 0, newVals, 0, size);
				vals = newVals;
			}
			vals[size] = d;
			size++;
		}
		public double[] toTrimmedArray()
		{
			// Copies exactly size elements, dropping unused capacity.
			double[] result = new double[size];
			System.arraycopy(vals, 0, result, 0, size);
			return result;
		}
	}
	
	private static class LongList
	{
		int size = 0;
		long vals[];
		public LongList(int initialCapacity)
		{
			vals = new long[initialCapacity];
		}
		public void add(long l)
		{
			// Same doubling as DoubleList.
			if(size == vals.length)
			{
				long[] newVals = new long[vals.length*2];
				System.arraycopy(vals, 0, newVals, 0, size);
				vals = newVals;
			}
			vals[size] = l;
			size++;
		}
		public long[] toTrimmedArray()
		{
			long[] result = new long[size];
			System.arraycopy(vals, 0, result, 0, size);
			return result;
		}
	}
	
	
	//methods delegating to fGraphTimeSeriesSubscriptionDataModelAdapter
	public int getNumTimeSeries() {
		GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter(); 
		// Zero when no adapter exists, such as after teardown.
		if (dataModelAdapter == null) {
			return 0;
		}	
		else {
		    return dataModelAdapter.getNumSeries();
		}
	}
	
	public double getHoleValue() {
		// The same negative infinity used for hole markers and both views' hole value.
		return Double.NEGATIVE_INFINITY;
	}
	
	public IMetricDataValue getMetricDataValue(Metric metric, int index) {
		// index is a result-set position, one per timeslice.
		return fTimeslicedResultSet[index].getValue(metric);
	}
	
	public double[] getTimeSeriesValues(int series) {
		double[] results = new double[0];
		// A hidden series returns an empty array; the offset is subtracted so marks align with the
		// relative x axis.
		if (isTimeSeriesVisible(series)) {
			GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter(); 
			if (dataModelAdapter == null) {
				return new double[0]; 
			}
			results = dataModelAdapter.getSeriesValues(series);
		}
		for (int x=0;x < results.length;x++) {
			results[x] -= fDoubleOffsetValue;
		}
		return results;
	}
	
	public TimeSeriesDataManager getTimeSeriesDataManager() {
		return fTimeSeriesDataManager;
	}
	
	public Object getTimeSeriesMetricIdentifierForSeries(int series) {
		GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter(); 
		if (dataModelAdapter == null) {
			// A fixed identifier stands in when no adapter exists, so style picking still has a
			// key.
			return "unknownMetricIdentifier";
		} else {		   
		    return dataModelAdapter.getMetricIdentifierForSeries(series);
		}
	}
	
	public String getTimeSeriesMetricStringForSeries(int series) {
		GraphTimeSeriesSubscriptionDataModelAdapter dataModelAdapter = getGraphTimeSeriesSubscriptionDataModelAdapter(); 
		if (dataModelAdapter == null) {
			return "";
		} else {		   
		    return dataModelAdapter.getMetricStringForSeries(series);
		}
	}
	
	private void removeTimeSeriesLabel(int index) {
		if (fTimeSeriesLabels == null) {
			return;
		}
		
		// The removed label is torn down before the later labels are renumbered.
		GraphTimeSeriesLabel label = (GraphTimeSeriesLabel)fTimeSeriesLabels.remove(index);
		label.tearDown();
		
		// Later labels are renumbered, but only up to the adapter's last index.
		int maxIndex = getNumTimeSeries() - 1;
		for (int i = index;i < fTimeSeriesLabels.size();i++) {
			GraphTimeSeriesLabel timeSeriesLabel = getTimeSeriesLabel(i);
			if(timeSeriesLabel != null){
				if( i <= maxIndex )
					timeSeriesLabel.setTimeSeriesIndex(i);
			}
		}
		
		// Metric labels precede annotation labels in the legend, hence the fLabels.length offset.
		if(isLabelsVisible())
			fLegend.remove(fLabels.length + index);
	}
	
	private GraphTimeSeriesLabel getTimeSeriesLabel(int index) {
		return (GraphTimeSeriesLabel)fTimeSeriesLabels.get(index);
	}
	
	private boolean isTimeSeriesVisible(int index) {
		try {
			// Identity comparison with Boolean.TRUE; an index out of range logs an error and
			// reports hidden.
			if (fTimeSeriesVisibleToggles.get(index) == Boolean.TRUE) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			getModuleFeedback().error(Messages.getString("HistoricalGraphMetricViewer.TimeSeriesVisibleTogglesError"), e);
			return false;
		}
	}
	
	private void buildTimeSeriesVisibleToggles() {
		if (getHasTimeSeriesData()) {
			int count;
			// Rebuilt with one visible toggle per current annotation series.
			fTimeSeriesVisibleToggles.clear();
			count = getNumTimeSeries();
			for (int i = 0;i < count;i++) {
				fTimeSeriesVisibleToggles.add(Boolean.TRUE);
			}
		}
	}
	
	private void setAllTimeSeriesVisible() {
		int count = fTimeSeriesVisibleToggles.size();
		for (int i = 0;i < count;i++) {
			fTimeSeriesVisibleToggles.set(i, Boolean.TRUE);
		}
	}
	
	private void setTimeSeriesVisibleToggle(int index, boolean toggleAfterChange) {
		fTimeSeriesVisibleToggles.set(index, toggleAfterChange ? Boolean.TRUE : Boolean.FALSE);
	}
	
	private void moveTimeSeriesVisibleToggle(int oldIndex, int newIndex) {
		// newIndex refers to the list after removal, so moving to getNumTimeSeries() - 1 places
		// the toggle last.
		Object result = fTimeSeriesVisibleToggles.remove(oldIndex);
		fTimeSeriesVisibleToggles.add(newIndex, result);
	}
    
	private int JCTimeSeriesDataIndexToTimeSeriesIndex(JCTimeSeriesDataIndex jcDataIndex) {
		SwingAssertion.assertSwingSafe();
		// Only picks on the x axis's annotation view map to a series; others give -1.
		if (jcDataIndex.getDataView() == fChart.getChartArea().getXAxis(0).getDataView(0)) {
			return jcDataIndex.getSeriesIndex();
		}
		return -1;
	}
	
	private void fireTimeSeriesChangedEvent(int seriesIndex) {
		// Events are fired only when at least one annotation series exists.
		if (getNumTimeSeries() > 0) {
			fTimeSeriesDataManager.fireTimeSeriesDataEvent(1, seriesIndex, -1);
		}
	}
	
	private void refreshTimeSeriesLabelStates() {
		int count = getNumTimeSeries();
		
		for (int index = 0;index < count;index++) {
			getTimeSeriesLabel(index).updateState();
		}
	}
	
	private void removeTimeSeriesChartStyle(int index) {
		fTimeSeriesChartStyles.remove(index);
	}
	
	private void removeTimeSeriesVisibleToggle(int index) {
		fTimeSeriesVisibleToggles.remove(index);
	}
	
	private synchronized void handleTimeSeriesRemove(int index) {
		TimeSeriesDataView dataView = fChart.getChartArea().getXAxis(0).getDataView(0);
		removeTimeSeriesLabel(index);
		refreshTimeSeriesLabelStates();
		removeTimeSeriesChartStyle(index);
		removeTimeSeriesVisibleToggle(index);
		// When the removed index equals the remaining count, restyling starts one position
		// earlier, but never below 0.
		int initialIndex = index == getNumTimeSeries() ? index - 1 : index;
		if (initialIndex < 0) {
			initialIndex = 0;
		}
		// Styles are reapplied from that position so remaining series keep styles aligned with the
		// shifted lists.
		dataView.removeSeries(index);
		for (int i = initialIndex;i < getNumTimeSeries();i++) {
			dataView.setChartStyle(i, getTimeSeriesChartStyle(i));
		}
		// A full reset follows because series positions have changed.
		fireReset();
	}
	
	public synchronized GraphTimeSeriesFilterContainer getTimeSeriesFilterOptions() {
		if (fGraphTimeSeriesFilterContainer == null) {
			// Created on first use with an empty metric array and the extra flag set.
			fGraphTimeSeriesFilterContainer = new GraphTimeSeriesFilterContainer(new Metric[0], true);
		}
		return fGraphTimeSeriesFilterContainer;
	}
	
	public void changeTimeSeriesFilterOptions(GraphTimeSeriesFilterContainer newTimeSeriesFilterOptions) {
		// The current x range is captured first, in absolute milliseconds, as the window for the
		// new annotation request.
		long start = axisTimeToMillis(fChart.getChartArea().getXAxis(0).getMin());
	 	long end = axisTimeToMillis(fChart.getChartArea().getXAxis(0).getMax());
		//repopulate
	    if (fGraphTimeSeriesDataManager != null && fGraphTimeSeriesSubscriptionDataModelAdapter != null) {
	        // The refreshing card must be shown on the Swing thread, directly when already there,
	        // otherwise through invokeAndWait.
	        if (SwingUtilities.isEventDispatchThread()) {
	            fTopPanelCardLayout.show(fTopPanel, kViewerRefreshingName);
	        } else {
		        try {
		            SwingUtilities.invokeAndWait(new Runnable() {
		                public void run() {
		                    fTopPanelCardLayout.show(fTopPanel, kViewerRefreshingName);
		                }
		            });
		        } catch (InterruptedException e) {
		            getModuleFeedback().error(Messages.getString("HistoricalGraphMetricViewer.ChartAnnotationsOptionsError"));
		            getModuleFeedback().debug(e);
		        } catch (InvocationTargetException e) {
		            getModuleFeedback().error(Messages.getString("HistoricalGraphMetricViewer.ChartAnnotationsOptionsError"));
		            getModuleFeedback().debug(e);
		        }
	        }
	        
	        // Read before removeAllData for the same reason as in populateTimeSeriesData.
	        int existingSeriesNum = getNumTimeSeries(); //need to remove all timeseries annotation data; new data has been requested!
	        fGraphTimeSeriesSubscriptionDataModelAdapter.removeAllData(false);
			for (int x = 0;x < existingSeriesNum;x++) {
				handleTimeSeriesRemove(0); 
			}
	
			// The new container replaces the old one; an unset metric filter is filled with all
			// viewed metrics.
			fGraphTimeSeriesFilterContainer = newTimeSeriesFilterOptions;
			if (newTimeSeriesFilterOptions.needsMetricFiltersSet()) {
				newTimeSeriesFilterOptions.setMetricFilter(getViewedMetricSet().getAllFullMetrics());
			}
			
			fGraphTimeSeriesSubscriptionDataModelAdapter.setFilters(newTimeSeriesFilterOptions);
	            
	       	// Requests annotations for the captured window.
	       	fGraphTimeSeriesDataManager.getHistoricalData(fGraphTimeSeriesSubscriptionDataModelAdapter, start, end);
	
	        // Labels are rebuilt and the dates card restored on the Swing thread.
	        if (SwingUtilities.isEventDispatchThread()) {
	            updateTimeSeriesLabelsAndReset();
	            fTopPanelCardLayout.show(fTopPanel, kViewerDatesName);
	        } else {
		        try {
		            SwingUtilities.invokeAndWait(new Runnable() {
		                public void run() {
		                    //setText back to normal
		                    updateTimeSeriesLabelsAndReset();
		                    fTopPanelCardLayout.show(fTopPanel, kViewerDatesName);
		                }
		            });
		        } catch (InterruptedException e) {
		            getModuleFeedback().error(Messages.getString("HistoricalGraphMetricViewer.ChartAnnotationsOptionsError"));
		            getModuleFeedback().debug(e);
		        } catch (InvocationTargetException e) {
		            getModuleFeedback().error(Messages.getString("HistoricalGraphMetricViewer.ChartAnnotationsOptionsError"));
		            getModuleFeedback().debug(e);
		        }
	        }
	    }
	}
	
	private void updateTimeSeriesLabelsAndReset() {
		// Rebuilds labels, shows them if labels are visible, and resets the chart data.
		updateTimeSeriesLabels();
		if (isLabelsVisible()) {
			showLabelsSync();
		}
		fireReset();
	}
	
	public void setAccessibleName(String aName) {
		fChart.setAccessibleName(aName);
	}
	
	public String getPoint(int ser, int pt, int utc) {
		return fChart.getPoint(ser, pt, utc);
	}
	
	//implementing AlertThreshold UI
	public void setThresholdValue(com.dorratra.ui.ThresholdValue thresholdValue)
	{
		try
		{
			// Any threshold change discards the existing threshold view and builds a new one when
			// thresholds are visible.
			fThresholdValue = thresholdValue;
			noticeThresholdChanged();
		}
		catch (InvalidEventMarkerException e)
		{
			Assertion.unimplemented();
		}
	}
	
	protected void noticeHideThresholdValuesChanged()
	throws InvalidEventMarkerException
	{
		noticeThresholdChanged();
		
	}
	
	protected void noticeThresholdChanged()
	throws InvalidEventMarkerException
	{
		//	always discard existing because threshold has changed
		if (fAlertThresholdsDataSource != null)
		{
			// The source is cleared before its view is removed, so updateAlertThresholds sees no
			// existing thresholds and rebuilds them.
			fAlertThresholdsDataSource = null;
			fChart.removeDataView(fAlertThresholdsDataView.getDrawingOrder());
		}
		
		updateAlertThresholds();
	}
	
	protected boolean hasThresholdValue()
	{
		// Thresholds count only when a value exists and they are not hidden.
		if (fThresholdValue == null || getHideThresholdValues())
		{
			return false;
		}
		
		return true;
	}
	private void updateAlertThresholds()
	{
		// Three cases: create when thresholds become visible, remove when they become hidden,
		// otherwise return without rescaling.
		if (hasThresholdValue() && fAlertThresholdsDataSource == null)
		{
			initAlertThresholds();
		}
		else if (!hasThresholdValue() && fAlertThresholdsDataSource != null)
		{
			fAlertThresholdsDataSource = null;
			fChart.removeDataView(fAlertThresholdsDataView.getDrawingOrder());
		}
		else
		{
			//thresholds already established or still not visible, nothing to do
			return;
		}
		
		// Threshold limits affect the y range, so the scale is recomputed.
		updateMinMax();
	}
	
	/**
	 * Update the scale to include all values.
	 */
	private void updateScale()
	{
		Bounds currentBounds = this.fZoomStack.getCurrentZoom();
		// Before the first query the stack has no zoom, so nothing is rescaled.
		if(currentBounds == null)
		{
			return;
		}
		Bounds updatedBounds = getFullyExpandedYBounds(currentBounds);
		// When the y range must change, the stack restarts and the figure is re-queried, keeping
		// its frequency.
		if(!updatedBounds.equals(currentBounds))
		{
			this.fZoomStack.reset(updatedBounds);
			this.zoomToBounds(updatedBounds, true);
			fZoomStackMatchesShowMinMax = true;
		}		
	}
	
	public String getExportHeader() 
	{	
		if (!hasThresholdValue() || fAlertThresholdsDataSource == null)
		{
			return "";
		}
		
		NotifyingIndexedProperties  persistentProperties = this.getDataViewerServices().IDataViewerServices_getPreferencesManager().getPersistentProperties();		
		// Exported only when the preference is the string "true" ignoring case; otherwise an empty
		// header is returned.
		Object enableAlertThresholdExport = persistentProperties.get("introscope.workstation.alertthresholds.export.enabled");
		if (enableAlertThresholdExport != null && enableAlertThresholdExport instanceof String 
				&& Boolean.parseBoolean((String)enableAlertThresholdExport))
		{
			return fAlertThresholdsDataSource.getExportData(getClientLocale());
		}
		else
		{
			return "";
		}		
	}	

}
