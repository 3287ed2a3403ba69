/*
 * Catalyst callback that fills a content panel with the entities a host runs. It ignores alert
 * updates, acts only on host info, and leaves problem reports to the base class.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.catalyst;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.catalyst.common.CatalystProblem;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.Database;
import com.dorratra.apm.catalyst.common.VirtualSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.AAppMapCatalystCallback;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.AAppMapCatalystService;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.AContentPanel;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public   class HostedEntitiesCatalystCallback extends AAppMapCatalystCallback {

    /**
     * Receives every virtual host and database found; it is set once at construction.
     */
    private final AContentPanel fContentPanel ;

    public HostedEntitiesCatalystCallback( AContentPanel contentPanel, AAppMapCatalystService parent, IModuleFeedbackChannel log) {
        super(parent, log);
        fContentPanel = contentPanel;
    }

    public void updateAllAlerts(Alert[] alerts) throws ConnectionException {
    }

    public void updateNewAlerts(Alert[] alerts) throws ConnectionException {
    }

    /**
     * Walks the entities hosted by the given host. Virtual systems and databases are added to the
     * panel with that host as parent, and any other kind is skipped.
     */
    public void updateHostInfo(ComputerSystem host) throws ConnectionException {
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("HostedEntities - Host (%s)", host));
        }

        for (ComputerSystem cs : host.getHostFor()) {
                if (cs instanceof VirtualSystem) {
                    VirtualSystem vs = (VirtualSystem) cs;
                    fContentPanel.addVirtualHost(host, vs);
                } else if (cs instanceof Database) {
                    Database db = (Database) cs;
                    fContentPanel.addDatabase(host, db);
                }
        }
    }

    @Override
    public void reportProblem(CatalystProblem problem) throws ConnectionException {
        super.reportProblem(problem);
        problem.getProblemId();
    }

}
