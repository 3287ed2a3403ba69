/*
 * Turns messages from one remote probe into local agent tracers and metrics, and holds that
 * probe's command connection and its data connections. A function-start message builds a
 * RemoteTracerWrapper, resolves its tracer encoding through the manager's method cache and the
 * intelligent-instrumentation service, starts a tracer and parks the wrapper in a map keyed by
 * thread id and sequence. The matching return message finds the wrapper by its call sequence,
 * finishes the tracer and drops the entry. Metric messages go to data accumulators chosen by
 * metric type. Metric names, encodings and invocation data all carry a "!BRIDGE!" route, and that
 * route is set only when the command connection is added.
 */
package com.dorratra.introscope.agent.collector;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArraySet;
import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.AArfConnection;
import com.dorratra.introscope.agent.arf.ArfAppException;
import com.dorratra.introscope.agent.arf.ArfCommandConnection;
import com.dorratra.introscope.agent.arf.ArfDataConnection;
import com.dorratra.introscope.agent.arf.ArfException;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageFactory;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;
import com.dorratra.introscope.agent.arf.IArfMessageListener;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.collector.http.WrapperHttpServletRequest;
import com.dorratra.introscope.agent.collector.http.WrapperHttpServletResponse;
import com.dorratra.introscope.agent.collector.http.WrapperHttpSession;
import com.dorratra.introscope.agent.collector.http.WrapperHttpURLConnection;
import com.dorratra.introscope.agent.collector.http.WrapperServlet;
import com.dorratra.introscope.agent.collector.http.WrapperServletConfig;
import com.dorratra.introscope.agent.collector.http.WrapperServletContext;
import com.dorratra.introscope.agent.collector.sql.WrapperDatabaseMetadata;
import com.dorratra.introscope.agent.collector.sql.WrapperSqlConnection;
import com.dorratra.introscope.agent.collector.sql.WrapperSqlStatement;
import com.dorratra.introscope.agent.connection.NamedAgentBridgeInfo;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.remote.RemoteModeledMethod;
import com.dorratra.introscope.agent.service.ProbeAttributeDecorationService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transformer.dynamic.ITracerProviderService;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract base listener for one probe instance. Subclasses supply the method lookup for function
 * names, the rebuilding of reported exceptions and the default application name. This class owns
 * the connection lifecycle, keep-alive pings, the map of open calls and metric routing.
 */
public abstract class ProbeCollector implements IArfMessageListener
{
	protected final IAgent fAgent;
	protected final IModuleFeedbackChannel fFeedback;
	protected static final Module kModule = new Module("ProbeCollector");

	protected final ITracerProviderService fTracerProvider;
	protected final ComponentTracer fComponentTracer;
	protected final ProbeManager fManager;
	protected final DataAccumulatorFactory kDataAccuFactory;

    /**
     * Holds open calls that wait for their return message, keyed "tid;seq", for example
     * "12@web1:4711;8". It is a ConcurrentHashMap, which lets resetSequenceMapForConnection and
     * removeOrphanSequences remove entries while they iterate its entry set.
     */
    private final Map<String,RemoteTracerWrapper> fSequenceIdMap;
    
    private String fInstId = null;
    private String fProbe  = null;
    private String fProgram = null;
    private String fPid    = null;
    private String fTid    = null;
    private String fHost   = null;
    private String fApp    = null;
    /**
     * Container and pod details are set from outside through the setters. They are copied into an
     * invocation's parameter callback when the container id or the pod name is non-empty.
     */
    private String fContainerId = null;
    protected String fContainerName = null;
    protected String fPodName = null;
    protected String fPodNamespace = null;
    protected String fPodIpAddress = null;

    // fRoute is generated from program name and host
    protected String fRoute;
    
    // keep alive ping interval and the number of missed pings
    private final static long kPingInterval = 5000;
    /**
     * Together with kPingInterval this gives the ping timeout passed to the command connection:
     * 5000 ms times 12 is 60000 ms without an answer.
     */
    private final static long kMaxMissedPingIntervals = 12;
    private long fLastPingSent = 0;

    // command connection from the probes to the collector
    private ArfCommandConnection fCommandConn;

    // flag indicating close state
    private boolean fIsClosed = false;
    
    // data connection set from the probes to the collector
    private Set fDataConnSet;
    
    // probe filtering enabled property
    private boolean fIsProbeFilteringEnabled = false;
    /**
     * Function name of the last filter command sent. Only consecutive repeats are suppressed, so
     * two names that alternate are each sent again every time.
     */
    private String fLastProbelFilteringCommandSent = null;

    // probe mapping enabled property
    private boolean fIsProbeMappingEnabled = false;
    /**
     * Function name of the last map command sent. As with filtering, only a direct repeat of the
     * same name is skipped.
     */
    private String fLastProbeMappingCommandSent = null;
    
    /**
     * Built by setProbe from kDeepTracerEncodingPatternUnformatted. fixTracerEncoding compares
     * against it, so setProbe has to run before any encoding is resolved.
     */
    private String fDeepTracerEncodingPattern = null;
    
    /**
     * Metric type whose message carries a complete aggregate (start, end, count, value, min, max),
     * which is handed to a gatherer in one piece.
     */
    static private final int kLongDurationSetDirect = 0x0422;
    static private final String kDeepTracerEncodingPatternUnformatted =
        ",DeepTracer,name=na&probe=%s";
    /**
     * Encoding returned when only the deep tracer entry survives filtering.
     * processFunctionStartMessage compares against this exact text to pick the
     * intelligent-instrumentation tracer.
     */
    static private final String kDeepTracerEncodingPlaceHolder =
        "DeepTT";

    /**
     * Parameter keys under which the invocation-data callback publishes container and pod details.
     */
    static private final String kContainerIdParamKey = "TTPlugin.globalAttribute.containerId";
    static private final String kContainerNameParamKey = "TTPlugin.globalAttribute.k8s_pod_container_name";
    static private final String kPodNameParamKey = "TTPlugin.globalAttribute.k8s_pod_name";
    static private final String kPodNamespaceParamKey = "TTPlugin.globalAttribute.k8s_project";
    static private final String kPodIpAddressParamKey = "TTPlugin.globalAttribute.k8s_pod_podIP";

    private ProbeAttributeDecorationService probeAttributeDecorationService =
    		ProbeAttributeDecorationService.instance();

    /**
     * Placeholders that formatProbeName substitutes in the manager's process-name and agent-name
     * formats.
     */
    public static final String kProgramNamePlaceHolder = "{program}";
    public static final String kProbeTypePlaceHolder = "{type}";
    public static final String kProbeAppNamePlaceHolder = "{application}";
    public static final String kCollectorNamePlaceHolder = "{collector}";
    
    /**
     * Combines the four string hashes in a fixed order, starting from 17, so the same class,
     * method, descriptor and encoding always give the same key for IAgent_loadParameterizedTracer.
     * Swapping two arguments changes the result. Every argument must be non-null, because hashCode
     * is called on each.
     */
    public static int calculateProbeHashCode(String probeClassName,
            String probeMethodName, String probeMethodDescriptor,
            String tracerEncoding) {
            int result = 17; 
            result = HashCodeUtils.accumulateHashCode(result, probeClassName.hashCode());
            result = HashCodeUtils.accumulateHashCode(result, probeMethodName.hashCode()); 
            result = HashCodeUtils.accumulateHashCode(result, probeMethodDescriptor.hashCode()); 
            result = HashCodeUtils.accumulateHashCode(result, tracerEncoding.hashCode()); 
            return result; 
    }
    
	/**
	 * Fallback application name, used when neither the attributes, fApp nor the wrapper's program
	 * name supplies one.
	 */
	protected abstract String getDefaultAppName();

	/**
	 * Fills in the wrapper's probe class, method and descriptor from a message that names its
	 * function. It is called only when the message carries no function id.
	 */
	protected abstract void processMethod(RemoteTracerWrapper wrapper, ArfMessage message);
	/**
	 * Turns the exception reported with a return message into a Throwable, which is attached to
	 * the tracer before it finishes.
	 */
	protected abstract Throwable processException(ArfAppException ex);

