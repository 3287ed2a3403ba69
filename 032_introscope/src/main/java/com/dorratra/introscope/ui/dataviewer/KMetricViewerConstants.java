/*
 * Holds shared constants for metric viewers: fonts and colours for dashboard and legend labels,
 * and default settings for frequency, scale, top-N filter, query range and display options. The
 * four font sizes are read from localized message strings and parsed with Integer.parseInt when
 * the interface is initialized. A non-numeric entry therefore throws NumberFormatException during
 * class initialization.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.Scale;

import java.awt.Color;
import java.awt.Font;

/**
 * The inteface holds a set a general constants for metric viewers.
 */
public interface KMetricViewerConstants
{
	// Dashboard constants -----------------------------------------------------------------------
	public static final Font kDashboardLabelFont = new Font("Dialog", Font.PLAIN, Integer.parseInt(Messages.getString("KMetricViewerConstants.metric.viewer.dashboard.label.font.size")));
	public static final Color kDashboardLabelForegroundColor = Color.black;
	/**
	 * GraphTimeSeriesLabel.setEnabled uses this colour for the text of a deselected time series,
	 * and the label colour from its legend services otherwise.
	 */
	public static final Color kDashboardDisabledLabelForegroundColor = Color.gray;

	/**
	 * Title and date fonts are bold, while label fonts are plain; all use the Dialog logical font
	 * family.
	 */
	public static final Font kDashboardTitleFont = new Font("Dialog", Font.BOLD, Integer.parseInt(Messages.getString("KMetricViewerConstants.metric.viewer.dashboard.title.font.size")));

	public static final Font kDashboardDateFont = new Font("Dialog", Font.BOLD, Integer.parseInt(Messages.getString("KMetricViewerConstants.metric.viewer.dashboard.date.font.size")));

	// Legend constants --------------------------------------------------------------------------
	public static final Font kLegendLabelFont = new Font("Dialog", Font.PLAIN, Integer.parseInt(Messages.getString("KMetricViewerConstants.metric.viewer.legend.label.font.size")));
	/**
	 * Legend labels default to black, the same colour as dashboard labels.
	 */
	public static final Color kLegendLabelColor = Color.black;

	// Default viewer settings --------------------------------------------------------------------
	public static final Frequency kDefaultFrequency = Frequency.getFrequencyInSeconds(15);
	public static final boolean kDefaultLabelsVisible = true;

	// Scale constants
	public static final Scale kDefaultScale = new Scale(0, 5, 0, 5, true, true, false, false);
	public static final TopNFilter kDefaultTopNFilter = TopNFilter.kDefaultFilter;

	public static final double kAutoCollapseValueCountThreshold = 10D;

	public static final int kMetricDeepCacheEntryCount = 32;

	public static final int kWindowLength = 32;

	/** The default historical query range: the last 20 minutes. */
	public static final HistoricalQueryRange kDefaultQueryRange = HistoricalQueryRange.getLast20Minutes();

	public static final int kDefaultGraphPercentageSize = 67;

	public final static boolean kDefaultShowMinMax = false;

	public final static boolean kDefaultHideAlertThresholds = false;
}
