/*
 * Tags transaction trace components with the WebLogic server name read from the weblogic.Name
 * system property. Starting the service takes the agent's feedback logger and registers this
 * object as a transaction trace post-processor. noticeEvent then runs per component, builds a map
 * of attribute key to value and copies it onto the component as parameters. The logger is assigned
 * only at start, so the other methods depend on start having run first.
 */
package com.dorratra.introscope.agent.trace.weblogicattr.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

/**
 * Service to attach weblogic attribute information to each transaction as global attribute attributes.
 */
public class WeblogicAttributeDecoratorService implements IDynamicService, IEventListener {

	IModuleFeedbackChannel logger;
    private static final Module module = new Module("WeblogicAttributeCollector");
    private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";

    private static final String WEBLOGIC_SERVER_NAME_PROP = "weblogic.Name";

    private static final String WEBLOGIC_SERVER_NAME = "weblogicServerName";
	
    /**
     * Full parameter key, e.g. TTPlugin.globalAttribute.weblogicServerName.
     */
    private static final String KGLOBAL_WEBLOGIC_SERVER_NAME = KGLOBAL_ATTRIBUTE_PREFIX + WEBLOGIC_SERVER_NAME;

    /**
     * Add global attributes to each transaction.
     */
    @Override
    public void noticeEvent(TransactionComponentData event) {
        boolean isDebugEnabled = logger.isDebugEnabled(module);
		if (isDebugEnabled) {           	
			logger.debug("WeblogicAttributeDecorator service noticeEvent starts");
        }

        // The resource is tested with startsWith below, so it must be non-null.
        String resource = event.getResource();
        String weblogicServerName;
        
        Map<String, String> attributesMap = new HashMap<String, String>();
        
        /**
         * Retrieve weblogic server name from system property
         */
       	weblogicServerName = System.getProperty(WEBLOGIC_SERVER_NAME_PROP);
        // A missing or empty property leaves the map empty, so the loop below sets no parameter.
        if (null != weblogicServerName && !weblogicServerName.isEmpty()) {
        	attributesMap.put(KGLOBAL_WEBLOGIC_SERVER_NAME, weblogicServerName);
        }
        /**
         * Append attributes info if any to each transaction as global attributes.
         */
        if ((!attributesMap.isEmpty() || attributesMap != null) && (resource.startsWith("Frontend") ||
        	resource.startsWith("Backend") || resource.startsWith("Business Segment") || 
        	event.isServlet() || resource.startsWith("WebServices|Server|"))) {
        	// Applied only to components whose resource starts with Frontend, Backend, Business
        	// Segment or WebServices|Server|, or that are servlets; each map entry becomes one
        	// parameter on the event.
        	for (Map.Entry<String, String> attribEntrySet : attributesMap.entrySet()) {
        		event.setParameterValue(attribEntrySet.getKey(), attribEntrySet.getValue());
        	}
        }
    }



    @Override
    public void IAgentService_stopService(IAgent iAgent) throws Exception {
    	logger.info("Weblogic Attribute Decorator service ends");
    }

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(IAgent iAgent, Map map) throws Exception {
        logger = iAgent.IAgent_getModuleFeedback();
        logger.info("Weblogic Attribute Decorator service starts");
        // Registration is what makes the agent call noticeEvent for trace components.
        iAgent.addTransactionTraceEventPostProcessor(this);
    }
}
