/*
 * Turns events from a Node.js probe into tracer metadata by overriding or supplying protected
 * methods of ProbeCollector. A function name is split at its first dot into a probe class and a
 * probe method name. That class part then decides whether a correlation id and trace id are read
 * and whether the thread counts as done. So processMethod must fill fProbeClassName before
 * getCorrelationId or checkIfThreadIsDone can give meaningful results. Remote exceptions become
 * Node.Error instances, and Express route tracers get a WrapperNodejsExpressRoute built from the
 * event parameters.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfAppException;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.trace.IMethodTracer;

public class NodejsProbeCollector extends ProbeCollector
{
    private final static String defaultAppName = "NodeJS App"; 
    
    public NodejsProbeCollector(IAgent agent, ProbeManager manager)
    {
        super(agent, manager);
    }
    
    protected void processMethod(RemoteTracerWrapper info, ArfMessage message)
    {
        // parsing to have a useful probe name
        //  <function name>"nodejscollector.MyCollector.TraceThis"
        //  <probe class name>"nodejscollector"
        //  <probe method name>"MyCollector.TraceThis"

        String methodFull = info.fFunctionName;
        // Example: "nodejscollector.MyCollector.TraceThis" gives methodStart 15, class
        // "nodejscollector" and method name taken from "MyCollector.TraceThis".
        int methodStart = methodFull.indexOf('.');
        String probeClassName = "NA";
        String probeMethodName = methodFull;

        // A name with no dot, or one starting with a dot (index 0), keeps class "NA" and the
        // unconverted full name as method name.
        if (methodStart > 0)
        {
            probeClassName = methodFull.substring(0, methodStart);
            probeMethodName = convertToValidJavaIdentifier( methodFull.substring(methodStart+1) );
        }

        String probeMethodDescriptor = "";

        info.fProbeClassName = probeClassName;
        info.fProbeMethodName = probeMethodName;
        info.fProbeMethodDescriptor = probeMethodDescriptor;

        // The program name comes from the base class and not from the message.
        String programName = getProgram();
        info.fProgramName = programName;
    }

    protected String getCorrelationId(RemoteTracerWrapper info, ArfMessage message)
    {
        String corId = null;
        // Only http and fragment probes with parameters read ids here, which relies on
        // fProbeClassName set earlier by processMethod.
        if (("http".equals(info.fProbeClassName) || "fragment".equals(info.fProbeClassName)) && message.isParamsSet())
        {
            // store the transaction trace id
            String txTrcId = message.getParams().getString("traceId");
            info.fTrxTraceId = txTrcId;

            // fTrxTraceId is set even when corId is missing; null is returned for other probe
            // classes, absent params or a missing corId.
            corId = message.getParams().getString("corId");
            if (corId != null)
            {
                return corId;
            }
        }

        return corId;
    }

    protected boolean checkIfThreadIsDone(RemoteTracerWrapper info)
    {
        // http and fragment probes end the thread's trace; any other class, including "NA", does
        // not.
        if ("http".equals(info.fProbeClassName) || "fragment".equals(info.fProbeClassName))
        {
            return true;
        }
        
        return false;
    }

    protected Throwable processException(ArfAppException exception)
    {
        Throwable ret = null;
        // With no class name, null is returned and no Node.Error is built, even if a message is
        // present.
        if (exception.isClassSet())
        {
            ret = new Node.Error(exception.getClassName(), exception.getMsg());
        }

        return ret;
    }

    @Override
    protected RemoteTracerWrapper checkForSpecialTracers(RemoteTracerWrapper wrapper, ArfMap params, String tid)
    {
        // check for class full name
        if(wrapper.fTracerEncoding.contains("NodejsExpressRouteTracer"))
        
        {
            String route = params.getString("route");
            String http_method = params.getString("http_method");

            WrapperNodejsExpressRoute obj = null;

            // in case of error, no RemoteTracedObject will be set and, therefore, no parameters will be shown on the blamepoint tracer
            try
            {
                // The route and method are stored exactly as read from params, with no defaults
                // applied here.
                obj = new WrapperNodejsExpressRoute(route, http_method);
                wrapper.setTracedObject(obj);
            }
            catch(Exception e)
            {
                // A failure is only logged, so the wrapper goes on to the base class without a
                // traced object.
                fFeedback.error(kModule,"could not create wrapper for NodejsExpressRoute",e);
            }
        }

        // The base class check runs for every wrapper, whether or not it is an Express route
        // tracer.
        return super.checkForSpecialTracers(wrapper, params, tid);
    }
         
    @Override
    protected RemoteTracerWrapper updateTracedObjectOnFinishTraceEvent(RemoteTracerWrapper wrapper, ArfMessage message)
    {
        return super.updateTracedObjectOnFinishTraceEvent(wrapper, message);
    }

    @Override
    protected void addEventParamsToSharedStorage(IMethodTracer tracer, ArfMap params)
    {
        super.addEventParamsToSharedStorage(tracer, params);
    }

    protected String getDefaultAppName()
    {
        return defaultAppName;
    }
}
