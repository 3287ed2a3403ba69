package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * 
 * This abstract class must be extended in order to produce datapoint objects needed to plot in the thornhill graphs
 *
 */
public abstract class AGraphTimeSeriesDataPoint {

	/* This is the number of data points to show on a tooltip at a time */
	private final static int kTooltipMaxDataPoints =5;

	/**
	 * Milliseconds since the Unix epoch; 0 until setDataPointTime is called.
	 */
	private long fDataPointTime;
	private Object fMetricIdentifier; 

	/**
	 * Sets the time to be reflected on the graph
	 * @param dataPointTimeInMilliseconds Long
	 */
	protected void setDataPointTime(long dataPointTimeInMilliseconds) {
		fDataPointTime = dataPointTimeInMilliseconds;
	}

	/**
	 * Returns the time in milliseconds of Unix Epoch.  
	 * @return Long
	 */
	public long getDataPointTime() {
		return fDataPointTime;
	}

	/**
	 * Returns the metric identifier object.  The object returned might be a Metric.  It usually matches the service provider.
	 * @return Object
	 */
	public Object getMetricIdentifier() {
		return fMetricIdentifier;
	}

	/**
	 * Set the metric identifier relating to this data point.  The object might be a Metric.  It usually matches the service provider.
	 * @param metricIdentifier Object
	 */
	protected void setMetricIdentifier(Object metricIdentifier) {
		fMetricIdentifier = metricIdentifier;
	}

	/**
	 * Formulates a string that represents all of the available values of this data point
	 * @param localizedText IStringLocalizer instance to translate text
	 * @param locale Locale instance to tell the formatter what type of formatting will occur
	 * @param fontNameForThisOS String name of a font to use on a tooltip
	 * @param isMultiPoint boolean to signify that several data points will be in this tooltip (useful for overlapping data points).  Format differently if there are multiple.
	 * @return String with or without html formatting
	 */
	public abstract String getTooltipText(IStringLocalizer localizedText,Locale locale,String fontNameForThisOS,boolean isMultiPoint);

	/**
	 * Formulates a string that represents all of the available values of this data point
	 * @param localizedText IStringLocalizer instance to translate text
	 * @param locale Locale instance to tell the formatter what type of formatting will occur
	 * @param fontNameForThisOS String name of a font to use on a tooltip
	 * @param theDataPoints AGraphTimeSeriesDataPoint[] an array of data points for this tooltip (useful for overlapping data points)
	 * @return String with or without html formatting
	 */
	public static String getTooltipTextFromArray(IStringLocalizer localizedText,Locale locale,String fontNameForThisOS,AGraphTimeSeriesDataPoint[] theDataPoints){
		// The array must hold at least one point: an empty array throws
		// ArrayIndexOutOfBoundsException at index 0. In web view the result is plain text with
		// newline separators, otherwise HTML.
		StringBuffer stringToTransform = new StringBuffer(  );

		// Read once, so every markup choice within one tooltip agrees.
		boolean isWebView = ToolTipFactory.isWebView();
		if (!isWebView)
			stringToTransform.append("<html>");

		/* If there are more than kTooltipMaxDataPoints data points, show a warning */
		if (theDataPoints.length>kTooltipMaxDataPoints) {
			if (!isWebView)
				stringToTransform.append("<b>");
			// Both arguments are passed as strings. For example, 8 points give "8" and "5", and
			// only 5 points are rendered.
			stringToTransform.append( MessageFormat.format(Messages.getString(locale,"AGraphTimeSeriesDataPoint.TimeSeriesDataPointErrorMessageKey"),
					new Object[]{ Integer.toString(theDataPoints.length), Integer.toString(kTooltipMaxDataPoints) })  );
			if (!isWebView)
				stringToTransform.append("</b><BR><BR>");
			else
				stringToTransform.append("\n");

		}

		/* There is always at least 1 data point to show */
		stringToTransform.append(theDataPoints[0].getTooltipText(localizedText,locale,fontNameForThisOS,false));

		/* Start at the second entry if there are more than 1 to show.  Don't show more than kTooltipMaxDataPoints */
		for (int aCtr = 1;aCtr<theDataPoints.length && aCtr<kTooltipMaxDataPoints;aCtr++) {
			// A separator goes before each entry after the first. Indexes 1 to 4 plus index 0 cap
			// the output at 5 points, each rendered with isMultiPoint false.
			if (!isWebView)
				stringToTransform.append("<hr>");
			else
				stringToTransform.append("\n");

			stringToTransform.append(theDataPoints[aCtr].getTooltipText(localizedText,locale,fontNameForThisOS,false));
		}
		if (!isWebView)
			stringToTransform.append("</html>");

		return (stringToTransform.toString());
	}

	/**
	 * Returns the String metric for the data points.
	 * @return String metric
	 */
	public abstract String getMetricString(); 
	
}
