/*
 * Adapts Node.js probe messages for its ProbeCollector base. Function names become probe class and
 * method names, http and fragment calls supply correlation and trace ids, and route or GraphQL
 * tracers get wrapper objects of the types the Node.js name formatters read. getCorrelationId and
 * checkIfThreadIsDone test the fProbeClassName that processMethod sets, so they see it only after
 * processMethod has run for that wrapper. Errors reported from Node.js become Node.Error
 * throwables that carry no Java stack.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfAppException;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.trace.IMethodTracer;

public class NodejsProbeCollector extends ProbeCollector {

    private static final String DEFAULT_APP_NAME = "NodeJS App";

    public NodejsProbeCollector(IAgent agent, ProbeManager probeManager) {
        super(agent, probeManager);
    }
    
    /**
     * Splits the function name at its first dot: "http.request" gives class "http" and method
     * "request", after identifier conversion. With no dot, or a leading dot, the class stays "NA"
     * and the whole name is used unconverted as the method. The descriptor is always empty.
     */
    protected void processMethod(RemoteTracerWrapper info, ArfMessage m) {
    	
    	String methodFull = info.fFunctionName;
    	int methodStart = methodFull.indexOf('.');
    	String probeClassName = "NA";
    	String probeMethodName = methodFull;
    	if (methodStart > 0) {
    		probeClassName = methodFull.substring(0, methodStart);
    		probeMethodName = convertToValidJavaIdentifier(methodFull.substring(methodStart+1));
    	}
    	
		String probeMethodDescriptor = "";
    	info.fProbeClassName = probeClassName;
    	info.fProbeMethodName = probeMethodName;
    	info.fProbeMethodDescriptor = probeMethodDescriptor;
    	info.fProgramName = getProgram();
    }
	
	/**
	 * Yields a correlation id only for http and fragment probes whose message carries params, and
	 * as a side effect copies the params' traceId into the wrapper. Any other probe class returns
	 * null and leaves fTrxTraceId untouched.
	 */
	protected String getCorrelationId(RemoteTracerWrapper info, ArfMessage m) {
		if ((!"http".equals(info.fProbeClassName) && !"fragment".equals(info.fProbeClassName)) || !m.isParamsSet()) {
			return null;
		}
		
		info.fTrxTraceId = m.getParams().getString("traceId");
		return m.getParams().getString("corId");
	}
	
	/**
	 * Only http and fragment probes count as finishing the thread's work; every other probe class
	 * returns false.
	 */
	protected boolean checkIfThreadIsDone(RemoteTracerWrapper info) {
		return "http".equals(info.fProbeClassName) || "fragment".equals(info.fProbeClassName);
	}
	
	/**
	 * Returns null when the exception has no class name, so a message alone produces no throwable;
	 * otherwise class name and message become a Node.Error.
	 */
	protected Throwable processException(ArfAppException exception) {
    	
        Throwable ret = null; 
        if(exception.isClassSet()) {
        	ret = new Node.Error(exception.getClassName(), exception.getMsg());
        }
             
        return ret;      	
    	
    }
	
	@Override
	protected RemoteTracerWrapper checkForSpecialTracers(RemoteTracerWrapper wrapper, ArfMap params, String tid) {
		
		// Matches encodings containing NodejsExpressRouteTracer, NodejsKoaRouteTracer or
		// NodejsFastifyRouteTracer and stores the route and http_method params as the traced
		// object. A failure is logged and the wrapper keeps its previous traced object.
		if (wrapper.fTracerEncoding.matches("^.*(Nodejs)(Express|Koa|Fastify)(RouteTracer).*$")) {
			String route = params.getString("route");
			String httpMethod = params.getString("http_method");
			try {
				WrapperNodejsHttpRoute obj = new WrapperNodejsHttpRoute(route, httpMethod);
				wrapper.setTracedObject(obj);
			}
			catch(Exception e) {
				fFeedback.error(kModule, "could not create wrapper for Nodejs Express/Koa Route", e);
			}
		}
		
		// This test is independent of the route test, so an encoding matching both ends with the
		// GraphQL wrapper, which is set last. The constructor takes operation before query.
		if (wrapper.fTracerEncoding.matches("^.*(Graphql).*$")) {
			try {
				String query = params.getString("query");
				String operation = params.getString("operation");
				WrapperNodejsGraphql obj = new WrapperNodejsGraphql(operation, query);
				wrapper.setTracedObject(obj);
			}
			catch(Exception e) {
				fFeedback.error(kModule, "could not create wrapper for Nodejs GraphQL Route", e);
			}
		}
		
		
		// Delegates to the base class only after the Node.js wrappers are attached.
		return super.checkForSpecialTracers(wrapper, params, tid);
	}

	@Override
	protected RemoteTracerWrapper updateTracedObjectOnFinishTraceEvent(RemoteTracerWrapper wrapper, ArfMessage message) {
		return super.updateTracedObjectOnFinishTraceEvent(wrapper, message);
	}

	@Override
	protected void addEventParamsToSharedStorage(IMethodTracer tracer, ArfMap params) {
		super.addEventParamsToSharedStorage(tracer, params);
	}

	@Override
	protected String getDefaultAppName() {
		return DEFAULT_APP_NAME;
	}
	
}
