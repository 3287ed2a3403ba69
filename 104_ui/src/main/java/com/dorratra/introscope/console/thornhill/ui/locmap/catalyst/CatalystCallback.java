/*
 * Receives Catalyst updates for the location map and applies them to the shared data model. Alert
 * updates add or clear alerts in the model. Host updates register the host, start alert queries
 * for it and then send model events. Every update first reports data receipt to the executor.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.catalyst;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.VirtualSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.AAppMapCatalystCallback;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModel;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class CatalystCallback extends AAppMapCatalystCallback {

    private final LocMapDataModel fDataModel;

    public CatalystCallback(CatalystQueryExecutor parent, LocMapDataModel dataModel, IModuleFeedbackChannel log) {
        super(parent, log);
        fDataModel = dataModel;
    }

    /**
     * Full and incremental alert lists are handled the same way here: both go to addOrClearAlerts
     * after the receipt notice.
     */
    public void updateAllAlerts(Alert[] alerts) throws ConnectionException {
        if (fLog.isDebugEnabled()) {
            fLog.debug(Messages.getString("CatalystCallback.DebugUpdateAllAlerts", alerts.length));
            logAlerts(alerts);
        }
        fExecutor.notifyDataReceived();
        fDataModel.addOrClearAlerts(alerts);
    }

    public void updateNewAlerts(Alert[] alerts) throws ConnectionException {
        if (fLog.isDebugEnabled()) {
            fLog.debug(Messages.getString("CatalystCallback.DebugUpdateNewAlerts", alerts.length));
            logAlerts(alerts);
        }
        fExecutor.notifyDataReceived();
        fDataModel.addOrClearAlerts(alerts);
    }

    public void updateHostInfo(ComputerSystem host) throws ConnectionException {
        if (fLog.isDebugEnabled()) {
            fLog.debug(Messages.getString("CatalystCallback.DebugUpdateHostInfo", host));
        }
        fExecutor.notifyDataReceived();
        // A virtual host is recorded under its parent. When the parent is known, its alerts are
        // queried together with the virtual host's; otherwise only the virtual host is queried.
        if (host instanceof VirtualSystem) {
            VirtualSystem vHost = (VirtualSystem) host;
            ComputerSystem parent = vHost.getParentHost();
            fDataModel.addVirtualHost(parent, vHost);
            // query alerts for the parent host too, when there is one
            if (parent != null) {
                fExecutor.startAlertQuery(new ComputerSystem[]{parent, host});
            } else {
                fExecutor.startAlertQuery(new ComputerSystem[]{host});
            }
        } else {
            fDataModel.addPhysicalHost(host, false);
            fExecutor.startAlertQuery(new ComputerSystem[]{host});
        }
        // Events are sent only after the model has been updated, for either kind of host, so
        // listeners see the new host.
        fDataModel.sendLocMapDataModelEvents();
    }


}
