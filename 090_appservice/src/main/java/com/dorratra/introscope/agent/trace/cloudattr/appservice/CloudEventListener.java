package com.dorratra.introscope.agent.trace.cloudattr.appservice;

import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.trace.cloudattr.appservice.aws.EC2IDFetcher;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A Transaction Component Data recorder. this will add the Cloud Attributes to Values

 *
 */
public class CloudEventListener implements IEventListener {

	private IModuleFeedbackChannel logger = LogModuleHolder.getLoggerInstance();
	/**
	 * Attribute names are this prefix plus the cloud key, for example
	 * "TTPlugin.globalAttribute.azure_resourcegroup".
	 */
	private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";

	//Azure Cloud attributes list
	private static final String AZURE_WEBSITE_SITE_NAME = "azure_websitename";
	private static final String AZURE_WEBSITE_RESOURCE_GROUP = "azure_resourcegroup";

	// Cloud Attributes List with Global Attributes format Attribute Prefix
	private static final String KGLOBAL_WEBSITE_SITE_NAME = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_SITE_NAME;
	private static final String KGLOBAL_WEBSITE_RESOURCE_GROUP = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_RESOURCE_GROUP;

	//AWS Cloud Attrbute
	private static final String AWS_EC2_INSTANCE_ID = "aws_ec2_instanceid";
	private static final String KGLOBAL_AWS_EC2_INSTANCE_ID = KGLOBAL_ATTRIBUTE_PREFIX + AWS_EC2_INSTANCE_ID;

	@Override
	public void noticeEvent(TransactionComponentData event) {

		// This logs at info level on every event, and logs null when no EC2 ID was read.
		logger.info("CloudEventListener Fetching Instance ID " + EC2IDFetcher.getInstance().getEc2InstanceId());

		if (logger.isDebugEnabled()) {
			logger.debug("CloudAttributeDecorator service noticeEvent starts");
		}

		String resource = event.getResource();
		// Events without a resource get no cloud attributes at all, not even the EC2 ID.
		if (resource == null) {
			if (logger.isTraceEnabled()) {
				logger.trace("CloudAttributeDecorator resource doesn't exist");
			}
			return;
		}

		// if it starts with Backend or Frontend, either this is a WebServices Server or this is a transaction services one
    	// for both, we want to include cloud attributes related to App Service.
		if (resource.startsWith("Frontend") || resource.startsWith("Backend") ||
        	event.isServlet() ||
        	resource.startsWith("WebServices|Server|")) {

        	// Environment variables are read on every event. An unset or empty variable adds no
        	// attribute.
        	String azureAppServiceName =  System.getenv("WEBSITE_SITE_NAME");
			if (azureAppServiceName != null && !azureAppServiceName.isEmpty()) {
				event.setParameterValue(KGLOBAL_WEBSITE_SITE_NAME, azureAppServiceName);
			}
			String azureAppResourceGroup =  System.getenv("WEBSITE_RESOURCE_GROUP");
			if (azureAppResourceGroup != null && !azureAppResourceGroup.isEmpty()) {
				event.setParameterValue(KGLOBAL_WEBSITE_RESOURCE_GROUP, azureAppResourceGroup);
			}

		}


		// Add AWS Instance Id
		EC2IDFetcher ec2IDFetcher = EC2IDFetcher.getInstance();
		// The EC2 ID goes on every event that has a resource, whatever its type. The flag is true
		// only if a non-empty ID was read at startup.
		if (ec2IDFetcher.isAWSEC2Machine()) {
			if (ec2IDFetcher.getEc2InstanceId() != null) {
				event.setParameterValue(KGLOBAL_AWS_EC2_INSTANCE_ID,  ec2IDFetcher.getEc2InstanceId());
			}
		}

	}
}
