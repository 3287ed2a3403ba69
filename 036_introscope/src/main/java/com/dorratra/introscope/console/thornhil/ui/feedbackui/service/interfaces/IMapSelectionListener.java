/*
 * Observer told which collector was selected on the map.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces;

import com.dorratra.apm.monitor.CollectorInfo;

public interface IMapSelectionListener {
	void noticeSelectionChange(CollectorInfo collectorModel);
}
