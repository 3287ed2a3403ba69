package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ADynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls exporting of instrumentation directives from an Agent.
 */
public class ExportInstrumentationController extends ADynamicInstrumentationController
{
    /**
     * Labels whose directives are exported for a label based export.
     * Not used when all directives are exported.
     */
    private List<String> fLabels;
    
    /**
     * Type of the export request
     */
    private ExportType fExportType;
    
    /**
     * Type of the export request, all or label    
     */
    public enum ExportType { ALL, LABEL };
    
    
    /**
     * Create a controller to handle requests and results related to export instrumentation.
     * 
     * @param genericServices the generic services
     * @param manager the dynamic instrumentation manager
     * @param agentName the agent to export from
     * @param labels the labels to export for a label based export
     * @param exportType the type of the export request
     */
    public ExportInstrumentationController(IGenericServices genericServices,
            DynamicInstrumentationManager manager,
            AgentName agentName,
            List<String> labels,
            ExportType exportType)
    {
        // Passes null as the fourth argument. This controller keeps its own label list and export
        // type.
        super(genericServices, manager, agentName, null);
        this.fLabels = labels;
        this.fExportType = exportType;
    }
    
    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.ADynamicInstrumentationController#executeQuery()
     */
    @Override
    protected void executeQuery() throws DynamicInstrumentationException
    {
        DynamicDirectivesNotification notification = null;
        CallbackCloseConnector connector = null;

        try {
            IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
            // The ResultCallback receives every result the agent sends back for this request.
            notification = new DynamicDirectivesNotification(
                    getManager().getPostOffice(), new ResultCallback());
            // The connector wraps the notification so it can be closed if sending the request
            // fails.
            connector = new CallbackCloseConnector(notification);
            // An ALL export ignores fLabels entirely.
            if (fExportType == ExportType.ALL) {
                service.exportInstrumentation(getAgentName(), 
                    getManager().getSessionToken(), notification);
            } else { // label based export
                // For a label export with a null or empty label list, no request is sent.
                if (fLabels != null && fLabels.size() > 0) {
                    service.exportInstrumentation(getAgentName(), getManager()
                            .getSessionToken(), notification, fLabels);
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level and are not rethrown to the caller.
            getGenericServices().IGenericServices_getModuleFeedback().debug(e);
            // The connector is null when the failure happened before it was created.
            if (connector != null) {
                try {
                    // A failure while closing is logged and otherwise ignored.
                    connector.close();
                } catch (ConnectionException e1) {
                    getGenericServices()
                            .IGenericServices_getModuleFeedback()
                            .debug(Messages.getString("ExportInstrumentationController.ConnectorClosingFailure"), e1); //$NON-NLS-1$
                }
            } else {
                fireStatusEvent(false, Messages.getString("ExportInstrumentationController.RequestFailure"), new ArrayList<DynamicInstrumentationCriteria>()); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Handler for asynchronous responses received from an Agent concerning
     * requests to export instrumentation.
     */
    private class ResultCallback extends ADynamicDirectivesNotification
    {
        /**
         * indicates if the export request has finished.
         */
        private boolean fDone;
        /**
         * indicates if the export request was done successfully or not
         */
        private boolean fSuccess;
        /**
         * Response message
         */
        private String fMessage = Messages.getString("ExportInstrumentationController.RequestFailure"); //$NON-NLS-1$
        /**
         * Criteria object
         */
        private DynamicInstrumentationCriteria fCriteria = new DynamicInstrumentationCriteria();
        /**
         * Criterias object
         */
        List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();

        /**
         * {@inheritDoc}
         * 
         * @see com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ADynamicDirectivesNotification\
         *      #executeOnResult(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult)
         */
    
        public void executeOnResult(DynamicDirectivesResult result)
                throws ConnectionException
        {
            // status 0: success, status 115: agent busy
            if (result != null && result.getStatus() == 0) {
                // A null label ends up under the empty-string key, as addPbdLine maps it. Results
                // for the same label extend that label's list.
                String label = result.getLabel();
                List<String> pbdLines = new ArrayList<String>();
                // Each element is cast to String, so any other element type throws
                // ClassCastException.
                for (Object obj : result.getPbdLines()) {
                    pbdLines.add((String) obj);
                }
                fCriteria.addPbdLine(label, pbdLines);
                
                // Only the last result ends a successful request. Earlier ones just accumulate
                // lines.
                if (result.isLastResult()) {
                    fDone = true;
                    // The map gains a key even for an empty line list, so any successful result
                    // marks the export as a success.
                    if (!fCriteria.getPbdLines().isEmpty()) {
                        fSuccess = true;
                        fMessage = Messages.getString("ExportInstrumentationController.RequestSuccess"); //$NON-NLS-1$
                    }
                }
            } else if (result != null && result.getStatus() == 115) {
                // A busy agent ends the request. Lines gathered earlier stay in fCriteria, but
                // fSuccess stays false.
                fDone = true;
                fMessage = Messages.getString("ExportInstrumentationController.AgentBusy"); //$NON-NLS-1$
            } else {
                // Any other result ends the request with the failure message
                fDone = true;
            }

            // The list holds the one shared criteria object, which carries the lines of every
            // label.
            if (fDone) {
                 fCriterias.add(fCriteria);
            }
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.dorratra.isengard.messageprimitives.callback.ACallback \
         * #executeOnClosing()
         */
        
        public void executeOnClosing() throws ConnectionException
        {
            // The status event fires on closing, using the last flag and message set. If closing
            // comes before a final result, it reports the request-failure message with an empty
            // list.
            ExportInstrumentationController.this.fireStatusEvent(fSuccess, fMessage, fCriterias);
        }
    }
}
