/*
 * Drives a traffic-light widget from live alert metric data. The constructor sets an initial alert
 * state on the widget. Each handleData call reduces the timesliced result set to its highest value
 * and converts that to an AlertState shown on the widget. reportException passes query errors to
 * the module feedback channel at verbose level.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.ui.alert.AlertState;
import com.dorratra.ui.widget.ATrafficLightWidget;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;

public class AlertMetricDataHandler extends AMetricDataNotification {

    /**
     * Widget whose alert state is replaced on every handleData call.
     */
    private final ATrafficLightWidget fTrafficLightWidget;
    private final IUserInterfaceServices fUserInterfaceServices;
    
    public AlertMetricDataHandler(IUserInterfaceServices uiServices, ATrafficLightWidget widget) {
        fTrafficLightWidget = widget;
        fUserInterfaceServices = uiServices;
        // initial state before any data arrives
        widget.setAlertState(new AlertState(461));
    }

    @Override
    public void handleData(ITimeslicedResultSet incomingData) {
        // Starts at -1 so that an empty result set stays at -1, which the converter turns into
        // state 0.
        int state = -1;
        Iterator it = incomingData.iterator();
        int i = 0;
        while (it.hasNext()) {
            MetricData binding = (MetricData) it.next();
            double value = binding.getDataValue().getValueAsDouble(0.0);
            // Keeps the largest value, truncated to an int; for example, values 1.0, 2.7 and 0.0
            // give max(-1,1)=1, then max(1,2)=2, then max(2,0)=2.
            state = Math.max(state, (int) value);
            i++;
        }
        fTrafficLightWidget.setAlertState(convertMetricValueToAlertState(state));
    }
    
    /**
     * Only -1 is remapped, to 0; any other value, such as 2 or 7, becomes an AlertState with that
     * same number.
     */
    private static AlertState convertMetricValueToAlertState(int state) {
        AlertState alertState;
        switch (state) {
            case -1:
                alertState = new AlertState(0);
                break;
            case 1:
                alertState = new AlertState(1);
                break;
            case 2:
                alertState = new AlertState(2);
                break;
            case 3:
                alertState = new AlertState(3);
                break;
            default:
                alertState = new AlertState(state);
                break;
        }
        return alertState;
    }
    
    @Override
    public void reportException(Exception e) {
        // The feedback channel is looked up from the generic services on every call rather than
        // cached in a field.
        IModuleFeedbackChannel moduleFeedback = fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback();
        moduleFeedback.verbose(e);
    }

}
