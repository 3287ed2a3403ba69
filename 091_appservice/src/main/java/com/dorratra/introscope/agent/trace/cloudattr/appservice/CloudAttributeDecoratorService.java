package com.dorratra.introscope.agent.trace.cloudattr.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.agent.trace.cloudattr.appservice.aws.EC2IDFetcher;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

/*
 * Adds cloud attributes to transaction trace events as global attributes:
 * 
 * 1.Azure App Service: site name and resource group, read from environment variables.
 * 2.AWS EC2: instance id.
 * 
 */

//IDynamicService interface lets the agent start and stop this service.
//IEventListener interface obtains notifications about TransactionComponentData objects as new transaction trace events occur within the agent
public class CloudAttributeDecoratorService implements IDynamicService, IEventListener {

	IModuleFeedbackChannel logger;
	private static final Module module = new Module("CloudAttributeCollector");
	private final static String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";
	
	//This is for AppService
	private final static String AZURE_WEBSITE_SITE_NAME = "azure_websitename";
	private final static String AZURE_WEBSITE_RESOURCE_GROUP = "azure_resourcegroup";
	/**
	 * For example, "TTPlugin.globalAttribute.azure_websitename".
	 */
	private final static String KGLOBAL_WEBSITE_SITE_NAME = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_SITE_NAME;
	private final static String KGLOBAL_WEBSITE_RESOURCE_GROUP = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_RESOURCE_GROUP;

	//This is for AWS EC2
	private final static String AWS_EC2_INSTANCE_ID = "aws_ec2_instanceid";
	private final static String KGLOBAL_AWS_EC2_INSTANCE_ID = KGLOBAL_ATTRIBUTE_PREFIX + AWS_EC2_INSTANCE_ID;

	public void noticeEvent(TransactionComponentData event) {

		boolean isDebugEnabled = logger.isDebugEnabled(module);

		// Log only when debug logging is enabled for this module
		if (isDebugEnabled) {
			logger.debug("CloudAttributeDecorator service noticeEvent starts");
		}

		// Azure attributes go only on Frontend, Backend, servlet and web service server events
		String resource = event.getResource();

		if( resource.startsWith("Frontend") || resource.startsWith("Backend") || event.isServlet() || resource.startsWith("WebServices|Server|")) {
			// Read on every matching event. A null or empty value leaves the attribute unset.
			String azureAppServiceName = System.getenv("WEBSITE_SITE_NAME");
			if ((azureAppServiceName != null) && (!azureAppServiceName.isEmpty())) {
				event.setParameterValue(KGLOBAL_WEBSITE_SITE_NAME,azureAppServiceName);
			}
			
			String azureAppResourceGroup = System.getenv("WEBSITE_RESOURCE_GROUP");
			if ((azureAppResourceGroup != null) && (!azureAppResourceGroup.isEmpty())) {
				event.setParameterValue(KGLOBAL_WEBSITE_RESOURCE_GROUP,azureAppResourceGroup);
			}
		}

		// The first call builds the fetcher, which makes a blocking HTTP request to the metadata
		// endpoint. Later events reuse that cached result.
		EC2IDFetcher ec2IDFetcher = EC2IDFetcher.getEc2IDFetcher();
		if ((ec2IDFetcher.isAWSEC2Machine()) && (ec2IDFetcher.getEc2Instanceid() != null)) {
			event.setParameterValue(KGLOBAL_AWS_EC2_INSTANCE_ID,ec2IDFetcher.getEc2Instanceid());
		}
	}

	

	@Override
	public void IAgentService_stopService(IAgent agent) throws Exception {
		logger.info("Cloud Attribute Decorator service ends");
	}

	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	@Override
	public void IAgentService_startService(IAgent agent, Map unusedProperties) throws Exception {
		// The logger is set only here, and noticeEvent dereferences it on every event, so events
		// must not reach this service before startService runs.
		logger = agent.IAgent_getModuleFeedback();

		logger.info("Cloud Attribute Decorator service starts");
		// Registered after the logger is assigned, so events delivered through this registration
		// always find a logger.
		agent.addTransactionTraceEventPostProcessor(this);
	}
}
