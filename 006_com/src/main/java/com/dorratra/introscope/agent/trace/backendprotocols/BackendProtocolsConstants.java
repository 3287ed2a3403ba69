/*
 * Collects the constants shared by backend protocol tracing: the request header name for
 * correlation ids, default HTTP and HTTPS ports and protocols, placeholder values and URIs for
 * unknown or invalid addresses, keys with HttpURI and Jms prefixes, property names for URL path
 * groups and JMS tracing, and Apache HTTP and IBM MQ class and package names that are matched as
 * text. Classes implement or reference the interface to read these values. The interface declares
 * no methods.
 */
package com.dorratra.introscope.agent.trace.backendprotocols;

import com.dorratra.util.feedback.Module;

import java.net.URI;

/*
 * Common constants used for miscellaneous backend protocol tracing 
 */
public interface BackendProtocolsConstants
{
   /**
    * As an interface field this is implicitly public, static and final. The Module is built once,
    * when the interface is first initialized, and every user shares that same instance.
    */
   static final public Module kJMSGenericSupportModule = new Module("GenericJMSSupport");
   
   /**
    * Like every field here, this is public static final even without those modifiers. String and
    * int constants such as this one are inlined into the classes that use them, so changing a
    * value means rebuilding those classes. The Apache and Spring client tracers send this value as
    * the header name.
    */
   static final String CORRELATION_ATTR_NAME = "CorID";

   /**
    * Holds the same text as CORRELATION_ATTR_NAME, but it is a separate field, so a change to one
    * does not carry over to the other.
    */
   static final String SSOEXT_CORRELATION_ATTR_NAME = "CorID";

   /**
    * Matched with endsWith against a runtime class name, so org.apache.http.HttpHost matches, and
    * so does any class whose full name ends the same way, such as x.org.apache.http.HttpHost.
    */
   static final String APACHE_HTTP_HOST_CLASS_ENDS     = "apache.http.HttpHost";
   static final String APACHE_HTTP_BASIC_REQUEST_CLASS = "org.apache.http.message.BasicHttpRequest";
   static final String APACHE_HTTP_REQUEST_LINE_INTERFACE = "org.apache.http.message.BasicRequestLine";

   static final public String JMS_CORRELATION_PROPERTY_NAME     = "CA_APM_CorID"; 
   
   static final public String JMS_SECONDARY_CORRELATION_PARAMETER_NAME = "CorJMSCrossProcessData"; 

   static final String CORRELATION_COUNT_INCREMENTED_SUFFIX = ".Correlation.Count.Incremented";
   /**
    * Each port appears in both text and int form. Nothing ties the members of a pair together, so
    * the two must be kept equal by hand.
    */
   static final String DEFAULT_HTTP_PORT = "80";
   static final String DEFAULT_HTTPS_PORT = "443";
   static final int DEFAULT_HTTP_PORT_INT = 80;
   static final int DEFAULT_HTTPS_PORT_INT = 443;
   static final String HTTP_PROTOCOL = "http";
   static final String HTTPS_PROTOCOL = "https";
   static final String UNKNOWN = "Unknown";
   static final String INVALID = "Invalid";
   /**
    * -1 lies outside the three-digit range of HTTP status codes, so it cannot clash with a real
    * response status.
    */
   static final int UNKNOWN_STATUS_CODE = -1;
   static final String INVALID_PATH = "/{invalid}";

   public final static URI UNKNOWN_URI = URI.create(HTTP_PROTOCOL + "://unknown.com/unknown");

   /**
    * Its scheme, invalid, sets it apart from UNKNOWN_URI, which uses http.
    */
   public final static URI INVALID_URI = URI.create("invalid://invalid/invalid");

   public static final String PATH_KEY_PREFIX_INVALID = "HttpURI.Path.Key.Invalid";

   public static final char[] ILLEGAL_METRIC_CHARS      = new char[] { '|' };

   /**
    * ILLEGAL_URI_CHARS represents characters encountered in urls that fail to
    * create a URI object
    */
   public static final char[] ILLEGAL_URI_CHARS      = new char[] { '%',' ' };

   public static final String jmsTransactionTraceEnabledProperty = "jms.receive.txntracing.enabled";
   public static final String JMS_DYN_DEST_PATTERN_KEY   = "jms.temporaryDestination.names";

   static final String URL_KEY_PREFIX      = "HttpURI.Url.Key";
   static final String TYPE_KEY_PREFIX      = "HttpURI.Type.Key";
   static final String PROTOCOL_KEY_PREFIX = "HttpURI.Protocol.Key";
   static final String HOST_KEY_PREFIX     = "HttpURI.Host.Key";
   static final String PORT_KEY_PREFIX     = "HttpURI.Port.Key";
   static final String PATH_KEY_PREFIX     = "HttpURI.Path.Key";
   static final String QUERY_KEY_PREFIX    = "HttpURI.Query.Key";
   static final String MethodAndPath_KEY_PREFIX    = "HttpURI.MethodPath.Key";
   static final String URI_KEY_PREFIX  = "HttpURI.Key";

