/*
 * Sets a CorID request property on an HttpURLConnection unless one is already present, assigning a
 * component ID only in that case. Errors other than ThreadDeath are swallowed and, only when debug
 * logging is on, sorted by processException. IllegalStateException and IllegalAccessError count as
 * expected when processErrorScenario finds the connection connected or connecting, and every other
 * case is logged as an error. Finish decrements the correlation count.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpURLConnectionCorrelationTracer extends BaseClientCorrelationTracer
{
	private static Module sModule = new Module("HttpURLConnectionCorrelationTracer");
	private ReentrancyLevel fReEntryLeveL;
	protected IModuleFeedbackChannel logger = null;
	private static final boolean developmentDebug = false;
    public HttpURLConnectionCorrelationTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification
																, Object sample ) 
	{
		super( agent, attributeListing, probeIdentification, sample );
		fReEntryLeveL = calculateReentrancyLevel( ReentrancyLevel.kNone ) ;
		logger = agent.IAgent_getModuleFeedback();
	}	

    public void ITracer_startTrace( int index, InvocationData data )
	{
        try
        {
			// A traced object that is not an HttpURLConnection fails this cast and lands in the
			// Throwable catch.
			HttpURLConnection connection = (HttpURLConnection) data.getInvocationObject();
			// Leaves an existing CorID in place and makes no second component ID, for example when
			// start runs twice on the same connection.
			if (connection.getRequestProperty("CorID") == null) {
	        	createComponentID(data);
	        	CorrelationId cid = new CorrelationId();
				String correlationString = cid.getOutgoingCorrelationIdStrippedForHeader();
				connection.setRequestProperty("CorID", correlationString);
			}
        } catch (ThreadDeath td) {
        	throw td;
        } catch (Throwable error) {
        	// With debug off, every failure, expected or not, is dropped without logging.
        	if (logger.isDebugEnabled()) {
        		processException(data, error);
        	}
        }
    }
    
    private void processException(InvocationData data, Throwable invocationException) {
    	String className = "<NULL>";
    	if (data.getInvocationObject() != null) {
    		className = data.getInvocationObject().getClass().getName();
    	}
		// Exact class comparison: a subclass of IllegalStateException goes to the else branch and
		// is logged with marker (2).
		if ((invocationException.getClass() == IllegalStateException.class) || (invocationException.getClass() == IllegalAccessError.class))  {
			// setRequestProperty fails once connected or connecting has been set; check whether that is the case here.
			if (logger.isDebugEnabled()) {
				// True means the connection was already connected or connecting, which explains
				// the failure, so nothing is logged; false logs it with marker (1).
				Boolean expected = processErrorScenario(data); 
				if (expected == false) {
					logger.error(sModule, "ITracer_startTrace unable to execute setRequestProperty on " + className + " (1) : " + invocationException.getMessage());
				}
			}
		} else {
			logger.error(sModule, "ITracer_startTrace unable to execute setRequestProperty on " + className + " (2) : " + invocationException.getMessage());
		}
    }
    
    /**
     * Traces: connected true gives true; connected false with connecting true gives true;
     * connected false with no connecting field gives false; any other exception gives false.
     */
    private boolean processErrorScenario(InvocationData data) {
    	try {
    		Object dataObject = data.getInvocationObject();
    		Class actualClass = dataObject.getClass();
    		Class baseClass = URLConnection.class;
	    	if (! baseClass.isAssignableFrom(actualClass)) {
 				logger.debug(sModule, "ITracer_startTrace " + actualClass.getName() + " is not a sub class of java.net.URLConnection");
	    		return false;
	    	}
	    	// connected is read as declared on URLConnection, while connecting is looked up on the
	    	// runtime class.
	    	Object connected = ReflectionUtils.getFieldValueOfObject(baseClass, dataObject, "connected");
	    	if (connected == null) {
				logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected is null");
	    		return false;
	    	}
	    	if (connected.getClass() != Boolean.class) {
				logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected is not a Boolean");
	    		return false;
	    	}
	    	Boolean isConnected = (Boolean) connected;
	    	try {
		    	Object connecting = ReflectionUtils.getFieldValueOfObject(actualClass, dataObject, "connecting");
		    	if ((connecting != null) && (connecting.getClass() == Boolean.class)) {
			    	Boolean isConnecting = (Boolean) connecting;
	    			if (isConnected || isConnecting) {
	    				return true;
	    			} else {
        				logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected = " + isConnected + ", " + actualClass.getName() + ".connecting = " + isConnecting);
	    			}
		    	}
	    	} catch (NoSuchFieldException e) {
	    	}
	    	// Reached when connecting is missing, null, or not a Boolean, or when both flags are
	    	// false.
	    	if (isConnected) {
	    		return true;
	    	}
			logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected is false");
	    	return false;
    	} catch (Exception e) {
			logger.debug(sModule, "ITracer_startTrace processErrorScenario " + e);
    		return false;
    	}
    }

    public void ITracer_finishTrace( int index, InvocationData data )
    {
    	CorrelationId cid = new CorrelationId();
    	cid.decrementCorrelationCount();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
    	return  fReEntryLeveL;
    }
}
