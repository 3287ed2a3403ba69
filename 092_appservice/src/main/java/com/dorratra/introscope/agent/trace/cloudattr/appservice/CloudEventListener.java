/*
 * On each transaction event that has a resource, copies the Azure App Service site name and
 * resource group from environment variables into global-attribute parameters, but only for
 * frontend, backend, servlet or web-service server events. It then adds the EC2 instance id to
 * every event with a resource, whatever its type. The EC2 step reads only what the shared
 * EC2IDFetcher singleton has cached, so it adds nothing until initializeInstanceID has succeeded
 * on that instance.
 */
package com.dorratra.introscope.agent.trace.cloudattr.appservice;

import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.trace.cloudattr.appservice.aws.EC2IDFetcher;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/*****************************************************************************************
 * Adds Azure App Service and AWS EC2 global attributes to transaction events.
 */
public class CloudEventListener  implements IEventListener {
    private IModuleFeedbackChannel logger = LogModuleHolder.getLoggerInstance();
    private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";
    private static final String AZURE_WEBSITE_SITE_NAME = "azure_websitename";
    private static final String AZURE_WEBSITE_RESOURCE_GROUP = "azure_resourcegroup";

    /**
     * Parameter keys join the prefix and the attribute name, giving for example
     * "TTPlugin.globalAttribute.azure_websitename".
     */
    private static final String KGLOBAL_WEBSITE_SITE_NAME = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_SITE_NAME;
    private static final String KGLOBAL_WEBSITE_RESOURCE_GROUP = KGLOBAL_ATTRIBUTE_PREFIX + AZURE_WEBSITE_RESOURCE_GROUP;

    private static final String AWS_EC2_INSTANCE_ID = "aws_ec2_instanceid";

    private static final String KGLOBAL_AWS_EC2_INSTANCE_ID = KGLOBAL_ATTRIBUTE_PREFIX + AWS_EC2_INSTANCE_ID;

    @Override
    public void noticeEvent(TransactionComponentData event) {
        if(logger.isDebugEnabled()) {
            logger.debug("CloudAttributeDecorator service noticeEvent starts");
        }
        String resource = event.getResource();
        // Returning here skips both the Azure and the EC2 steps, so an event without a resource
        // gets no attributes at all.
        if (resource == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("CloudAttributeDecorator resource doesn't exist");
            }
            return;
        }
        // Only this block depends on the event kind; the EC2 step below runs for every event that
        // got past the null check.
        if (resource.startsWith("Frontend") || resource.startsWith("Backend") || event.isServlet() || resource.startsWith("WebServices|Server|")) {
            String azureAppServiceName = System.getenv("WEBSITE_SITE_NAME");
            // An unset or empty variable writes no parameter, so events never carry a blank Azure
            // attribute.
            if (null != azureAppServiceName && !azureAppServiceName.isEmpty()) {
                event.setParameterValue(KGLOBAL_WEBSITE_SITE_NAME, azureAppServiceName);
            }


            String azureAppResourceGroup = System.getenv("WEBSITE_RESOURCE_GROUP");
            if (null != azureAppResourceGroup && !azureAppResourceGroup.isEmpty()) {
                event.setParameterValue(KGLOBAL_WEBSITE_RESOURCE_GROUP, azureAppResourceGroup);
            }

        }

        EC2IDFetcher ec2IDFetcher = EC2IDFetcher.getInstance();

        // The fetcher sets its flag and its id together, so both checks pass only after a
        // non-empty id was read.
        if (ec2IDFetcher.isAWSEC2Machine() && null != ec2IDFetcher.getEc2InstanceId()) {
            logger.debug("CloudEventListener Fetching Instance ID " + ec2IDFetcher.getEc2InstanceId());
            event.setParameterValue(KGLOBAL_AWS_EC2_INSTANCE_ID, ec2IDFetcher.getEc2InstanceId());
        }

    }
}
