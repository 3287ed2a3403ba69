/*
 * Callback ResourceMetricManager invokes asynchronously when newly cached resource metrics arrive.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric;

public interface IResourceMetricListener
{
	public void resourceMetricsChanged();
}
