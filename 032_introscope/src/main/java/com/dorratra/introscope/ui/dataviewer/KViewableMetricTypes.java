package com.dorratra.introscope.ui.dataviewer;

/**
 * The class defines a set of public constants that summarize the possible types of
 * metrics that can appear in metric viewer presentations.
 *
 * @see IDataViewingFigure#getViewableMetricTypesSet()
 */
public interface KViewableMetricTypes
{
	/**
	 * Constants compare by identity and order as declared. Reordering them changes their ordinal
	 * values.
	 */
	public static enum ViewableMetricType
	{
		/** no viewable metric type */
		kNoViewableMetricType,

		/** a metric with numeric values */
		kNumericMetricType,

	  /** a metric with string values */
		kStringMetricType,

		/** a metric with text values */
		kTextMetricType,

		/** a metric with date values */
		kDateMetricType,
	  
	  /** an alert metric */
		kAlertMetricType,
	}
}