   public static final String kURLGroupPrefix = "introscope.agent.backendpathgroup";
   /**
    * Built from kURLGroupPrefix, so the keys-list property is
    * introscope.agent.backendpathgroup.keys, as in the trailing example.
    */
   public static final String kURLGroupKeysKey = kURLGroupPrefix + ".keys";    // e.g.  introscope.agent.backendpathgroup.keys = key1,key2,key3
   /**
    * Ends with a dot, so a group key is appended directly: key1 gives
    * introscope.agent.backendpathgroup.group.key1.
    */
   public static final String kURLGroupKeyPrefix = kURLGroupPrefix+".group.";  // e.g. introscope.agent.backendpathgroup.group.key1 = / 
   public static final String kURLGroupPathPrefixSuffix = ".pathprefix";
   public static final String kURLGroupFormatSuffix = ".format";

   public static final String URL_KEY_PREFIX_FOR_TT= "HttpURI.Url.TT.Key";

   static final String Method_KEY_PREFIX     = "HttpURI.Method.Key";

   public static final String APACHE_HTTP_PARAM_HOST = "http.default-host";

   static final String JMS_QUEUE_TT_PARAM_KEY = "ATTR_Queue Name";
   static final String JMS_TOPIC_TT_PARAM_KEY = "ATTR_Topic Name";
   static final String JMS_UNKNOWN_QUEUE = "Unknown Queue";
   static final String JMS_UNKNOWN_TOPIC = "Unknown Topic";

   static final String JMS_QUEUE_KEY = "Jms.Queue.Key";
   static final String JMS_TOPIC_KEY = "Jms.Topic.Key";
   static final String JMS_DEST_KEY = "Jms.Destination.Key";
   static final String JMS_IS_QUEUE_KEY  = "Jms.is.Queue.Key";
   static final String JMS_IS_TOPIC_KEY  = "Jms.is.Topic.Key";
   static final String JMS_PERINTERVAL_IS_STACK_EMPTY_KEY  = "jms.perinterval.is.stack.empty.key";
   static final String JMS_RECEIVER_TRACER_SHOULD_RUN_START = "jms.receiver.tracer.should.run";
   static final String JMS_RECEIVER_TRACER_SHOULD_RUN_FINISH = "jms.receiver.tracer.should.finish";
   static final String START_TRACE_QUALIFIED_BACKEND_RECEIVE = "backend.jms.JMSReceiveBackendTracer";
   static final String START_TRACE_QUALIFIED_FRONTEND_RECEIVE = "frontend.jms.JMSReceiveFrontendTracer";
   static final String JMS_QUEUES = "Queues";
   static final String JMS_TOPICS = "Topics";
   static final String JMS_UNKNOWN = "Unknown";
   static final String JMS_DESTINATION_TYPE = "jms.destination.type";
   static final String IS_JMS_DEST_PASSED_AS_FIRST_ARG = "jms.dest.passed.as.first.arg";
   static final String JMS_CACHE_KEY = "jms.transactioncache.key";
   static final String JMS_RECEIVE_INVOCATION_OBJ_KEY = "jms.receive.invocationobj.key";
   static final String JMS_SYNTHETICTRACER_RUN = "jms.synthetic.tracer.run.key";
   static final String TRACER_SHOULD_RUN = "should run";
   static final String JMS_MESSAGE_PROCESSING_TIME_NAME = ":Estimated Message Processing Time (ms)";
   static final String JMS_MESSAGE_PERINTERVAL_NAME = ":Messages Received Per Interval";
   static final String PARENT_MARKER = "ParentMarker";
   static final String AGGREGATE_MP_REPOSITORY = "AggregateMessageProcessingRepository";
   static final String MESSAGE_PROCESSING_REPOSITORY = "MessageProcessingRepository";
   static final String TEMPORARY_QUEUE_DEST = "Temporary Queues";
   static final String TEMPORARY_TOPIC_DEST = "Temporary Topics";
   static final String JMS_PERFORM_TEMP_DEST_INSTANCEOF_CHECK = "jms.temporaryDestination.check";
   static final String JMS_QUEUE_MANAGER = "QueueManager";
   static final String JMS_QUEUE_HOST_NAME = "Hostname";
   static final String JMS_QUEUE_NAME_STRING = "queue_";
   static final String JMS_TOPIC_NAME_STRING = "topic_";
   static final String JMS_DESTINATION_NAME_SEPERATOR = "/";
   static final String JMS_QUEUE_MANAGER_PARAM_KEY = "ATTR_QueueManager Name";
   static final String JMS_QUEUE_MANAGER_HOSTNAME_PARAM_KEY = "ATTR_QueueManager Hostname";
   static final String JMS_ONMESSAGE_LISTENER_CLASS = "com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener";
   static final String JMS_RECEIVE_MESSAGE_IMPL_CLASS = "com.ibm.msg.client.jms.internal.JmsMessageImpl";
   static final String IBM_MQ_JMS_PACKAGE = "com.ibm.mq.jms";
   static final String IBM_MQ_JMS_INTERNAL_PACKAGE = "com.ibm.msg.client.jms.internal";
   static final String JMS_WRITE_ENABLED = "mdWriteEnabled";
}
