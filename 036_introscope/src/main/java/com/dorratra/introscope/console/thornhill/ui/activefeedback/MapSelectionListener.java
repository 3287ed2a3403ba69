/*
 * Bridges graph selection events to map-selection observers. When a node becomes selected, its
 * CollectorModel attribute is passed to every listener in the list given at construction.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeAdapter;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;

import java.util.List;

public class MapSelectionListener extends TSESelectionChangeAdapter {
	/**
	 * Held by reference, so listeners added later to the caller's list are also notified.
	 */
	private List<IMapSelectionListener> fMapSelectionListeners;
	
	public MapSelectionListener(List<IMapSelectionListener> listener) {
		fMapSelectionListeners = listener;
	}

	public void selectionChanged(TSESelectionChangeEventData e) {
		// Only type 2 events whose source node is now selected are forwarded; events for a node
		// that is not selected are ignored.
		if (e.getType() == 2L) {
			TSENode node = (TSENode) e.getSource(); 
			if (node.isSelected()) {
				CollectorInfo colModel = (CollectorInfo) node.getAttributeValue("CollectorModel" );
				noticeSelectionChange(colModel);
			}
		}
	}
	public void noticeSelectionChange(CollectorInfo collectorModel) {
		for(IMapSelectionListener listener : fMapSelectionListeners) {
			listener.noticeSelectionChange(collectorModel);
		}
	}
}
