package com.dorratra.introscope.agent.trace.azure.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

/*
 * Module-level singleton service that peers into all instrumented components and decorates 
 * them with extra azure attributes. 
 */
public class AzureAttributeDecoratorService implements IDynamicService, IEventListener {

	IModuleFeedbackChannel logger;
	
	private final static Module module = new Module("AzureAttributeCollector");
	private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";
	private static final String AZURE_WEBSITE_SITE_NAME = "azure_websitename";
	private static final String AZURE_WEBSITE_RESOURCE_GROUP = "azure_resourcegroup";
	/**
	 * Full key is the prefix plus the attribute name, e.g.
	 * "TTPlugin.globalAttribute.azure_websitename".
	 */
	private static final String KGLOBAL_WEBSITE_SITE_NAME = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_SITE_NAME;
	private static final String KGLOBAL_WEBSITE_RESOURCE_GROUP = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_RESOURCE_GROUP;
    
	/*
	 * Entry point that adds the new parameter to the transaction trace
	 * @see com.dorratra.introscope.agent.IEventListener#noticeEvent(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData)
	 */
	public void noticeEvent(TransactionComponentData event) {
		
		// Relies on logger having been assigned in IAgentService_startService, which must run
		// before any event arrives.
		boolean isDebugEnabled = logger.isDebugEnabled(module);
		
		if (isDebugEnabled) logger.debug("AzureAttributeDecorator service noticeEvent starts");
		
		String resource = event.getResource();
		
    	Map <String,String> attributesMap = new HashMap<String,String>(); // Contains the attributes and values to add to the transaction trace
    	
    	// Environment variables are read again on every event. When neither is set, the map stays
    	// empty and the loop below adds no parameters.
    	String azureAppServiceName = System.getenv("WEBSITE_SITE_NAME");
    	
    	// Add the attribute and value to the collection if it is not null or empty
    	if (azureAppServiceName != null && !azureAppServiceName.isEmpty()) {
    		attributesMap.put(KGLOBAL_WEBSITE_SITE_NAME, azureAppServiceName);
    	}
    	
    	String azureAppResourceGroup = System.getenv("WEBSITE_RESOURCE_GROUP");
    	
    	// Same for the resource group
    	if (azureAppResourceGroup != null && !azureAppResourceGroup.isEmpty()) {
    		attributesMap.put(KGLOBAL_WEBSITE_RESOURCE_GROUP, azureAppResourceGroup);
    	}
    	
    	// Only frontend, backend, servlet and web service server components are decorated
    	if ((!attributesMap.isEmpty() || attributesMap != null)
    		&& (   resource.startsWith("Frontend")
    		|| resource.startsWith("Backend")
    		|| event.isServlet()
       		|| resource.startsWith("WebServices|Server|"))) {
    		
    		// Each attribute becomes a trace parameter under its prefixed key, so both appear
    		// together or independently.
    		for (Map.Entry<String,String> attribEntrySet : attributesMap.entrySet()) {
    			event.setParameterValue(attribEntrySet.getKey(), attribEntrySet.getValue());
    		}   		
    	}		
	}

	public void IAgentService_stopService(IAgent iAgent) throws Exception {
		
		logger.info("Azure Attribute Decorator service ends");

	}

	public int IAgentService_getServiceVersion() {
		
		return 2;
	}


	public void IAgentService_startService(IAgent iAgent, Map configuration) throws Exception {
		
		logger = iAgent.IAgent_getModuleFeedback();
		logger.info("Azure Attribute Decorator service starts");

		// Registration is what routes trace events to noticeEvent. It comes after the logger is
		// assigned so the first event can already log.
		iAgent.addTransactionTraceEventPostProcessor(this);
		
		return;
	}

}
