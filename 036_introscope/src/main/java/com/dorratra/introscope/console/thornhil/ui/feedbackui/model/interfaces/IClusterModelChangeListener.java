/*
 * Callback contract for cluster model observers: one call carries the initial cluster
 * configuration, then later calls carry the collectors that were added, removed or changed status.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import com.dorratra.apm.monitor.ClusterConfig;
import com.dorratra.apm.monitor.CollectorInfo;

import java.util.Collection;

public interface IClusterModelChangeListener {
	public void noticeInitialClusterConfiguration(ClusterConfig clusterConfig);
	public void noticeCollectorsAdded(Collection<CollectorInfo> collectorModels);
	public void noticeCollectorsRemoved(Collection<CollectorInfo> collectorModels);
	public void noticeCollectorsStatusChanged(Collection<CollectorInfo> collectorModels);
}
