/*
 * Builds HTML tooltip text for map nodes from a set of metric data, with one builder for CE
 * metrics and one for a fixed list of five attribute names. Both first reduce the set to one value
 * per attribute name. They then emit an optional alert row, one table row for each listed
 * attribute that has data, and a right-aligned row with the newest stop timestamp. If no listed
 * attribute has data, the result is the empty string even when an alert message was given.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.business.BusinessProcessTreeModel;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.util.NumberFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Font;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MetricDataProcessor {

	/**
	 * The negative size is used only as text in the HTML font tag's size attribute, where a signed
	 * value is relative to the base size.
	 */
	public static final Font kTooltipFont = new Font("Dialog", Font.PLAIN, -2);

	private IModuleFeedbackChannel fFeedback;

	/**
	 * Medium date with long time in the default locale; it is used only for the newest-data row.
	 */
	private DateFormat fDateTimeFormat;

	public MetricDataProcessor(IModuleFeedbackChannel feedback, IStringLocalizer localizer) {

		fFeedback = feedback;

		fDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
	}

	/**
	 * returns the string formatted to use in the tooltip
	 * @param tipText string to format
	 * @return the formatted, multi-line text
	 */
	public static String getFormattedToolTipText(String tipText) {
		// Both tooltip builders append a colon after this result.
		return ToolTipFactory.getFormattedMultilineTokenizedText(tipText, "|:", true, true);
	}

	public String getFormattedCETooltipTextWithValues(String tooltipTitle, String alertMessage, Set<MetricData> metrics,
			IStringLocalizer localizer, boolean isLive) {
		// The title must be non-null, because its length sizes both buffers and it is later tested
		// with startsWith.
		StringBuilder statusHtml = new StringBuilder(tooltipTitle.length() * 2);
		StringBuilder metricHtml = new StringBuilder(tooltipTitle.length() * 2);
		String separator = localizer.IStringLocalizer_getLocalizedString("FullAttributeNameValueSeparator");

		boolean showMetrics = false;

		if (metrics != null && metrics.size() > 0) {

			// Rows follow the enum's declaration order, and each enum name is matched against the
			// attribute-name keys built by sortMetricDataByType.
			BusinessProcessTreeModel.AllowedCEMetrics[] allowedCEMetrics = BusinessProcessTreeModel.AllowedCEMetrics.values();

			long lastDataTimestamp = 0L;

			Map<String, MetricData> typeToDataMap = sortMetricDataByType(metrics);

			// Alert message
			if (alertMessage != null && !alertMessage.equals("")) {
				// The alert row is built even when no metric follows, but then showMetrics stays
				// false and the whole table is dropped.
				String alertLabel = Messages.getString("Map.Tooltip.AlertLabel");
				metricHtml.append("<tr><td align=left>&nbsp;");
				metricHtml.append("<b>").append(alertLabel).append(alertMessage).append("</b>");
				metricHtml.append("</td></tr>");

			}

			for (BusinessProcessTreeModel.AllowedCEMetrics metricType : allowedCEMetrics) {

				MetricData data = typeToDataMap.get(metricType.getName());

				if (data != null) {
					IMetricDataValue dataValue = data.getDataValue();

					if (dataValue != null && !dataValue.dataIsAbsent()) {
						showMetrics = true;

						// Keeps the largest stop timestamp across the shown rows; it stays 0 if no
						// row had data, and 0 suppresses the time row.
						lastDataTimestamp = Math.max(lastDataTimestamp, data.getDataValue().getStopTimestampInMillis());

						// Each row gets at least two fraction digits with the separator always
						// shown: for example, 3 formats as 3.00 and 1234.5 as 1,234.50 in a US
						// locale.
						NumberFormat numFormat = NumberFormat.getInstance();
						numFormat.setMinimumFractionDigits(2);

						if (numFormat instanceof DecimalFormat) ((DecimalFormat) numFormat).setDecimalSeparatorAlwaysShown(true);

						metricHtml.append("<tr><td align=left>&nbsp;");
						metricHtml.append("<b>");
						metricHtml.append(metricType.getName());
						metricHtml.append(separator);
						metricHtml.append(numFormat.format(dataValue.getValueAsDouble(0)));
						metricHtml.append("</b>");
						metricHtml.append("</td></tr>");
					}
				}
			}

			// Mark the time of the most recent data
			if (lastDataTimestamp > 0) {
				metricHtml.append("<tr><td align=right>&nbsp;" + "<font face=" + kTooltipFont.getFontName() + " size="
						+ kTooltipFont.getSize() + ">" + fDateTimeFormat.format(new Date(lastDataTimestamp)) + "</font></td></tr>");
			}
		}

		// A leading slash causes every slash to be replaced, not just the first: "/a/b" becomes
		// "&#47;a&#47;b", while "a/b" is left as it is.
		if (tooltipTitle.startsWith("/")) tooltipTitle = tooltipTitle.replaceAll("/", "&#47;");
		// With no shown metric, the empty buffer is returned, so callers get "" rather than a bare
		// title, and a non-live tooltip gets a silver background.
		if (showMetrics) {
			statusHtml.append("<html>");
			if (!isLive) statusHtml.append("<body bgcolor=\"Silver\">");
			else
				statusHtml.append("<body>");
			statusHtml.append(getFormattedToolTipText(tooltipTitle) + ":");
			statusHtml.append("<table cellspacing=0 cellpadding=0 width=\"100%\">");
			statusHtml.append(metricHtml.toString());
			statusHtml.append("</table>");
			statusHtml.append("</body>");
			statusHtml.append("</html>");
		}
		return statusHtml.toString();
	}

	/**
	 * Turns the passed Set of MetricData into text suitable for a tooltip.
	 * 
	 * @param tooltipTitle the title to appear in the tooltip (usually the metric path)
	 * @return tooltip text
	 */
	public String getFormattedTooltipTextWithValues(String tooltipTitle, String alertMessage, Set<MetricData> metrics,
			IStringLocalizer localizer, boolean isLive) {
		// As in the CE builder, the title must be non-null.
		StringBuilder statusHtml = new StringBuilder(tooltipTitle.length() * 2);
		StringBuilder metricHtml = new StringBuilder(tooltipTitle.length() * 2);
		String minName = localizer.IStringLocalizer_getLocalizedString("Min_Attribute");
		String maxName = localizer.IStringLocalizer_getLocalizedString("Max_Attribute");
		String countName = localizer.IStringLocalizer_getLocalizedString("Count_Attribute");
		String separator = localizer.IStringLocalizer_getLocalizedString("FullAttributeNameValueSeparator");

		final String indent = "&nbsp;&nbsp;";
		boolean showMetrics = false;

		if (metrics != null && metrics.size() > 0) {

			// Only these five attribute names are looked up, in this order, and any other
			// attribute in the set is ignored.
			String[] blamepointMetricTypes =
				new String[] { "Average Response Time (ms)", "Concurrent Invocations", "Errors Per Interval",
						"Responses Per Interval", "Stall Count", };

			long lastDataTimestamp = 0L;

			Map<String, MetricData> typeToDataMap = sortMetricDataByType(metrics);

			// Alert message
			if (alertMessage != null && !alertMessage.equals("")) {
				String alertLabel = Messages.getString("Map.Tooltip.AlertLabel");
				metricHtml.append("<tr><td align=left>&nbsp;");
				metricHtml.append("<b>").append(alertLabel).append(alertMessage).append("</b>");
				metricHtml.append("</td></tr>");

			}

			for (String metricType : blamepointMetricTypes) {

				MetricData data = typeToDataMap.get(metricType);

				if (data != null) {
					IMetricDataValue dataValue = data.getDataValue();

					if (dataValue != null && !dataValue.dataIsAbsent()) {
						showMetrics = true;

						lastDataTimestamp = Math.max(lastDataTimestamp, data.getDataValue().getStopTimestampInMillis());

						NumberFormat numFormat = NumberFormat.getInstance();
						numFormat.setMinimumFractionDigits(2);

						if (numFormat instanceof DecimalFormat) ((DecimalFormat) numFormat).setDecimalSeparatorAlwaysShown(true);

						metricHtml.append("<tr><td align=left>&nbsp;");
						metricHtml.append("<b>");
						metricHtml.append(metricType);
						metricHtml.append(separator);
						metricHtml.append(numFormat.format(dataValue.getValueAsDouble(0)));
						metricHtml.append("</b>");
						metricHtml.append("</td></tr>");

						// Count, min and max are added only for Average Response Time, Concurrent
						// Invocations and Stall Count; the two per-interval metrics show only
						// their value.
						if (!metricType.equals("Responses Per Interval") && !metricType.equals("Errors Per Interval")) {
							metricHtml.append("<tr><td align=left>&nbsp;");
							metricHtml.append(indent);
							// The count goes through NumberFormatter in the default locale, while
							// min and max use the same two-decimal format as the value.
							metricHtml.append(countName).append(separator).append(
									NumberFormatter.getNumericalApproximationString(dataValue.getDataPointCount(),
											Locale.getDefault()));
							metricHtml.append(indent);
							metricHtml.append(minName).append(separator).append(numFormat.format(dataValue.getMinAsDouble(0)));
							metricHtml.append(indent);
							metricHtml.append(maxName).append(separator).append(numFormat.format(dataValue.getMaxAsDouble(0)));
							metricHtml.append("</td></tr>");
						}
					}
				}
			}

			// Mark the time of the most recent data
			if (lastDataTimestamp > 0) {
				metricHtml.append("<tr><td align=right>&nbsp;" + "<font face=" + kTooltipFont.getFontName() + " size="
						+ kTooltipFont.getSize() + ">" + fDateTimeFormat.format(new Date(lastDataTimestamp)) + "</font></td></tr>");
			}
		}

		if (tooltipTitle.startsWith("/")) tooltipTitle = tooltipTitle.replaceAll("/", "&#47;");
		if (showMetrics) {
			statusHtml.append("<html>");
			if (!isLive) statusHtml.append("<body bgcolor=\"Silver\">");
			else
				statusHtml.append("<body>");
			statusHtml.append(getFormattedToolTipText(tooltipTitle) + ":");
			statusHtml.append("<table cellspacing=0 cellpadding=0 width=\"100%\">");
			statusHtml.append(metricHtml.toString());
			statusHtml.append("</table>");
			statusHtml.append("</body>");
			statusHtml.append("</html>");
		}
		return statusHtml.toString();
	}

	/**
	 * sort out multiple metric values coming in for the same attribute from this source. log debug messages and only process one data
	 * value for that attribute.
	 * 
	 * @param metrics set of metric data to process. 
	 * @return data that is distinct by attribute
	 */
	private Map<String, MetricData> sortMetricDataByType(Set<MetricData> metrics) {

		// Keyed by attribute name. The first item met wins and later items with the same name are
		// only logged at debug level, so the winner follows the set's iteration order.
		Map<String, MetricData> resultData = new HashMap<String, MetricData>();
		for (MetricData data : metrics) {

			// Null items, and items with a null or absent value, are left out here before any
			// attribute name is read.
			if (data != null) {
				IMetricDataValue dataValue = data.getDataValue();

				if (dataValue != null && !dataValue.dataIsAbsent()) {
					String metricName = data.getAgentMetric().getAttributeName();

					// check for duplicates
					if (!resultData.containsKey(metricName))
						resultData.put(metricName, data);
					else
						fFeedback.debug(Messages.getString("MetricDataProcessor.DuplicateMetricNameMsg_Log", metricName));

				}
			}
		}

		return resultData;

	}
}
