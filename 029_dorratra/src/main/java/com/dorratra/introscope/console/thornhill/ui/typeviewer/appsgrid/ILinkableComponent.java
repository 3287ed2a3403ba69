package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.spec.metric.MetricPrefix;

/**
 * ILinkableComponent is a simple public interface to hyperlinkable components
 */
public interface ILinkableComponent {
	/**
	 * Creates the default border for a linkable component
	 */
	void createDefaultBorder();

	/**
	 * Creates the selected border for a linkable component
	 */
	void createSelectedBorder();

	/**
	 * Executes the default action when a the component is activated
	 */
	void jumpToHyperlink();

	/**
	 * return the metric prefix for this component
	 */
	MetricPrefix getMetricPrefix();
}
