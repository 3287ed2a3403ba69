/*
 * Adapts the shared Catalyst service to the location map. It supplies CatalystCallback instances
 * bound to one data model, runs hosted-entity lookups asynchronously, and turns connection state
 * changes into data model events. The state hooks call the base class first and then use the
 * resulting state to decide which event, if any, to send.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.catalyst;

import com.dorratra.apm.catalyst.common.CatalystNotification;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.AAppMapCatalystCallback;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.AAppMapCatalystService;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModelEvent;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Catalyst service for the location map - creates the specific callback
 * and passes connection state changes on to the data model.
 */

public class CatalystQueryExecutor
        extends AAppMapCatalystService {

    private final LocMapDataModel fDataModel;

    public CatalystQueryExecutor(TypeViewerHelper helper, LocMapDataModel dataModel) {
        super(helper);
        fDataModel = dataModel;
    }

    /**
     * Each call returns a new callback bound to this executor, the same data model and the same
     * log.
     */
    @Override
    public AAppMapCatalystCallback newCallback() {
        return new CatalystCallback(CatalystQueryExecutor.this, fDataModel, fLog);
    }

    /**
     * Returns at once when Catalyst is inactive. Otherwise the lookup runs on the helper's
     * executor and results arrive through the given notification; connection errors and
     * interruption are only logged.
     */
    public void gethostedEntites(final ComputerSystem host , final CatalystNotification notification) {
        if (isCatalystInactive()) {
            return;
        }
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("Get Hosted Entities: %s", host.getDnsName()));
        }
        Runnable queryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    fCatalyst.getHostedEntities(notification, host , null);
                } catch (ConnectionException ce) {
                    fLog.debug("Error in connecting to EM Catalyst Service", ce);
                }
            }
        };
        try {
            fHelper.executeAsync(queryRunnable);
        } catch (InterruptedException ie) {
            fLog.debug("Asynchronous Catalyst Service request interrupted");
        }


    }
    @Override
    public void notifyCatalystTimeout() {
        super.notifyCatalystTimeout();
        // The timeout event is sent only if the base class actually left the service in the
        // TIMEDOUT state.
        if (getState() == ServiceState.TIMEDOUT) {
            fDataModel.sendCatalystConnectionEvent(LocMapDataModelEvent.EventType.CATALYST_TIMEOUT);
        }
    }

    @Override
    public void notifyCatalystReconnect() {
        super.notifyCatalystReconnect();
        fDataModel.sendCatalystConnectionEvent(LocMapDataModelEvent.EventType.CATALYST_RETURN_TO_ACTIVE);
    }

    @Override
    public void notifyCatalystDisconnect() {
        super.notifyCatalystDisconnect();
        fDataModel.sendCatalystConnectionEvent(LocMapDataModelEvent.EventType.CATALYST_CLOSED);
    }

    @Override
    public void notifyDataReceived() {
        // The state is read before the base call because that call may change it. The event fires
        // only on a TIMEDOUT to ACTIVE transition, for example when data arrives after a timeout,
        // not on every update.
        ServiceState oldState = getState();
        super.notifyDataReceived();
        if (oldState == ServiceState.TIMEDOUT && getState() == ServiceState.ACTIVE) {
            fDataModel.sendCatalystConnectionEvent(LocMapDataModelEvent.EventType.CATALYST_RETURN_TO_ACTIVE);
        }

    }


}