	/**
	 * Wall clock fed by message timestamps instead of the local clock. The start is fixed from the
	 * function-start message, and the finish is written when the return message arrives.
	 * fFinishTime is volatile, so a write from the thread handling the return is visible to other
	 * threads that read it.
	 */
	public static class RemoteWallClockDelegate implements IWallClockDelegate {
	    
	    private final long fStartTime;
	    
	    private volatile long fFinishTime;
	    
	    public RemoteWallClockDelegate(long startTime) {
	        fStartTime = startTime;
	    }

	    public long getStartTime() {
	        return fStartTime;
	    }

	    public long getFinishTime() {
	        return fFinishTime;
	    }

	    @Override
	    public void setFinishTime(long finishTime) {
	        fFinishTime = finishTime;
	    }	
	}
		
	/**
	 * Pulls the feedback channel, tracer provider, component tracer and accumulator factory from
	 * the agent once. Both probe-id properties default to false. The last call switches invocation
	 * data to externally supplied thread ids, which the start and return handlers then set for
	 * each message.
	 */
	public ProbeCollector(IAgent agent, ProbeManager manager) {
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
		fTracerProvider = fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getTracerProviderService();
		fComponentTracer = fAgent.IAgent_getComponentTracer();

		fManager = manager;
		kDataAccuFactory = agent.IAgent_getDataAccumulatorFactory();
		
		fSequenceIdMap = new ConcurrentHashMap<>();
		fCommandConn = null;
		fDataConnSet = new CopyOnWriteArraySet();

		fIsProbeFilteringEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.remoteagent.collector.probeid.filtering.enabled", false);
		fIsProbeMappingEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.remoteagent.collector.probeid.mapping.enabled", false);
        InvocationData.getCacheHelper().setUseExternalThreadId();
	}
	
	/**
	 * Applies only to "http" probes whose message has parameters. It stores the "traceId"
	 * parameter on the wrapper as a side effect and returns "corId". Every other case returns
	 * null.
	 */
	protected String getCorrelationId(RemoteTracerWrapper info, ArfMessage m) {
	    if ("http".equals(info.fProbeClassName) && m.isParamsSet()) {
	        // Transaction Trace ID
	        
	        String txTrcId=m.getParams().getString("traceId");
	        // Assigned even when null. A null trace id makes the start handler skip the
	        // cross-process cache step.
	        info.fTrxTraceId=txTrcId;
	        
	        // Correlation ID
	        
	        String corId = m.getParams().getString("corId");
	        if (corId != null) return corId;
	    }
	    return null;
	}
	
	/**
	 * Rewrites the wrapper based on substrings of its tracer encoding, so the tracer sees a
	 * realistic traced object. The SQL and servlet branches return a new wrapper, which the caller
	 * must use in place of the old one. The other branches change the given wrapper or leave it as
	 * it is.
	 */
	protected RemoteTracerWrapper checkForSpecialTracers(RemoteTracerWrapper wrapper, ArfMap params, String tid) {
	    if (wrapper.fTracerEncoding.contains("com.dorratra.introscope.agent.sqlagent.StatementNameFormatter") ||
	        wrapper.fTracerEncoding.contains("com.dorratra.introscope.agent.sqlagent.ProbeStatementToSQLMappingTracer")) {
	        
	        String url = params.getString("url");
	        String database = (url != null && url.startsWith("jdbc")) ? url : "jdbc:" + url;
	        String query = params.getString("query");
	        
	        WrapperDatabaseMetadata dbm = new WrapperDatabaseMetadata(database, wrapper);
	        
	        WrapperSqlConnection c = new WrapperSqlConnection(database, dbm, wrapper);
	        
            WrapperSqlStatement s = null;
            // The connection exists only to create the statement, so it is closed at once. If
            // creating the statement fails, the original wrapper is returned unchanged.
            try{
                s = (WrapperSqlStatement) c.createStatement();
                c.close();
            }catch (SQLException e){
                return wrapper;                
            }
        
	        // Presents the statement as a call with one argument, the query text.
	        s.fProbeMethodDescriptor = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	        s.fNumArgs = 1;
	        s.fArgs = new Object[]{query};
	        return s;
	    } else if (wrapper.fTracerEncoding.contains("com.dorratra.introscope.agent.sqlagent.ProbeStatementNameFormatter")) {
	        // The statement id gets the thread id appended, so ids from different threads differ.
	        // For example, "42" on thread "12@web1:4711" becomes "4212@web1:4711". Without a
	        // "stmtid" the wrapper is left as it is.
	        String statementId = params.getString("stmtid");
	        if (statementId != null) {
	            wrapper.fProbeMethodDescriptor = "(Ljava/lang/String;)V;";
	            wrapper.fNumArgs = 1;
	            wrapper.fArgs = new Object[] {statementId + tid};
	        }
	        return wrapper;
	    } else if (wrapper.fTracerEncoding.contains("com.dorratra.introscope.agent.trace.hc2.HttpServletTracer") ||
	               wrapper.fTracerEncoding.contains("HttpServletTracerWithAgentRouteProperties")) {
	        // Servlet branch: the request is rebuilt from the url, host name, port, HTTP method
	        // and headers that the probe sent. A missing HTTP method falls back to the probe
	        // method name.
	        String url = params.getString("url");
	        String hostName = params.getString("hostName");
	        int hostPort = 80;
	        String hostPortStr = params.getString("hostPort");

	        // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a
	        // missing hostPort also ends up as 80.
	        try {
	           	hostPort = Integer.parseInt(hostPortStr);
	        } catch (NumberFormatException ex) {
	             /**Will use default port number 80 */
	            fFeedback.debug(kModule, "Failed to parse number string for hostPort; default hostPort value to 80.", ex );
	            hostPort = 80;
	        }
	        String method = params.getString("httpMethod");
	        String application = getParametersString(params.getString("attributes")).get("application");
	        
	        if (method == null) { method = wrapper.fProbeMethodName; }
	        
		    // Application name priority: the "application" key of the JSON attributes, then fApp,
		    // then the wrapper's program name, then getDefaultAppName().
		    String app = null;
		    if (application != null) app = application;
		    else if (fApp != null) app = fApp;
		    else if (wrapper.fProgramName != null) { app = wrapper.fProgramName; }
		    else app = getDefaultAppName();
	        
		    Map<String, String> headersMap = null;
		    ArfMap headers = params.getObject("hdrs");
		    // The headers map stays null when the "hdrs" map is absent or empty. Keys whose value
		    // is null are skipped.
		    if (headers != null && headers.getSize() > 0) {
	            Iterator it = headers.iterator_keys();
		        headersMap = new HashMap<String, String>();
	            while (it.hasNext()) {
		            String key = (String) it.next();
	                String value = headers.getString(key);
	                if (value != null) {
	                    headersMap.put(key, headers.getString(key));
	                }
	            }                           
	        }
	        
	        // Builds a minimal servlet context, config and session around the request, so the
	        // servlet tracer runs as if a container had invoked it. The returned WrapperServlet
	        // carries the request and the response as its two arguments.
	        WrapperServletContext context = new WrapperServletContext(app);
	        WrapperServletConfig config = new WrapperServletConfig(context);	        
	        WrapperHttpSession session = new WrapperHttpSession(context);

	        HttpServletRequest request = new WrapperHttpServletRequest(session, method, url, hostName, hostPort, headersMap);
		    HttpServletResponse res = new WrapperHttpServletResponse();

		    WrapperServlet s = new WrapperServlet(config, wrapper);
	        s.fProbeMethodDescriptor = "(LRequest;LResponse;)V";
		    s.fNumArgs = 2;
	        s.fArgs = new Object[] {request, res};

		    return s;
	    } else if (wrapper.fTracerEncoding.contains("com.dorratra.introscope.agent.trace.backend.http.tracer") &&
	              (wrapper.fTracerEncoding.contains("HttpURLConnectionBackendTracer") ||
	    		   wrapper.fTracerEncoding.contains("HttpURLConnectionBlamePointTracer") ||
	    		   wrapper.fTracerEncoding.contains("HttpClientMethodThrewErrorReportingTracer"))) {
	        // HttpURLConnection branch: it needs the backend http package in the encoding plus one
	        // of three tracer names. Only the traced object and the descriptor are changed. A
	        // malformed url is logged, and the wrapper comes back with neither of them set.
	        String url = params.getString("url");
	        String method = params.getString("method");
	        WrapperHttpURLConnection conn = null;
	        try {
	            conn = new WrapperHttpURLConnection(url, method);
	            wrapper.setTracedObject(conn);
	            wrapper.fProbeMethodDescriptor = "()V";
	        } catch (MalformedURLException e) {
	            fFeedback.error(kModule, "could not create wrapper for HttpURLConnection", e); 
	        }
	        return wrapper;
	    }
	    return wrapper;
	}
	
