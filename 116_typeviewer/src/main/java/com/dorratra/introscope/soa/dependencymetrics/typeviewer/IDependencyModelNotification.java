/*
 * Refresh callback that DependencyModelUpdater calls on each cycle; DependencyMetricTableModel
 * implements it.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

public interface IDependencyModelNotification
{
	public void updateModel();
}
