/*
 * Collects the shared names that backend tracers use: keys for invocation data and trace
 * parameters, configuration property names, fallback values for HTTP targets, metric name
 * fragments, and class names that are matched as strings. A class can implement the interface to
 * use the constants unqualified, as LdapTracer does with LDAP, or can name them through the
 * interface, as LdapErrorTracer does. LDAP, the last constant, is the invocation data key under
 * which a Boolean true marks a call for both LDAP tracers.
 */
package com.dorratra.introscope.agent.trace.backendprotocols;

import com.dorratra.util.feedback.Module;

import java.net.URI;

public interface BackendProtocolsConstants {
	
	/**
	 * Generic module reference for logging messages for all JMS specific to backend
	 */
	public final static Module kJMSGenericSupportModule = new Module("GenericJMSSupport");
	
	/**
	 * The name for the parameter that stores the correlation data.
	 */
	public final static String CORRELATION_ATTR_NAME = "CorID";
	
	/**
	 * Holds the same text as CORRELATION_ATTR_NAME, so both name one parameter; changing one
	 * without the other splits them.
	 */
	public final static String SSOEXT_CORRELATION_ATTR_NAME = "CorID";
	
	/**
	 * Unlike the two full class names below it, this value starts without the leading package
	 * segment.
	 */
	public final static String APACHE_HTTP_HOST_CLASS_ENDS = "apache.http.HttpHost";
	public final static String APACHE_HTTP_BASIC_REQUEST_CLASS = "org.apache.http.message.BasicHttpRequest";
	public final static String APACHE_HTTP_REQUEST_LINE_INTERFACE = "org.apache.http.message.BasicRequestLine";
	
	// Name of property on JMS message object that we use to store & retrieve the sender-side correlation-id property
	public final static String JMS_CORRELATION_PROPERTY_NAME = "CA_APM_CorID";
	
	public final static String JMS_SECONDARY_CORRELATION_PARAMETER_NAME = "CorJMSCrossProcessData";
	public final static String CORRELATION_COUNT_INCREMENTED_SUFFIX = ".Correlation.Count.Incremented";
	
	// HTTP / URI
	public final static String DEFAULT_HTTP_PORT = "80";
	/**
	 * The string and int forms of each default port are separate literals, so they must be kept in
	 * step by hand.
	 */
	public final static String DEFAULT_HTTPS_PORT = "443";
	public final static int DEFAULT_HTTP_PORT_INT = 80;
	public final static int DEFAULT_HTTPS_PORT_INT = 443;
	public final static String HTTP_PROTOCOL = "http";
	public final static String HTTPS_PROTOCOL = "https";
	/**
	 * URI.create throws IllegalArgumentException on bad syntax, and here that would happen while
	 * the interface is initialised, so these fallback literals must stay valid URIs.
	 */
	public final static URI UNKNOWN_URI = URI.create("http://unknown.com/unknown");
	public final static String UNKNOWN = "Unknown";
	public final static String INVALID = "Invalid";
	/**
	 * HTTP status codes are three-digit positive numbers, so -1 cannot clash with a real one.
	 */
	public final static int UNKNOWN_STATUS_CODE = -1;
	public final static String INVALID_PATH = "/{invalid}";
	public final static URI INVALID_URI = URI.create("invalid://invalid/invalid");
	public final static String PATH_KEY_PREFIX_INVALID = "HttpURI.Path.Key.Invalid";
	/**
	 * Only the vertical bar is listed as illegal in metric text; the URI list below holds the
	 * percent sign and the space.
	 */
	public final static char[] ILLEGAL_METRIC_CHARS = new char[] { '|' };
	public final static char[] ILLEGAL_URI_CHARS = new char[] { '%',' '};
	
	//JMS
	public final static String jmsTransactionTraceEnabledProperty = "jms.receive.txntracing.enabled";
	public final static String JMS_DYN_DEST_PATTERN_KEY = "jms.temporaryDestination.names";
	
	//General
	public final static String URL_KEY_PREFIX = "HttpURI.Url.Key";
	public static final String TYPE_KEY_PREFIX = "HttpURI.Type.Key";
	public final static String PROTOCOL_KEY_PREFIX = "HttpURI.Protocol.Key";
	public final static String HOST_KEY_PREFIX = "HttpURI.Host.Key";
	public final static String PORT_KEY_PREFIX = "HttpURI.Port.Key";
	public final static String PATH_KEY_PREFIX = "HttpURI.Path.Key";
	public static final String QUERY_KEY_PREFIX = "HttpURI.Query.Key";
	public static final String MethodAndPath_KEY_PREFIX = "HttpURI.MethodPath.Key";
	public final static String URI_KEY_PREFIX = "HttpURI.Key";
	
	public final static String kURLGroupPrefix = "introscope.agent.backendpathgroup";
	/**
	 * These are constant expressions, so each becomes one string at compile time.
	 * kURLGroupKeyPrefix ends with a dot and the two suffixes begin with one, so
	 * kURLGroupKeyPrefix + name + kURLGroupFormatSuffix gives a dotted key ending in
	 * ".group.name.format".
	 */
	public final static String kURLGroupKeysKey = kURLGroupPrefix + ".keys";
	public final static String kURLGroupKeyPrefix = kURLGroupPrefix + ".group.";
	public final static String kURLGroupPathPrefixSuffix = ".pathprefix";
	public final static String kURLGroupFormatSuffix = ".format";
	
