/*
 * Adds the App Service site name, read from the WEBSITE_SITE_NAME environment variable, as a
 * parameter on frontend, backend, servlet and web-service server trace events. startService takes
 * the agent's feedback channel and registers this object as a transaction trace event
 * post-processor, which lets the agent pass events to noticeEvent.
 */
package com.dorratra.introscope.agent.trace.azure.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

public class AzureAttributeDecoratorService implements IDynamicService, IEventListener
{
	IModuleFeedbackChannel logger;
	private static final Module module = 
		new Module("AzureMetricCollector");

	private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.app.";
	
	public void noticeEvent(TransactionComponentData event)
	{
		boolean isDebugEnabled = logger.isDebugEnabled(module);
		if (isDebugEnabled) logger.debug("Azure App service noticeEvent starts");

		String resource = event.getResource();
		// Matches resources such as "Frontend|..." or "WebServices|Server|..." and any servlet
		// event; the resource must be non-null because startsWith is called on it.
		if (resource.startsWith("Frontend") || resource.startsWith("Backend") 
			 || event.isServlet() || resource.startsWith("WebServices|Server|")) {
			
			// the App Service site name identifies the hosting app service
			final String azureAppServiceName = System.getenv("WEBSITE_SITE_NAME");

			// An unset or empty variable leaves the event unchanged.
			if (azureAppServiceName != null && !azureAppServiceName.isEmpty() ) {

				event.setParameterValue("ATTR_cor.azure_appservice.contains.from", azureAppServiceName);
			}
		}
	}

	public void IAgentService_stopService(IAgent agent) throws Exception
	{
		logger.debug("Azure App service ends");
	}

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
	{
		// The logger is assigned only here, so this must run before noticeEvent or stopService use
		// it.
		logger = agent.IAgent_getModuleFeedback();

		logger.debug("Azure App service starts");
		agent.addTransactionTraceEventPostProcessor(this);
	}
}
