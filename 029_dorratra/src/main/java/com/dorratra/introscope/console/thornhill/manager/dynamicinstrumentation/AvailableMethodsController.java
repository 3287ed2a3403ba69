/*
 * Asks an agent for the methods of one class and reports them as a single status event.
 * executeQuery sends a getMethods request carrying a notification that wraps ResultCallback. The
 * callback keeps only the signatures whose declaring class equals the requested name and stores
 * them in one criteria object. The event is fired from executeOnClosing, or directly from
 * executeQuery when the request fails before the connector exists.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ADynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller managing the user requested list of available methods for a given
 * class
 * 
 */
public class AvailableMethodsController extends ADynamicInstrumentationController {

    private String fClassName;

    public AvailableMethodsController(IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName, String className) {
        // No criteria is passed; the class name is the only input to the query.
        super(genericServices, manager, agentName, null);
        fClassName = className;
    }

    protected void executeQuery() throws DynamicInstrumentationException {
        CallbackCloseConnector connector = null;
        try {
            IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
            DynamicInstrumentationNotification notification;
            notification = new DynamicInstrumentationNotification(getManager().getPostOffice(), new ResultCallback());
            connector = new CallbackCloseConnector(notification);
            service.getMethods(getAgentName(), getManager().getSessionToken(), notification, fClassName);
        } catch (Exception e) {
            // Errors are not rethrown but logged. When the connector exists it is only closed here
            // and no event is fired directly; otherwise a failure event with an empty criteria
            // list is fired.
            getGenericServices().IGenericServices_getModuleFeedback().debug(e);

            if (connector != null) {
                try {
                    connector.close();
                } catch (ConnectionException e1) {
                    getGenericServices().IGenericServices_getModuleFeedback().debug(Messages.getString("MethodsController.ConnectorClosingFailure"), e1);
                }
            } else {
                fireStatusEvent(false, Messages.getString("MethodsController.RequestFailure"), new ArrayList<DynamicInstrumentationCriteria>());
            }
        }
    }

    /**
     * Result callback handling the list of available methods
     * 
     */
    private class ResultCallback extends ADynamicInstrumentationNotification {
        /**
         * Keeps the status event from firing twice if executeOnClosing is called more than once.
         */
        private boolean fClosed; // Has executeOnClosing() been called?
        private boolean fSuccess;
        /**
         * Starts as the failure message, so a close without a usable result reports failure.
         */
        private String fMessage = Messages.getString("MethodsController.RequestFailure");
        /**
         * The single entry of fCriterias, added in the constructor; receiveResult fills its
         * methods, so the list passed to fireStatusEvent reflects them without being rebuilt.
         */
        private DynamicInstrumentationCriteria fCriteria = new DynamicInstrumentationCriteria();
        private List<DynamicInstrumentationCriteria> fCriterias = new ArrayList<DynamicInstrumentationCriteria>();

        public ResultCallback() {
            fCriterias.add(fCriteria);
        }

        public void executeOnClosing() throws ConnectionException {

            if (!fClosed) {
                fireStatusEvent(fSuccess, fMessage, fCriterias);
            }
            fClosed = true;
        }

        protected void receiveResult(DynamicInstrumentationResult result) throws ConnectionException {

            if (result.getStatus() == 0) { // no error

                List<String> methods = new ArrayList<String>();
                for (Object obj : result.getCodeCollection()) {

                    DynamicInstrumentationResult.SimpleClassMethodPair pair = (DynamicInstrumentationResult.SimpleClassMethodPair) obj;
                    String classDeclaringMethod = pair.getClassName();
                    // Pairs naming any other class are skipped; the match is exact string equality
                    // with the requested name.
                    if (classDeclaringMethod.equals(fClassName)) {
                        methods.add(pair.getMethodSignature());
                    }
                }
                fCriteria.addMethods(methods);
                fSuccess = true;
                fMessage = Messages.getString("MethodsController.RequestSuccess");
            } else if (result.getStatus() == 115) { // agent busy with another request
                fSuccess = false;
                fMessage = Messages.getString("MethodsController.AgentBusy");
            }
        }
    }

}
