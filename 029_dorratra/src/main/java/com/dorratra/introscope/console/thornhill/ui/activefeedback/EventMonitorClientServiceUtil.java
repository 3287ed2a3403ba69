/*
 * Subscribes a callback to the event monitor service for notifications about active clamps. It
 * builds the subscription parameters from the session token of the feedback UI's Thornhill
 * interface, and also sends the default locale.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.em.monitor.isengard.IEventMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.IClampMonitorNotificationCallbackHandler;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.EMMode;
import com.dorratra.apm.monitor.EventMonitorParams;
import com.dorratra.apm.monitor.MonitorType;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Locale;

public class EventMonitorClientServiceUtil {

  private IEventMonitorService fEventMonitorService;

  private FeedbackUserInterface fFeedbackUserInterface;

  public EventMonitorClientServiceUtil(IEventMonitorService service, FeedbackUserInterface feedbackUserInterface) {
    fEventMonitorService = service;
    fFeedbackUserInterface = feedbackUserInterface;
  }

  /**
   * Subscribes to active clamps: on all cluster nodes for a MOM collector, otherwise on the given collector.
   */
  public void subscribeToActiveClamps(final AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler> callback, final CollectorInfo collectorModel) throws ConnectionException, IllegalSessionException, IllegalActivityException {
    EventMonitorParams.Builder<MonitorType> builder = new EventMonitorParams.Builder<MonitorType>(fFeedbackUserInterface.getThornhillUserInterface().getCurrentSessionToken());
    
    // A collector in MOM mode gets a subscription covering every cluster node. For any other mode,
    // and also when collectorModel is null, the value is passed to addCollector as it is.
    if (collectorModel != null && EMMode.MOM == collectorModel.getEmMode()) {
        builder.subscribeToAllClusterNodes();
    } else {
        builder.addCollector(collectorModel);
    }
    // The JVM's default locale is sent with the request, and any connection or session exception
    // from the service call reaches the caller.
    builder.addLocale(Locale.getDefault());
    fEventMonitorService.subscribeToActiveClamps(builder.build(), callback);
  }
 
}