	/**
	 * Runs on the return message for the statement-to-SQL mapping tracer. The cast relies on
	 * checkForSpecialTracers having replaced the wrapper with a WrapperSqlStatement at start. A
	 * numeric "stmtid" becomes the statement id, and, with the thread id appended, the tracer's
	 * return value. A non-numeric id changes nothing.
	 */
	protected void UpdatesForSpecialTracers(String tid, RemoteTracerWrapper wrapper, ArfMap params) {
	    if (wrapper.fTracerEncoding.contains("com.dorratra.introscope.agent.sqlagent.ProbeStatementToSQLMappingTracer")) {
            WrapperSqlStatement s = (WrapperSqlStatement) wrapper;
            if (params != null) {
                String statementId = params.getString("stmtid");
                if (statementId != null) {
                    try {
                        int id = Integer.parseInt(statementId);
                        s.setStatementId(id);
                        wrapper.setReturnValueObject((IParameterizedMethodTracer) wrapper.fTracer, statementId + tid);
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
            }
        }
	}
	
	/**
	 * This method will intercept and change the finish trace event for certain objects 
	 * to update metric data about the invocation.
	 * @param wrapper
	 * @param message
	 * @return
	 */	
	protected RemoteTracerWrapper updateTracedObjectOnFinishTraceEvent(RemoteTracerWrapper wrapper, ArfMessage message) {
	    // Only HttpURLConnection wrappers are updated. "resCode" and "resMsg" from the return
	    // message are copied onto the connection before the tracer finishes. An absent value
	    // leaves whatever was set before.
	    if (wrapper.getTracedObject() instanceof WrapperHttpURLConnection) {
	        WrapperHttpURLConnection urlConn = (WrapperHttpURLConnection) wrapper.getTracedObject();
	        ArfMap map = message.getParams();
	        if (map != null) {
	            Integer resCode = map.getInteger("resCode");
	            if (resCode != null) {
	                urlConn.setResponseCode(resCode);
	            }
	            String resMsg = map.getString("resMsg");
	            if (resMsg != null) {
	                urlConn.setResponseMessage(resMsg);
	            }
	        }	        
	    }
	    return wrapper;
	}
	
	/**
	 * Add any parameters to the InvocationData shared storage object that exists on the tracer
	 * by the execution of the invoke event.
	 * @param tracer
	 * @param params
	 */
	protected void addEventParamsToSharedStorage(IMethodTracer tracer,
			ArfMap params) {
        // Runs for both start and return messages, so keys from both messages are put into the
        // same invocation data. Tracers that are not InvocationData are skipped entirely,
        // including the bridge and callback steps.
        if (params != null && tracer instanceof InvocationData) {
            InvocationData data = (InvocationData) tracer;
    
            // add the params to the Shared Storage object on the invocation data
            Iterator keysIter = params.iterator_keys();
            while (keysIter.hasNext()) {
                String key = (String) keysIter.next();
                data.put(key, params.get(key));
            }
            // The bridge route is added after the copy, so a non-empty "!BRIDGE!" value sent by
            // the probe takes precedence.
            addBridgeParameterIfNotPresent(data);
            setInvocationDataParameterCallback(data);
        }		
	}

    /**
     * The fields are copied into finals now, so later setter calls do not change callbacks that
     * are already registered. A callback is registered only when the container id or the pod name
     * is non-empty. It then adds each of the five values that is non-empty; with only a container
     * id set, only kContainerIdParamKey is added.
     */
    private void setInvocationDataParameterCallback(InvocationData data) {
        final String containerId = fContainerId;
	    final String podIpAddress = fPodIpAddress;
	    final String podName = fPodName;
	    final String podNamespace = fPodNamespace;
	    final String containerName = fContainerName;
        boolean shouldCheck = (containerId != null && containerId.isEmpty() == false) || (podName != null && podName.isEmpty() == false);

        if (shouldCheck) {
            data.setParameterCallback(new IInvocationDataParameterCallback() {
                
                @Override
                public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
                    if (containerId != null && containerId.isEmpty() == false) {
                        parameters.put(kContainerIdParamKey, containerId);
                    }
                    
                    if (containerName != null && containerName.isEmpty() == false) {
                        parameters.put(kContainerNameParamKey, containerName);
                    }
                    
                    if (podNamespace != null && podNamespace.isEmpty() == false) {
                        parameters.put(kPodNamespaceParamKey, podNamespace);
                    }

                    if (podName != null && podName.isEmpty() == false) {
                        parameters.put(kPodNameParamKey, podName);
                    }

                    if (podIpAddress != null && podIpAddress.isEmpty() == false) {
                        parameters.put(kPodIpAddressParamKey, podIpAddress);
                    }
                }
            });
        }
    }

        
	/**
	 * Fills "!BRIDGE!" with fRoute when the key is missing or empty. fRoute stays null until
	 * addConnection handles a command connection.
	 */
	protected void addBridgeParameterIfNotPresent(InvocationData data) {
	    String bridgeRoute = (String) data.get("!BRIDGE!");
        if (bridgeRoute == null || bridgeRoute.isEmpty()) {
            data.put("!BRIDGE!", fRoute);
        }
    }

    @Override
    public ArfMessageStatus processMessage(AArfConnection conn, ArfMessage m) {
		if (conn instanceof ArfDataConnection) {
			try {
				return processDataMessage(conn, m);
			} catch (Exception e) {
				fFeedback.error(kModule, conn.toString() + " message parsing excpetion: " + e.getMessage());
                fFeedback.debug(kModule, "ARF exception", e); 
                ArfMessageStatus messageStatus = new ArfMessageStatus(0, m.getOp());
                messageStatus.setErrorMessage(e.getMessage());
				return messageStatus;
			}
		} else if (conn instanceof ArfCommandConnection) {		    
			return processCommandMessage(fAgent, conn, m);
		} else {
			if (fFeedback.isTraceEnabled(kModule)) {
				fFeedback.trace(kModule, conn.toString() + " Rx: " + m);
			}
		}		
		return ArfMessageStatus.MSG_FAILED;	
	}
	
	/**
	 * The agent parameter shadows the field of the same name. The message is always answered with
	 * success, whatever the decoration service does.
	 */
	protected ArfMessageStatus processCommandMessage(IAgent fAgent,
			AArfConnection conn, ArfMessage m) {
		probeAttributeDecorationService.processProbeAttributes(fAgent, conn, m);
		return ArfMessageStatus.MSG_SUCCESS;
	}
    
	/**
	 * For "fnC" messages with a query parameter, every occurrence of the query text in the
	 * message's string form is replaced by asterisks before the trace line is written.
	 */
	private void logArfMsg(AArfConnection conn, ArfMessage m){
    
	    ArfMap arfMap = m.getParams();
        if (m.getOp().equals("fnC") && arfMap != null && arfMap.get("query") != null) {
           String maskedMsg = m.toString().replace((String) arfMap.get("query"), "**********");
           fFeedback.trace(kModule, conn.toString() + " Rx: " + maskedMsg);
        }
        else{
           fFeedback.trace(kModule, conn.toString() + " Rx: " + m);
        }	        
	}

	/**
	 * Uses the message's thread id when it has one, otherwise the connection's. It combines that
	 * id as "ltid@host:pid"; for example "12", "web1" and "4711" give "12@web1:4711". It then
	 * dispatches on the op: "fnC" start, "fnR" return, "m" metric, "require" instrumentation
	 * query. Any other op fails.
	 */
	private ArfMessageStatus processDataMessage(AArfConnection conn, ArfMessage m) throws Exception {
		String pid = conn.getPid();
		String host = getHost();
		String ltid = null;
		if (m.isTidSet()) { ltid = m.getTid(); }
		else { ltid = conn.getTid(); }

		// Metric messages are left out of trace logging, whatever the trace level.
		if (fFeedback.isTraceEnabled(kModule) && !m.getOp().equals("m")) {
		    logArfMsg(conn, m);
		}
		ArfMessageStatus messageStatus = ArfMessageStatus.MSG_SUCCESS;

		String tid = ltid + "@" + host + ":" + pid;
		if (m.getOp().equals("fnC")) {
            messageStatus = processFunctionStartMessage(conn, m, tid);
		} else if (m.getOp().equals("fnR")) {
			messageStatus = processFunctionReturnMessage(conn, m, tid);
		} else if (m.getOp().equals("m")) {
			messageStatus = processPassThruMetricMessage(conn, m, tid);
		} else if (m.getOp().equals("require")) {
	            // Answers a list of "Class#method" entries stored under the keys "0", "1" and so
	            // on. Each entry that is not to be instrumented is overwritten with
	            // "skip_instrument". A "require" config reply goes out over the command connection
	            // only when at least one entry is instrumented, and the same text is set as the
	            // status response.
	            messageStatus = new ArfMessageStatus(1);
	            messageStatus.setOperation(m.getOp());
	            fFeedback.debug("Require module message:" + m.getMod());
	            ArfMap methods = m.getParams();
	            int methodCount = methods.getSize();
	            // The reply reuses the request's module and its parameter map.
	            ArfMessage msg = ArfMessageFactory.getWriterInstance("config");
	            msg.setCmd("require");
	            msg.setMod(m.getMod());
	            msg.setParams(methods);
	            boolean hasInstrumentation = false;
	            for (int i = 0; i < methodCount; i++) {
	                RemoteTracerWrapper rtw = new RemoteTracerWrapper();
	                String indexStr = Integer.toString(i);
	                String classMethod = methods.getString(indexStr);
	                String[] parts = classMethod.split("#");
	                rtw.fProbeClassName = parts[0];
	                rtw.fProbeMethodName = parts[1];
	                // shouldInstrument gets a null descriptor here, since the request names only
	                // the class and the method.
	                if (shouldInstrument(rtw)) {
	                    hasInstrumentation = true;
	                } else {
	                    methods.putString(indexStr, "skip_instrument");
	                }
	            }
	            if (hasInstrumentation) {
	                String response = msg.writeMessage();
	                messageStatus.setResponse(response);
	                fCommandConn.send(response);
	            }
	    } else {
			fFeedback.error(kModule, "Received unknown event " + m.getOp() + "from probe" + conn.getProbe());
			messageStatus = ArfMessageStatus.MSG_FAILED;
		}

		return messageStatus;
	}
	
	/**
	 * Start handling. The wrapper is described either by a numeric function id, resolved through
	 * the intelligent-instrumentation service, or by a function name, resolved by the subclass and
	 * the method cache. An unknown id fails without storing anything. An empty encoding stores the
	 * wrapper without a tracer, so the return message can still find it and remove it.
	 */
	private ArfMessageStatus processFunctionStartMessage(AArfConnection conn,
			ArfMessage m, String tid) {
		long startTime = m.getTs();
		ArfMessageStatus messageStatus = ArfMessageStatus.MSG_SUCCESS;
		RemoteTracerWrapper wrapper = new RemoteTracerWrapper();
		Long seq = m.getSeq();
		String seqId = tid + ";" + seq;

		if (m.isFnidSet()) {
			if (!getInstrumentationInfo(m.getFnid(), wrapper)) {
				if (fFeedback.isDebugEnabled(kModule)) {
					fFeedback.debug(kModule, conn.toString() + ", received unknown function id.");
				}
				return ArfMessageStatus.MSG_FAILED;
			}
		} else {
			wrapper.fFunctionName = m.getFn();
			wrapper.fConn = conn;
			processMethod(wrapper, m);
			if (wrapper.fProbeClassName != null) {
				wrapper.fProbeClassName = CanonicalObjectPool.getCanonicalString(wrapper.fProbeClassName);
			}
			if (wrapper.fProbeMethodName != null) {
				wrapper.fProbeMethodName = CanonicalObjectPool.getCanonicalString(wrapper.fProbeMethodName);
			}
			if (wrapper.fProbeMethodDescriptor != null) {
				wrapper.fProbeMethodDescriptor = CanonicalObjectPool.getCanonicalString(wrapper.fProbeMethodDescriptor);
			}
			wrapper.fTracerEncoding = getTracerEncoding(wrapper);
		}

		// The hash uses the wrapper's fields before checkForSpecialTracers may replace the
		// wrapper.
		int probeHashCode = calculateProbeHashCode(
				wrapper.fProbeClassName, wrapper.fProbeMethodName, wrapper.fProbeMethodDescriptor,wrapper.fTracerEncoding);

		wrapper.fClockDelegate = new RemoteWallClockDelegate(startTime);

		IMethodTracer tracer;
		// An empty encoding means no tracer applies to this method, so the call is answered
		// MSG_FAILED.
		if (wrapper.fTracerEncoding == null || wrapper.fTracerEncoding.length() <= 0) {
			wrapper.fTracer = null;
			messageStatus = ArfMessageStatus.MSG_FAILED;
		} else {
	        // The external thread id is set with true before the correlation ids and the tracer
	        // are created. The return handler sets it again with false.
	        InvocationData.getCacheHelper().setExternalThreadId(tid, conn, true);
	        wrapper.fCorrId = getCorrelationId(wrapper, m);
	        // Transaction trace id
	        if (null != wrapper.fTrxTraceId) {
	            // add the transaction trace id to the cross process data cache
	            SharedCrossProcessData cache=fComponentTracer.getCrossProcessDataCache();
	            // Reached only when the "http" path in getCorrelationId found a "traceId".
	            cache.addParamOut("TxnTraceId", wrapper.fTrxTraceId);
	        }

	        // register the correlation id received from the caller
	        if (null != wrapper.fCorrId) {  
	            new CorrelationId(wrapper.fCorrId, true); 
	        }       
            // The result must be reassigned: SQL and servlet encodings return a different wrapper
            // object, and that object is the one stored in the map and seen on return.
            wrapper = checkForSpecialTracers(wrapper, m.getParams(), tid);

            // The "DeepTT" placeholder from fixTracerEncoding selects the
            // intelligent-instrumentation tracer, keyed by function id and given the remote clock.
            // This path skips parameter setup, shared storage and startTrace.
            if (wrapper.fTracerEncoding.equals("DeepTT") && fManager.getSIService() != null) {
	            tracer = fManager.getSIService()
                .getIntelligentInstrumentationTracerForIntelligentShim(
                         wrapper.fFunctionId, wrapper.fClockDelegate);
            } else {
	            tracer = fAgent.IAgent_loadParameterizedTracer(
	                    probeHashCode, wrapper.fProbeClassName, wrapper.fProbeMethodName,
	                    wrapper.fProbeMethodDescriptor, wrapper.getTracedObject(),
	                    wrapper.fTracerEncoding, wrapper.fClockDelegate);
	            // Parameters and probe data are attached before startTrace, so the tracer starts
	            // with its arguments in place.
	            wrapper.setTracerParameters((IParameterizedMethodTracer) tracer);
                addEventParamsToSharedStorage(tracer, m.getParams());
	            tracer.IMethodTracer_startTrace();
            }

			wrapper.fTracer = tracer;
			messageStatus = ArfMessageStatus.MSG_SUCCESS;
		}
		// Stored both on success and for an empty encoding. Only an unknown function id returns
		// before this point.
		fSequenceIdMap.put(seqId, wrapper);
		return messageStatus;
	}

	/**
	 * Return handling pairs with the start through the message's call sequence (cseq), building
	 * the same "tid;seq" key. The finish time is set first, since the tracer holds this same clock
	 * delegate when it finishes.
	 */
	private ArfMessageStatus processFunctionReturnMessage(AArfConnection conn,
			ArfMessage m, String tid) {
		ArfMessageStatus messageStatus = ArfMessageStatus.MSG_SUCCESS;
		Long seq = m.getCseq();
		String seqId = tid + ";" + seq;
		long finishTime = m.getTs();

		RemoteTracerWrapper wrapper = fSequenceIdMap.get(seqId);
		if (wrapper != null) {
		    wrapper.fClockDelegate.setFinishTime(finishTime);
		    
		    UpdatesForSpecialTracers(tid, wrapper, m.getParams());
		    
		    // Update a traced HttpURLConnection wrapper with the response details of the message
		    updateTracedObjectOnFinishTraceEvent(wrapper, m);
		    
		    if (wrapper.fTracer != null) {
	            addEventParamsToSharedStorage(wrapper.fTracer, m.getParams());
	            boolean isThreadAlive = InvocationData.getCacheHelper().setExternalThreadId(tid, conn, false);
                
		        Throwable exception = null;
		        // The exception is rebuilt by the subclass and attached before finishing, for both
		        // kinds of tracer.
		        if (m.isExceptionSet()) {
		             exception = processException(m.getException());
		        }
		        // Intelligent-instrumentation tracers finish with the function id. Other tracers
		        // use the plain finishTrace, and get the exception attached first when they are
		        // parameterized.
		        if (wrapper.fTracer instanceof IIntelligentInstrumentationMethodTracer) {
		        	if(exception != null) {
		        		((IIntelligentInstrumentationMethodTracer)wrapper.fTracer).IIntelligentInstrumentationMethodTracer_setThrownException(exception);
		        	}
		            ((IIntelligentInstrumentationMethodTracer)wrapper.fTracer).IMethodTracer_finishTrace(wrapper.fFunctionId);
		        } else {
		            if (wrapper.fTracer instanceof IParameterizedMethodTracer) {
		                if (exception != null) {
		                    ((IParameterizedMethodTracer) wrapper.fTracer).IParameterizedMethodTracer_setThrownException(exception);
		                }
		            }
		            wrapper.fTracer.IMethodTracer_finishTrace();
		        }
		        // The external thread record is cleared when the cache reports the thread as no
		        // longer alive, or when the subclass hook says the thread is done.
		        if (!isThreadAlive || checkIfThreadIsDone(wrapper)) {
	                InvocationData.getCacheHelper().clearExternalThread();                  
		        }
		    }
	        // The entry is removed even when no tracer was created.
	        fSequenceIdMap.remove(seqId);
			messageStatus = ArfMessageStatus.MSG_SUCCESS;
		} else {
            // An unknown cseq is answered with status 999, and its response holds the key that was
            // not found.
            fFeedback.warn(kModule, String.format("Received function return message with unknown cseq=%s from %s probe instance %s", seqId,
            		conn.getProbe(), conn.getInstanceId()));
            messageStatus = new ArfMessageStatus(999, m.getOp());
            messageStatus.setResponse(seqId);
		}
		return messageStatus;
	}

	/**
	 * Any exception from reportMetricData becomes status 0, with "metricId: message" as the error
	 * text.
	 */
	private ArfMessageStatus processPassThruMetricMessage(AArfConnection conn,
			ArfMessage m, String tid) {
		try {
		    if (fFeedback.isDebugEnabled(kModule)) {
		        fFeedback.debug(kModule, "Processing pass-through metrics: " + m);
		    }
			return reportMetricData(m);
		} catch (Exception e) {
			fFeedback.error(kModule, "error setting pass through metric id " + m.getMetricId(), e);
            ArfMessageStatus messageStatus = new ArfMessageStatus(0, m.getOp());
            messageStatus.setErrorMessage(m.getMetricId() + ": " + e.getMessage());
			return messageStatus;
		}
	}

    /**
     * The metric name is routed first. An absent metric type defaults to 15, which matches no
     * case, so such a message is recorded only through the default branch, and only when it
     * carries an average. Each listed case looks up one specific kind of accumulator by the routed
     * name and records the value.
     */
    private ArfMessageStatus reportMetricData(ArfMessage m)
            throws IncompatibleTypesException {
        String metricName = insertRoutingPrefix(m.getMetricId());

        int metricType;
        if (m.isMetricTypeSet()) {
            metricType = m.getMetricType();
        } else {
            metricType = 15;
        }
        switch (metricType) {
        case 8194:
            ILongIntervalCounterDataAccumulator i = kDataAccuFactory
                    .safeGetLongIntervalCounterDataAccumulator(metricName);
            i.ILongAggregatingDataAccumulator_recordDataPoint(m
                    .getMetricValueAsLong());
            break;
        
        case 258:
            ILongFluctuatingCounterDataAccumulator accu = kDataAccuFactory.safeGetLongFluctuatingCounterDataAccumulator(metricName);
            accu.ILongCounterDataAccumulator_setValue(m.getMetricValueAsLong());
            break;
        
        case 4101:
            IStringEveryEventDataAccumulator x = kDataAccuFactory
                    .safeGetStringEveryEventDataAccumulator(metricName);
            x.IStringEveryEventDataAccumulator_addString(m.getMetricValue());
            break;
            
        case 1026:
            ILongAverageDataAccumulator a = kDataAccuFactory.safeGetLongAverageDataAccumulator(metricName);
            a.ILongAggregatingDataAccumulator_recordDataPoint(m.getMetricValueAsLong());
            break;
        
        case 18:
            // The value is passed with the lookup itself; no separate record call follows.
            kDataAccuFactory.safeGetLongConstantDataAccumulator(metricName,
                    m.getMetricValueAsLong());
            break;
        
        case 21:
            kDataAccuFactory.safeGetStringConstantDataAccumulator(metricName,
                    m.getMetricValue());
            break;
        
        case 1048834:
            ILongMonotonicallyIncreasingCounterDataAccumulator y = kDataAccuFactory
                    .safeGetLongMonotonicallyIncreasingCounterDataAccumulator(metricName);
            y.ILongCounterDataAccumulator_setValue(m.getMetricValueAsLong());
            break;
            
        case 2050:
            ILongMonotonicallyIncreasingCounterDataAccumulator z = kDataAccuFactory
                    .safeGetTimestampDataAccumulator(metricName);
            z.ILongCounterDataAccumulator_setValue(m.getMetricValueAsLong());
            break;
            
        // The whole aggregate is handed to the average accumulator's gatherer as one timesliced
        // value tagged with this metric type, with an empty blame stack.
        case kLongDurationSetDirect:
            IGatherer gatherer = kDataAccuFactory
            .safeGetLongAverageDataAccumulator(metricName)
            .IDataAccumulator_getGatherer();
            gatherer.IGatherer_acceptAggregateTimeslicedValue(new LongTimeslicedValue(
                    metricType,
                    m.getTs(),
                    m.getTe(), 
                    BlameStackSnapshot.kEmptyBlameStackSnapshot, 
                    m.getCount(),
                    false,
                    m.getMetricValueAsLong(),
                    m.getMin(),
                    m.getMax()
                    ));       
        	break;

        // Unlisted types are recorded only when an average is present, as a timesliced value
        // tagged 258 on a fluctuating counter. Otherwise nothing is stored, yet the call still
        // returns success.
        default:
            if (m.isAverageSet()) {
                gatherer = kDataAccuFactory
                        .safeGetLongFluctuatingCounterDataAccumulator(
                                metricName).IDataAccumulator_getGatherer();
                gatherer.IGatherer_acceptAggregateTimeslicedValue(new LongTimeslicedValue(
                        258, m
                                .getTs(), m.getTe(), BlameStackSnapshot.kEmptyBlameStackSnapshot,
                                m.getCount(), false, m.getAverage(),m.getMin(),m
                                .getMax()));
            }
            break;
        }
        return ArfMessageStatus.MSG_SUCCESS;
    }
	
	/**
	 * Adds the route prefix to names that are not already routed. With fRoute "orders@web1",
	 * "CPU:Usage" becomes "!BRIDGE!orders@web1|CPU:Usage" and "Usage" becomes
	 * "!BRIDGE!orders@web1:Usage".
	 */
	private String insertRoutingPrefix(String metricName) {
		if (!metricName.startsWith("!BRIDGE!")){
			WilyStringBuilder sb = new WilyStringBuilder("!BRIDGE!");
			sb.append(fRoute);
			if (metricName.contains(":")) {
				sb.append("|");
			} else {
				sb.append(":");
			}
			sb.append(metricName);
            metricName = sb.toString();
		}
        return metricName;
	}

	/**
	 * Hook for subclasses. Returning false leaves the clearing of the external thread to the alive
	 * flag alone.
	 */
	protected boolean checkIfThreadIsDone(RemoteTracerWrapper wrapper) {
	    return false;
	}

    /**
     * Drops open calls whose wrapper points at this connection, compared by identity, and
     * invalidates the thread records tied to the connection. The dropped tracers are not finished.
     */
    private void resetSequenceMapForConnection(AArfConnection conn) {
        // Set of all entries in the sequence id map.
        Set<Map.Entry<String, RemoteTracerWrapper>> entries = fSequenceIdMap
                .entrySet();

        // Iterate through each entry and remove entry if the connection matches
        // the reset connection.
        for (Map.Entry<String, RemoteTracerWrapper> entry : entries) {
            RemoteTracerWrapper w = entry.getValue();
            if (w != null && w.fConn == conn) {
                fSequenceIdMap.remove(entry.getKey());
            }
        }

        InvocationData.getCacheHelper().invalidateThreadsFromConnection(conn);
    }

	/*
	 * If a probe sends the function entry event and quits or crashes
	 * without sending the function return event, the tracer object stays
	 * in the sequence map. Entries that started longer ago than the
	 * expiry (in seconds) are removed here.
	 *
	 * The default expire timeout is 1 minute.
	 */
	@Override
	public int removeOrphanSequences(int expiry) {
        int count = 0;
        // A non-positive expiry means 60 seconds. The cutoff is now minus the expiry in
        // milliseconds: expiry 0 gives a cutoff of now minus 60000 ms. Any wrapper started before
        // the cutoff is removed and counted. Removed tracers are not finished.
        if (expiry <= 0) {
            expiry = 60;
        }
        
        int expiryInSecs = expiry*1000;
        long currentTime = System.currentTimeMillis() - expiryInSecs;
        
        // Set of all entries in the sequence id map.
        Set<Map.Entry<String, RemoteTracerWrapper>> entries = fSequenceIdMap.entrySet();

       // Iterate through each entry and remove entry if not updated for expiry interval.
        for (Map.Entry<String, RemoteTracerWrapper> entry : entries) {
            RemoteTracerWrapper wrapper = entry.getValue();
            if (wrapper.getStartTime() < currentTime) {
                fSequenceIdMap.remove(entry.getKey());
                ++count;
            }
        }

        return count;
    }
	
	@Override
	public void resetConnection(AArfConnection conn) {
		// For data connections the open calls are purged; command connections are only logged.
		// Either kind is detached once it reports being closed.
		if (conn instanceof ArfDataConnection) {
			fFeedback.debug(kModule, "Data Connection from pid(" + conn.getPid() + ") for " + conn.getProbe() + "(" +
					conn.getInstanceId() + ") has been reset.");
			resetSequenceMapForConnection(conn);
		} else {
			fFeedback.debug(kModule, "Command Connection from " + conn.getProgram() + " for " + conn.getProbe() + "(" +
					conn.getInstanceId() + ") has been reset.");
		}
		if (conn.isClosed()) {
		    removeConnection(conn);
		}
	}

	@Override
	public void processMessageError(AArfConnection conn, String raw,
			ArfException e) {
		fFeedback.error(kModule, e.getMessage());
        fFeedback.debug(kModule, "Exception while parsing message: " + raw, e);
	}
	
	public String getInstId() {
		return fInstId;
	}

	public void setInstId(String fInstId) {
		this.fInstId = fInstId;
	}

	public String getProbe() {
		return fProbe;
	}

	/**
	 * Also rebuilds the deep tracer pattern; for example, probe "nodejs" gives
	 * ",DeepTracer,name=na&probe=nodejs".
	 */
	public void setProbe(String fProbe) {
		this.fProbe = fProbe;
        this.fDeepTracerEncodingPattern = String.format(kDeepTracerEncodingPatternUnformatted, fProbe);
	}

	public String getProgram() {
		return fProgram;
	}

	public void setProgram(String fProgram) {
		this.fProgram = fProgram;
	}

	public String getPid() {
		return fPid;
	}

	public void setPid(String fPid) {
		this.fPid = fPid;
	}

	public String getTid() {
		return fTid;
	}

	public void setTid(String fTid) {
		this.fTid = fTid;
	}

	public String getHost() {
		return fHost;
	}

	public void setHost(String host) {
		this.fHost = host;
	}

	public String getAppName() {
        return fApp;
    }

    public void setAppName(String app) {
        this.fApp = app;
    }

	public String getContainerId() {
		return fContainerId;
	}

	public void setContainerId(String containerId) {
		this.fContainerId = containerId;
	}
	
	public String getContainerName() {
		return fContainerName;
	}

	public void setContainerName(String fContainerName) {
		this.fContainerName = fContainerName;
	}

	public String getPodName() {
		return fPodName;
	}

	public void setPodName(String fPodName) {
		this.fPodName = fPodName;
	}

	public String getPodNamespace() {
		return fPodNamespace;
	}

	public void setPodNamespace(String fPodNamespace) {
		this.fPodNamespace = fPodNamespace;
	}

	public String getPodIpAddress() {
		return fPodIpAddress;
	}

	public void setPodIpAddress(String fPodIpAddress) {
		this.fPodIpAddress = fPodIpAddress;
	}

	/**
	 * Counts open calls, including orphans until removeOrphanSequences or a connection reset
	 * removes them.
	 */
	public int getTracerMapSize() {
        return fSequenceIdMap.size();
    }

	/**
	 * Fills the wrapper from the service's info array, read as class, method, descriptor and
	 * encoding, and records the id. Returns false when the service is missing or does not know the
	 * id.
	 */
	protected boolean getInstrumentationInfo(int instrumentationId, RemoteTracerWrapper wrapper) {
		String[] values = fManager.getSIService() != null ? fManager.getSIService().getIntelligentInstrumentationInfoForSequentialHashCode(instrumentationId) : null;
		if (values == null) {
            return false;
		}
        wrapper.fProbeClassName = values[0];
        wrapper.fProbeMethodName = values[1];
        wrapper.fProbeMethodDescriptor =  values[2];
        wrapper.fTracerEncoding = values[3];
        wrapper.fFunctionId = instrumentationId;
        return true;
	}

    // Keeps only the tracer entries for this probe. If only the deep tracer entry remains it is
    // replaced by the deep tracer placeholder; a leading deep tracer entry is stripped otherwise.
    private String fixTracerEncoding(String te) {
        String result = te;

       String expParam = String.format("probe=%s", this.fProbe);
        String s[] = te.split(",");

        //Parse te and keep only the tracers for this probe.
        StringBuilder sb = new StringBuilder();
        // Token 0 is skipped, and tokens are read as name and parameter pairs from index 1. A pair
        // is kept when its second token contains "probe=" plus fProbe. For probe "node",
        // "X,A,name=a&probe=node,B,name=b&probe=java" keeps ",A,name=a&probe=node".
        int i = 2;
        while (i < s.length) {
            if (s[i].contains(expParam)) {
                sb.append(",").append(s[i - 1]).append(",").append(s[i]);
            }
            i+=2;
        }
        result = sb.toString();

        // For probe "node", exactly ",DeepTracer,name=na&probe=node" becomes "DeepTT".
        // ",DeepTracer,name=na&probe=node,A,name=a&probe=node" becomes ",A,name=a&probe=node".
        if (result.equals(fDeepTracerEncodingPattern)){
            result = kDeepTracerEncodingPlaceHolder;
        }
        else if (result.startsWith(fDeepTracerEncodingPattern)) {
            result = result.substring(fDeepTracerEncodingPattern.length());
        }

        return result;
    }

    /**
     * Inserts "!BRIDGE!" plus the route plus "|" after each "name=" whose value is not already
     * routed, and copies the text between matches unchanged. With fRoute "orders@web1",
     * ",A,name=a&probe=node" becomes ",A,name=!BRIDGE!orders@web1|a&probe=node". Text without
     * "name=", such as "DeepTT" or an empty encoding, is returned as it is.
     */
    private String addBridgeRouting(String te) {
        String result = te;
        int pos = 0;
        int prev = 0;
        String kNamePattern = "name=";
        WilyStringBuilder sb = null;
        while ((pos=result.indexOf(kNamePattern, pos)) > 0) {
            pos+=kNamePattern.length();
            if (!result.startsWith("!BRIDGE!", pos)) {
                if (sb==null) { sb=new WilyStringBuilder(); }
                // add the bridge route prefix to the stat name
                sb.append(result.substring(prev, pos));
                sb.append("!BRIDGE!");
                sb.append(fRoute);
                sb.append("|");
                prev = pos;
            }
        }
        if (sb != null) {
            sb.append(result.substring(prev));
            result = sb.toString();
            // Only a rewritten string is passed to the canonical pool.
            result = CanonicalObjectPool.getCanonicalString(result);
        }
        return result;
    }
	
    /**
     * A cached instrumentation id means the method is instrumented; otherwise the tracer provider
     * decides. The cache key includes the probe type from the command connection, or null when
     * there is none.
     */
    protected boolean shouldInstrument(RemoteTracerWrapper wrapper) {
        boolean retVal = false;

        Map cache = fManager.getMethodCache();
        RemoteModeledMethod m = new RemoteModeledMethod(fAgent,
                wrapper.fProbeMethodName, wrapper.fProbeClassName,
                wrapper.fProbeMethodDescriptor, getProbeName());

        Integer instrumentationId = (Integer) cache.get(m);

        if (instrumentationId == null) {
            retVal = fTracerProvider.isTraced(m);
        } else {
            retVal = true;
        }
        return retVal;
    }

    private String getProbeName() {
        return (fCommandConn != null) ? fCommandConn.getProbe() : null;
    }
    
	/**
	 * Resolves the encoding for a wrapper that names its function, and sets its function id. On a
	 * cache miss, the provider's encoding is trimmed to this probe, and a deep instrumentation id
	 * is obtained and cached when the service exists. Without the service nothing is cached, so
	 * the next call repeats the lookup. On a hit, the encoding comes from the service's info, or
	 * from the provider when that slot is null.
	 */
	protected String getTracerEncoding(RemoteTracerWrapper wrapper) {
		Map cache = fManager.getMethodCache();
		RemoteModeledMethod m = new RemoteModeledMethod(fAgent, wrapper.fProbeMethodName, wrapper.fProbeClassName,
				wrapper.fProbeMethodDescriptor, getProbeName());
		Integer instrumentationId = (Integer) cache.get(m);
		String tracerEncoding = "";

		if (instrumentationId == null) {
			TracerEncoding te = fTracerProvider.getTracerEncoding(m);
			if (te != null && te.getEncoding() != null) {
                tracerEncoding = fixTracerEncoding(te.getEncoding());
                tracerEncoding = CanonicalObjectPool.getCanonicalString(tracerEncoding);
			}

			IIntelligentInstrumentationTracerHelper sis = fManager.getSIService();
			if (sis != null) {
                int id = sis.getDeepInstrumentationId(wrapper.fProbeClassName, 
                        wrapper.fProbeMethodName,wrapper.fProbeMethodDescriptor,
                        tracerEncoding);
                // The id is cached even when the encoding is empty, so later calls for this method
                // skip the provider and read the service's info instead.
                instrumentationId = new Integer(id);
				wrapper.fFunctionId = id;
                cache.put(m, instrumentationId);
			} else {
				fFeedback.debug(kModule, "Probe id not cached due to IntelligentInstrumentationService not available.");
			}
		} else {
			wrapper.fFunctionId = instrumentationId.intValue();
			String[] values = fManager.getSIService() != null ? fManager.getSIService().getIntelligentInstrumentationInfoForSequentialHashCode(wrapper.fFunctionId) : null;
			if (values == null) {
				if (fFeedback.isDebugEnabled(kModule)) {
					fFeedback.debug(kModule, "Inconsistent probe cache state.");
				}
				// This return comes before the filter and map commands and before bridge routing,
				// and the empty result makes the start handler fail the call.
				return "";
			}
			if (values[3] == null) {
				TracerEncoding te = fTracerProvider.getTracerEncoding(m);
				if (te != null && te.getEncoding() != null) {
	                tracerEncoding = fixTracerEncoding(te.getEncoding());
	                tracerEncoding = CanonicalObjectPool.getCanonicalString(tracerEncoding);
				}
				values[3] = tracerEncoding;
			} else {
				tracerEncoding = values[3];
			}
		}
		// With an open command connection, the probe is told the outcome. An empty encoding sends
		// a "flt" command, and a non-empty one sends a "map" command carrying the function id.
		// Each is sent only when its property is enabled and the name differs from the last one
		// sent for that command. Send failures are printed and ignored.
		if (isOpen()) {
			if (tracerEncoding.length() == 0) {
				if (fIsProbeFilteringEnabled && !wrapper.fFunctionName.equals(fLastProbelFilteringCommandSent)) {
					try {
						ArfMessage msg = ArfMessageFactory.getWriterInstance("config");
						msg.setFn(wrapper.fFunctionName);
						msg.setCmd("flt");
						fCommandConn.send(msg.writeMessage());
						fLastProbelFilteringCommandSent = wrapper.fFunctionName;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (fIsProbeMappingEnabled && !wrapper.fFunctionName.equals(fLastProbeMappingCommandSent)) {
					try {
						ArfMessage msg = ArfMessageFactory.getWriterInstance("config");
						msg.setFn(wrapper.fFunctionName);
						msg.setCmd("map");
						msg.setFnid(wrapper.fFunctionId);
						fCommandConn.send(msg.writeMessage());
						fLastProbeMappingCommandSent = wrapper.fFunctionName;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
        // Routing is added last, after the empty check, so an empty encoding stays empty.
        tracerEncoding = addBridgeRouting(tracerEncoding);
		return tracerEncoding;
	}
	
	/**
	 * Sends a "rst" config command on the command connection when one is open. Send failures are
	 * printed and ignored.
	 */
	public void sendProbeFilterResetMsg() {
		if (isOpen()) {
			try {
				ArfMessage msg = ArfMessageFactory.getWriterInstance("config");
				msg.setCmd("rst");
				fCommandConn.send(msg.writeMessage());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A command connection becomes the probe's control channel and defines the route; any other
	 * connection joins the data set. A different earlier command connection is first closed and
	 * its bridge deregistered under the old route. This has to happen before fRoute is rebuilt,
	 * since deregistration uses the current fRoute.
	 */
	public void addConnection(AArfConnection conn) {
		if (conn instanceof ArfCommandConnection) {
            IServerConnectionManager isengardConn =
                fAgent.IAgent_getIsengardServerConnection();
            
			if (fCommandConn != null && conn != fCommandConn) {
				fFeedback.info(kModule, "Recieved new command connection for existing probe instance, closing old connection: " + conn.toString());
				fCommandConn.close();
                if (isengardConn !=null) {
                    isengardConn.removeNamedAgentBridge(fRoute);
                }
			}
			
			fCommandConn = (ArfCommandConnection)conn;

            String host    = fCommandConn.getHost();
            String ipAddr  = fCommandConn.getIpAddr();
            
            // Local-only mode or a loopback host drops both host and address, so the route ends in
            // "@null", for example "orders@null".
            if (fManager.allowLocalProbesOnly() || shouldUseCollectorHost(host, ipAddr)) {
                host = null;
                ipAddr = null;
            } 

            // convert any colons in host name to underscores for IPV6 address
            if (host != null && host.contains(":")) {
                // Colons become underscores so the route holds no IPv6 colons; for example,
                // "a:b:c" becomes "a_b_c".
                host = host.replace(':', '_');
            }
            
            // convert any colons in host name to underscores for IPV6 address
            if (host != null && host.contains(":")) {
                host = host.replace(':', '_');
            }
            
            // For example, program "orders" on host "web1" gives the route "orders@web1".
            fRoute = fProgram + "@" + host;
            
            // The registration carries the route, host, address, formatted process and agent
            // names, probe type, container and pod details and app name. It is built after
            // fCommandConn is set, because formatProbeName reads the probe type from it.
            if (isengardConn != null) {
            	NamedAgentBridgeInfo namedAgentBridgeInfo =
            	    new NamedAgentBridgeInfo(fRoute, host, ipAddr, formatProbeProcessName(),
            			formatProbeAgentName(), fCommandConn.getProbe(), null, null);
            	namedAgentBridgeInfo.setContainerDetails(fCommandConn.getContainerId(), fCommandConn.getContainerName(),
            			fCommandConn.getPodName(), fCommandConn.getPodNamespace(), fCommandConn.getPodIpAddress());
            	namedAgentBridgeInfo.setAppName(fCommandConn.getAppName());
            	isengardConn.addNamedAgentBridge(namedAgentBridgeInfo);
            }
		} else {
			fDataConnSet.add(conn);
		}
	}
	
	/**
	 * Only the current command connection tears the collector down. Its bridge is deregistered,
	 * and close() runs unless a failed ping already marked the probe closed; close() also removes
	 * this collector from the manager. An outdated command connection is ignored.
	 */
	public void removeConnection(AArfConnection conn) {
		if (conn instanceof ArfCommandConnection) {
			if (conn == fCommandConn) {
				fCommandConn = null;
                IServerConnectionManager isengardConn =
                    fAgent.IAgent_getIsengardServerConnection();
                if (isengardConn !=null) {
                    isengardConn.removeNamedAgentBridge(fRoute);
                }
                if (!fIsClosed) {
                    close();
                }
			}
		} else {
			fDataConnSet.remove(conn);
		}
	}
	
	/**
	 * Connections are closed first, and then the manager drops this collector by instance id.
	 */
	private void close() {
		closeProbe();
		fManager.removeCollector(fInstId);
	}
	
	/**
	 * Closes the command connection, deregisters its bridge, then closes every data connection and
	 * empties the set. With nothing open, it only clears an empty set.
	 */
	private void closeProbe() {
		if (fCommandConn != null) {
			fCommandConn.close();
            IServerConnectionManager isengardConn =
                fAgent.IAgent_getIsengardServerConnection();
            if (isengardConn !=null) {
                isengardConn.removeNamedAgentBridge(fRoute);
            }
			fCommandConn = null;
		}
		Iterator i = fDataConnSet.iterator();
		while (i.hasNext()) {
			ArfDataConnection dc = (ArfDataConnection) i.next();
			dc.close();
		}
		fDataConnSet.clear();
	}
	
	/**
	 * Open means a command connection is present; data connections do not count.
	 */
	public boolean isOpen()	{
		return fCommandConn == null? false : true;
	}
	
	/**
	 * Closed requires both no command connection and no data connections, so a collector with only
	 * data connections is neither open nor closed.
	 */
	public boolean isClosed() {
		if (fCommandConn == null && fDataConnSet.isEmpty() ) return true;
		return false;
	}
	
	/**
	 * Pings at most once per kPingInterval, and the first call pings right away because
	 * fLastPingSent starts at 0. A failed ping marks the collector closed, closes all connections
	 * and returns false. Unlike close(), it does not remove the collector from the manager.
	 */
	public boolean serviceProbe() throws Exception {
		long now = System.currentTimeMillis();
		
		// send a ping message if ping interval has elapsed
		if (isOpen() && fLastPingSent + kPingInterval < now) {
			fLastPingSent = now;
			if(!fCommandConn.pingConnection(kPingInterval * kMaxMissedPingIntervals)) {
                fFeedback.info(kModule, "Connection from " + fCommandConn.getProbe() + "(" + 
                                        fCommandConn.getInstanceId() + ") has failed to respond to ping.");

                fIsClosed = true;
				closeProbe();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Substitutes placeholders in this order: {program}; {application}, from fApp or the default
	 * app name; {type}, from the command connection; and {collector}, from the agent name, else
	 * its configured name for ACommonAgent, else "UnknownAgent". For example, "{program}-{type}"
	 * with program "orders" and probe "nodejs" gives "orders-nodejs". A null format returns null,
	 * and {type} needs a command connection.
	 */
	protected String formatProbeName(String fmt) {
		String name = fmt;
		
		if (name != null) {
			if (name.indexOf(kProgramNamePlaceHolder, 0) >= 0) {
				name = StringUtils.replace(name, kProgramNamePlaceHolder, fProgram);
			}

			if (name.indexOf(kProbeAppNamePlaceHolder, 0) >= 0) {
				name = StringUtils.replace(name, kProbeAppNamePlaceHolder, 
						fApp == null ? getDefaultAppName() : fApp);
			}

			if (name.indexOf(kProbeTypePlaceHolder, 0) >= 0) {
				name = StringUtils.replace(name, kProbeTypePlaceHolder, fCommandConn.getProbe());
			}

            if (name.indexOf(kCollectorNamePlaceHolder, 0) >= 0) {
                String agentName = fAgent.IAgent_getName();
                if (agentName == null) {
                	if (fAgent instanceof ACommonAgent) {
                    	agentName = ((ACommonAgent)fAgent).debug_returnConfiguredAgentName();
                	}
					if (fFeedback.isTraceEnabled(kModule)) {
						fFeedback.trace(kModule, "AGENT-NAME: formatProbeName - Agent Name: " + agentName);
					}
                }
                if (agentName == null) {
                	agentName = "UnknownAgent";
                }
                name = StringUtils.replace(name, kCollectorNamePlaceHolder, agentName);
            }
		}
		return name;
	}
	
	protected String formatProbeProcessName() {
		String fmt = fManager.getProbeProcessNameFormat();
		return formatProbeName(fmt);
	}
	
	protected String formatProbeAgentName() {
		String fmt = fManager.getProbeAgentNameFormat();
		return formatProbeName(fmt);
	}

	/**
	 * Treats four loopback spellings of the host as local, comparing "localhost"
	 * case-insensitively and the numeric forms exactly.
	 */
	private boolean shouldUseCollectorHost(String host, String ipAddress) {
        if ("localhost".equalsIgnoreCase(host) ||
            "127.0.0.1".equals(host) ||
            "0::1".equals(host) ||
            "0:0:0:0:0:0:0:1".equals(host)) {
            return true;
        }

        return false;
    }
	
	/**
	 * Prefixes "_" when the first character cannot start an identifier, and replaces every
	 * occurrence of each invalid later character. "9a-b" becomes "_9a-b" and then "_9a_b"; an
	 * empty string becomes "_".
	 */
	public static String convertToValidJavaIdentifier(String str) {
        int len = str.length();
        if (len == 0) {
        	return "_";
        }
        char c = str.charAt(0);
        if (!Character.isJavaIdentifierStart(c)) {
        	str = '_' + str;
        	len++;
        }
         if (len > 1) {
            for(int i=1; i < len; i++) {
                c = str.charAt(i);
                if (!Character.isJavaIdentifierPart(c)) {
                    str = str.replace(c, '_');
                }
            }
        }
        return str;		
	}

    /**
     * Parses a JSON object with Gson and returns each value, read with getAsString, under its key.
     * Null or empty input gives an empty map.
     */
    private static Map<String,String> getParametersString(String attributes){
        Map<String,String> parameters=new HashMap<String,String>();
        if(attributes!=null && !attributes.isEmpty()){
            JsonObject attributesJSON= new Gson().fromJson(attributes,JsonObject.class);

            Set<Map.Entry<String, JsonElement>> entrySet=attributesJSON.entrySet();
            for(Map.Entry<String, JsonElement> entry:entrySet){
                parameters.put(entry.getKey(),attributesJSON.get(entry.getKey()).getAsString());
            }
        }
        return parameters;
    }
    
    /**
     * Keys follow the "tid;seq" form built by the start and return handlers.
     */
    @Override
    public boolean isSequenceExists(String sequenceKey){
        return fSequenceIdMap.containsKey(sequenceKey);
    }
}
