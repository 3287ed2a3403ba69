package com.dorratra.introscope.agent.trace.backendprotocols;

import com.dorratra.util.feedback.Module;

import java.net.URI;

/**
 * This interface provides constants and can be implemented if they
 * are needed.
 */
public interface BackendProtocolsConstants {

    /** The module for generic JMS supportability */
    public static final Module kJMSGenericSupportModule = new Module("GenericJMSSupport");

    /** Name of the correlation ID attribute */
    public static final String CORRELATION_ATTR_NAME = "CorID";
    /** Used to reference the HttpHost class */
    public static final String APACHE_HTTP_HOST_CLASS = "org.apache.http.HttpHost";
    
    /** The JMS property that holds the correlation ID */
    public static final String JMS_CORRELATION_PROPERTY_NAME = "CA_APM_CorID";
    /** The JMS parameter that holds additional cross process data */
    public static final String JMS_SECONDARY_CORRELATION_PARAMETER_NAME = "CorJMSCrossProcessData";
    /** Since correlation count keys are tracer-specific, there's a common suffix often used. */
    public static final String CORRELATION_COUNT_INCREMENTED_SUFFIX = ".Correlation.Count.Incremented";
    

    /* ------------------------------------------------------------
     *          HTTP CONSTANTS
     * ------------------------------------------------------------ */

    /** Default HTTP port, for when not explicitly provided */
    public static final String DEFAULT_HTTP_PORT    = "80";
    /** Default HTTPS port, for when not explicitly provided */
    public static final String DEFAULT_HTTPS_PORT   = "443";
    /** The integer representation of the default HTTP port, for when not explicitly provided */
    public static final int DEFAULT_HTTP_PORT_INT   = 80;
    /** The integer representation of the default HTTPS port, for when not explicitly provided */
    public static final int DEFAULT_HTTPS_PORT_INT  = 443;

    /** HTTP protocol name */
    public static final String HTTP_PROTOCOL  = "http";
    /** HTTP protocol with HTTPS */
    public static final String HTTPS_PROTOCOL = "https";

    /** Standard unknown url.  Occasionally shows as a default parameter, or when a starting URL isn't known */
    public static final URI UNKNOWN_URI       = URI.create("http://unknown.com/unknown");
    /** The word Unknown, for instance as a default parameter when an unknown path is encountered */
    public static final String UNKNOWN        = "Unknown";
    /** An unknown status code value, for when nothing else is known */
    public static final int UNKNOWN_STATUS_CODE = -1;
    /** A very unlikely but still possible invalid path, used to escape an invalid path */
    public final static String INVALID_PATH     = "/{invalid}";
    /** Illegal characters for all metric names */
    public static final char[] ILLEGAL_METRIC_CHARS = { '|' };
    /** Characters with special meanings and not valid in URLs. */
    public static final char[] ILLEGAL_URI_CHARS = {'%', ' ' };

    /** The config property used to turn on transaction tracing for incoming message processing */
    final String jmsTransactionTraceEnabledProperty = "jms.receive.txntracing.enabled";

    /** The property naming temporary JMS destinations */
    final static String JMS_DYN_DEST_PATTERN_KEY = "jms.temporaryDestination.names";

    /**
     * Fields of an interface are implicitly public, static and final, so the constants written
     * without modifiers are public too. These prefixes name the separate parts of an HTTP URI, and
     * each value is distinct.
     */
    final static String URL_KEY_PREFIX = "HttpURI.Url.Key";
    final static String TYPE_KEY_PREFIX = "HttpURI.Type.Key";
    final static String PROTOCOL_KEY_PREFIX = "HttpURI.Protocol.Key";
    final static String HOST_KEY_PREFIX = "HttpURI.Host.Key";
    final static String PORT_KEY_PREFIX = "HttpURI.Port.Key";
    final static String PATH_KEY_PREFIX = "HttpURI.Path.Key";
    final static String QUERY_KEY_PREFIX = "HttpURI.Query.Key";
    final static String MethodAndPath_KEY_PREFIX = "HttpURI.MethodPath.Key";
    final static String URI_KEY_PREFIX = "HttpURI.Key";

    // constants for the backend path group properties
    final static String kURLGroupPrefix = "introscope.agent.backendpathgroup";
    /**
     * The concatenation is a compile-time constant and evaluates to
     * "introscope.agent.backendpathgroup.keys". Classes that use it inline the value, so a change
     * needs them recompiled.
     */
    final static String kURLGroupKeysKey = kURLGroupPrefix + ".keys";
    /**
     * This prefix ends with a dot. Appending a group key "a" and ".pathprefix" gives
     * "introscope.agent.backendpathgroup.group.a.pathprefix".
     */
    final static String kURLGroupKeyPrefix = kURLGroupPrefix + ".group.";
    final static String kURLGroupPathPrefixSuffix = ".pathprefix";
    final static String kURLGroupFormatSuffix = ".format";
    
