/*
 * Tags transaction trace components with Azure App Service identity read from process environment
 * variables. On startup the service takes the agent's feedback channel and registers itself as a
 * trace event post-processor, after which the agent hands each component to noticeEvent. Frontend,
 * Backend, servlet and WebServices|Server components get the site name and resource group as
 * global-attribute parameters; other components pass through unchanged.
 */
package com.dorratra.introscope.agent.trace.azure.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

/**
 * Attribute decorator service for Azure app service environment variables.
 * Service retrieves environment variables for app service and adds the "globalAttribute" to the trace event.
 */
public class AzureAttributeDecoratorService
  implements IDynamicService, IEventListener
{
  /**
   * Assigned only in IAgentService_startService, so noticeEvent and IAgent_stopService need start
   * to have run first.
   */
  IModuleFeedbackChannel logger;
  private static final Module module = new Module("AzureMetricCollector"); 
  
  private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";
  
  private static final String AZURE_WEBSITE_SITE_NAME = "azure_websitename";
  private static final String AZURE_WEBSITE_RESOURCE_GROUP = "azure_resourcegroup";
  
  /**
   * Resolves to "TTPlugin.globalAttribute.azure_websitename"; the resource-group key follows the
   * same prefix-plus-suffix pattern.
   */
  private static final String KGLOBAL_WEBSITE_SITE_NAME = 
    KGLOBAL_ATTRIBUTE_PREFIX+AZURE_WEBSITE_SITE_NAME;
  private static final String KGLOBAL_WEBSITE_RESOURCE_GROUP = 
    KGLOBAL_ATTRIBUTE_PREFIX+AZURE_WEBSITE_RESOURCE_GROUP;
  
  
  public void noticeEvent(TransactionComponentData event) {

	boolean isDebugEnabled = logger.isDebugEnabled(module);

	if (isDebugEnabled) {
		logger.debug("Azure App service noticeEvent starts"); 
	}
	  
	String resource = event.getResource();
	
	/*
	  Collecting attributes only for frontend and backend components, servlets
	  and WebServices|Server components.
	  */
	  if(resource.startsWith("Frontend") ||
			  resource.startsWith("Backend") ||
			  event.isServlet() ||
			  resource.startsWith("WebServices|Server|")){

		// The environment is read on every qualifying event rather than cached.
		String azureAppServiceName = System.getenv("WEBSITE_SITE_NAME");
	
		// An unset or empty variable adds no parameter, so the event keeps whatever value it
		// already had under that key.
		if(azureAppServiceName != null && !azureAppServiceName.isEmpty()){
			event.setParameterValue(KGLOBAL_WEBSITE_SITE_NAME, azureAppServiceName);
		}
		 
		String azureAppResourceGroup = System.getenv("WEBSITE_RESOURCE_GROUP");
		
		if(azureAppResourceGroup != null && !azureAppResourceGroup.isEmpty()){
			event.setParameterValue(KGLOBAL_WEBSITE_RESOURCE_GROUP, azureAppResourceGroup);
		}
	} 
  }
  
  public void IAgentService_startService(IAgent iAgent, Map paramMap)
    throws Exception
  {
	  logger = iAgent.IAgent_getModuleFeedback();
	  logger.info("Azure App service starts"); 
	  
	  // Registration is what routes trace components into noticeEvent.
	  iAgent.addTransactionTraceEventPostProcessor(this); 
  }
  
  public void IAgentService_stopService(IAgent iAgent)
    throws Exception
  {
	logger.info("Azure App service ends"); 
	  
  }
  
  public int IAgentService_getServiceVersion()
  {
    return 2;
  }
}