	// HC2 HTTP 
	public static final String URL_KEY_PREFIX_FOR_TT = "HttpURI.Url.TT.Key";
    public static final String Method_KEY_PREFIX = "HttpURI.Method.Key";
    public static final String APACHE_HTTP_PARAM_HOST = "http.default-host";
	
    public static final String JMS_QUEUE_TT_PARAM_KEY = "ATTR_Queue Name";
	public static final String JMS_TOPIC_TT_PARAM_KEY = "ATTR_Topic Name";
	public static final String JMS_UNKNOWN_QUEUE = "Unknown Queue";
	public static final String JMS_UNKNOWN_TOPIC = "Unknown Topic";
	public static final String JMS_QUEUE_KEY = "Jms.Queue.Key";
	public static final String JMS_TOPIC_KEY = "Jms.Topic.Key";
	public static final String JMS_DEST_KEY= "Jms.Destination.Key";
	
	public static final String JMS_IS_QUEUE_KEY= "Jms.is.Queue.Key";
	public static final String JMS_IS_TOPIC_KEY= "Jms.is.Topic.Key";
	public static final String JMS_PERINTERVAL_IS_STACK_EMPTY_KEY= "jms.perinterval.is.stack.empty.key";
	
	// Whether the JMS receiver tracer should run its start / finish
	public final static String JMS_RECEIVER_TRACER_SHOULD_RUN_START = "jms.receiver.tracer.should.run";
	public final static String JMS_RECEIVER_TRACER_SHOULD_RUN_FINISH = "jms.receiver.tracer.should.finish";
	
	// These two are for JMS Receive Tracing
	public static final String START_TRACE_QUALIFIED_BACKEND_RECEIVE = "backend.jms.JMSReceiveBackendTracer";
	public static final String START_TRACE_QUALIFIED_FRONTEND_RECEIVE = "frontend.jms.JMSReceiveFrontendTracer";
	
	public static final String JMS_QUEUES = "Queues";
	public static final String JMS_TOPICS = "Topics";
	/**
	 * JMS_UNKNOWN holds the same text as UNKNOWN above.
	 */
	public static final String JMS_UNKNOWN = "Unknown";
    
    //JMS Receive Tracer 
    public static final String JMS_DESTINATION_TYPE = "jms.destination.type";
	
	public static final String IS_JMS_DEST_PASSED_AS_FIRST_ARG = "jms.dest.passed.as.first.arg";
	
	public static final String JMS_CACHE_KEY = "jms.transactioncache.key";
	public static final String JMS_RECEIVE_INVOCATION_OBJ_KEY = "jms.receive.invocationobj.key";
	
	public static final String JMS_SYNTHETICTRACER_RUN = "jms.synthetic.tracer.run.key";
	
	public final static String TRACER_SHOULD_RUN = "should run";
	public final static String JMS_MESSAGE_PROCESSING_TIME_NAME = ":Estimated Message Processing Time (ms)";
    public final static String JMS_MESSAGE_PERINTERVAL_NAME = ":Messages Received Per Interval";
    public static final String PARENT_MARKER = "ParentMarker";
	public final static String AGGREGATE_MP_REPOSITORY = "AggregateMessageProcessingRepository";
	public final static String MESSAGE_PROCESSING_REPOSITORY="MessageProcessingRepository";
	
	public final static String TEMPORARY_QUEUE_DEST = "Temporary Queues";
	public final static String TEMPORARY_TOPIC_DEST = "Temporary Topics";
	
	public static final String JMS_PERFORM_TEMP_DEST_INSTANCEOF_CHECK = "jms.temporaryDestination.check";
	
	public static final String JMS_QUEUE_MANAGER = "QueueManager";
	public static final String JMS_QUEUE_HOST_NAME = "Hostname";
	/**
	 * LDAP_SERVER_HOST_NAME and JMS_QUEUE_HOST_NAME are both "Hostname", so either key yields the
	 * same parameter name.
	 */
	public static final String LDAP_SERVER_HOST_NAME= "Hostname";
	
	/**
	 * These are lowercase prefixes ending in an underscore, distinct from the "Queues" and
	 * "Topics" group names above.
	 */
	public static final String JMS_QUEUE_NAME_STRING = "queue_";
	public static final String JMS_TOPIC_NAME_STRING = "topic_";
	
	public static final String JMS_DESTINATION_NAME_SEPERATOR = "/";
	
	public static final String JMS_QUEUE_MANAGER_PARAM_KEY = "ATTR_QueueManager Name";
	public static final String JMS_QUEUE_MANAGER_HOSTNAME_PARAM_KEY = "ATTR_QueueManager Hostname";
	
	/**
	 * Because these class and package names are held as strings, this interface compiles and loads
	 * without that client library on the classpath.
	 */
	public static final String JMS_ONMESSAGE_LISTENER_CLASS = "com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener";
	public static final String JMS_RECEIVE_MESSAGE_IMPL_CLASS =  "com.ibm.msg.client.jms.internal.JmsMessageImpl";
	public static final String IBM_MQ_JMS_PACKAGE = "com.ibm.mq.jms";
	public static final String IBM_MQ_JMS_INTERNAL_PACKAGE = "com.ibm.msg.client.jms.internal";
	
	public static final String JMS_WRITE_ENABLED = "mdWriteEnabled";
	
	//LDAP
	public final static String LDAP = "LDAP";
}