    // URL related keys
    final static String URL_KEY_PREFIX_FOR_TT = "HttpURI.Url.TT.Key";
    final static String Method_KEY_PREFIX = "HttpURI.Method.Key";

    /**
     * This is the parameter name under which Apache HTTP components keep a default host.
     */
    final static String APACHE_HTTP_PARAM_HOST = "http.default-host";

    // constants used in JMS tracers

    final static String JMS_QUEUE_TT_PARAM_KEY     = "Queue Name";        // parameter passed on transaction trace nodes
    final static String JMS_TOPIC_TT_PARAM_KEY     = "Topic Name";        // parameter passed on transaction trace nodes
    final static String JMS_UNKNOWN_QUEUE          = "Unknown Queue";
    final static String JMS_UNKNOWN_TOPIC          = "Unknown Topic";
    /**
     * The JMS keys below are dotted strings and must stay distinct from each other and from the
     * HTTP keys above.
     */
    final static String JMS_QUEUE_KEY              = "Jms.Queue.Key";
    final static String JMS_TOPIC_KEY              = "Jms.Topic.Key";
    final static String JMS_DEST_KEY               = "Jms.Destination.Key";
    final static String JMS_IS_QUEUE_KEY           = "Jms.is.Queue.Key";
    final static String JMS_IS_TOPIC_KEY           = "Jms.is.Topic.Key";
    final static String JMS_PERINTERVAL_IS_STACK_EMPTY_KEY = "jms.perinterval.is.stack.empty.key";
    public static final String JMS_RECEIVER_TRACER_SHOULD_RUN_START   = "jms.receiver.tracer.should.run"; // flag telling the receiver tracer to run
    /**
     * This is the finish counterpart of the start flag. The synchronous receiver timer tracer
     * checks the start flag in both its start and finish.
     */
    public static final String JMS_RECEIVER_TRACER_SHOULD_RUN_FINISH     = "jms.receiver.tracer.should.finish";
    /**
     * These are tracer names qualified by their package path under the trace packages.
     */
    public static final String START_TRACE_QUALIFIED_BACKEND_RECEIVE      = "backend.jms.JMSReceiveBackendTracer";
    public static final String START_TRACE_QUALIFIED_FRONTEND_RECEIVE      = "frontend.jms.JMSReceiveFrontendTracer";

    final static String JMS_QUEUES                 = "Queues";
    final static String JMS_TOPICS                 = "Topics";
    /**
     * This has the same value as UNKNOWN but is a separate constant, so changing one does not
     * change the other.
     */
    final static String JMS_UNKNOWN                = "Unknown";
    final static String JMS_DESTINATION_TYPE       = "jms.destination.type";
    final static String IS_JMS_DEST_PASSED_AS_FIRST_ARG = "jms.dest.passed.as.first.arg";

    final static String JMS_CACHE_KEY                = "jms.transactioncache.key";
    public static final String JMS_RECEIVE_INVOCATION_OBJ_KEY = "jms.receive.invocationobj.key";
    final static String JMS_SYNTHETICTRACER_RUN      = "jms.synthetic.tracer.run.key";
    /**
     * Unlike the dotted keys here, this value contains a space.
     */
    final static String TRACER_SHOULD_RUN            = "should run";

    /**
     * The leading colon is part of each value, so these are appended directly after a resource
     * name.
     */
    final static String JMS_MESSAGE_PROCESSING_TIME_NAME = ":Estimated Message Processing Time (ms)";
    final static String JMS_MESSAGE_PERINTERVAL_NAME     = ":Messages Received Per Interval";
    public static final String PARENT_MARKER = "ParentMarker";

    // repository names for message processing metrics
    final static String AGGREGATE_MP_REPOSITORY = "AggregateMessageProcessingRepository";
    final static String MESSAGE_PROCESSING_REPOSITORY = "MessageProcessingRepository";

    /**
     * These are the names used for temporary destinations, one for queues and one for topics.
     */
    final static String TEMPORARY_QUEUE_DEST  = "Temporary Queues";
    final static String TEMPORARY_TOPIC_DEST  = "Temporary Topics";
    /**
     * This property controls whether destinations are checked with instanceof to tell whether they
     * are temporary.
     */
    final static String JMS_PERFORM_TEMP_DEST_INSTANCEOF_CHECK = "jms.temporaryDestination.check";
}
