/*
 * Tags transaction trace components that look like web traffic with global attributes taken from
 * the hosting environment: the Azure App Service site name and resource group from environment
 * variables, and the WebLogic server name from a system property. Starting the service stores the
 * agent's feedback channel as the logger and registers this object as a transaction trace event
 * post-processor, so noticeEvent then receives trace events. noticeEvent reads the logger, so
 * startService must run before any event arrives.
 */
package com.dorratra.introscope.agent.trace.defaultattr.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

public class DefaultAttributeDecoratorService implements IDynamicService, IEventListener {
	
    
    /**
     * Stays null until IAgentService_startService assigns it.
     */
    IModuleFeedbackChannel logger;

    private static final Module module  = new Module("DefaultAttributeCollector");
    
    /**
     * Attribute keys are this prefix plus a name, so the site name is stored under
     * "TTPlugin.globalAttribute.azure_websitename".
     */
    private static final String KGLOBAL_ATTRIBUTE_PREFIX  = "TTPlugin.globalAttribute.";
    private static final String AZURE_WEBSITE_SITE_NAME       = "azure_websitename";
    private static final String AZURE_WEBSITE_RESOURCE_GROUP  = "azure_resourcegroup";
    private static final String KGLOBAL_WEBSITE_SITE_NAME     = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_SITE_NAME;
    private static final String KGLOBAL_WEBSITE_RESOURCE_GROUP     = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_RESOURCE_GROUP;
    
    private static final String  WEBLOGIC_SERVER_NAME_PROP  = "weblogic.Name";
    private static final String  WEBLOGIC_SERVER_NAME       = "weblogicServerName";
    private static final String  KGLOBAL_WEBLOGIC_SERVER_NAME     = KGLOBAL_ATTRIBUTE_PREFIX + WEBLOGIC_SERVER_NAME;
    

    @Override
	public void noticeEvent(TransactionComponentData event) {

    	boolean isDebugEnabled = this.logger.isDebugEnabled(module);
		if (isDebugEnabled) {
			this.logger.debug("DefaultAttributeDecorator service noticeEvent starts");
		}
		
		String resource = event.getResource();
		// Only resources starting with Frontend, Backend or "WebServices|Server|", or servlet
		// components, get attributes; all other events pass through unchanged.
		boolean isWebTraffic = (resource.startsWith("Frontend") || resource.startsWith("Backend") || event.isServlet() || resource.startsWith("WebServices|Server|"));
		if (isWebTraffic) {
			
			// Read afresh on each matching event; an unset or empty value adds no attribute rather
			// than an empty one.
			String azureAppServiceName = System.getenv("WEBSITE_SITE_NAME");	
			if (null != azureAppServiceName && !azureAppServiceName.isEmpty()) {
				event.setParameterValue(KGLOBAL_WEBSITE_SITE_NAME, azureAppServiceName);
			}
		        
			String azureAppResourceGroup = System.getenv("WEBSITE_RESOURCE_GROUP");	
			if (null != azureAppResourceGroup && !azureAppResourceGroup.isEmpty()) {
				event.setParameterValue(KGLOBAL_WEBSITE_RESOURCE_GROUP, azureAppResourceGroup);
			}			
						
			String weblogicServerName = System.getProperty(WEBLOGIC_SERVER_NAME_PROP);	
			if (null != weblogicServerName && !weblogicServerName.isEmpty()) {
				event.setParameterValue(KGLOBAL_WEBLOGIC_SERVER_NAME, weblogicServerName);
			}
		}
     
    }

    @Override
	public void IAgentService_stopService(IAgent iAgent) throws Exception {
    	this.logger.info("Default Attribute Decorator service ends");
    }
    

    @Override
	public int IAgentService_getServiceVersion() {
        return 2;
    }
    

    @Override
	public void IAgentService_startService(IAgent iAgent, Map properties) throws Exception {
    	this.logger = iAgent.IAgent_getModuleFeedback();
		this.logger.info("Default Attribute Decorator service starts");
		  
		// Registered only after the logger is set, because noticeEvent dereferences it.
		iAgent.addTransactionTraceEventPostProcessor(this);		
	
    }


}
