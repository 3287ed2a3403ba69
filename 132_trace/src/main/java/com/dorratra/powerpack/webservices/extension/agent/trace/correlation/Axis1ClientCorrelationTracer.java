/*
 * Attaches an outgoing correlation id to Axis 1 client requests in up to two ways, each under its
 * own setting. With HTTP insertion on, the id goes into a "CorID" MIME header. With SOAP insertion
 * on, it goes into a WSCorIDSOAPHeader SOAP header element that carries a CorID attribute. All
 * Axis, DOM and SOAP types are reached through reflection, and their classes are loaded through
 * the invoked object's class loader. Any Throwable thrown during start is passed to
 * WSMUtils.handleException and is not raised into the traced call. Finish calls the superclass
 * only while SOAP insertion is on.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.sysview.httptracer.WSClientCorrelationTracer;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;

public class Axis1ClientCorrelationTracer extends WSClientCorrelationTracer
{
	boolean doFinish = true;
	
	public Axis1ClientCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
	}

	public void ITracer_startTrace(int index, InvocationData invocationdata)
	{
		Object messageContext = null;
		boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
		
		try
		{
			// HTTP insertion runs first and does not depend on the SOAP setting. If it throws, the
			// catch also skips the SOAP header.
			insertHTTPCorrelationInfo(invocationdata, isHTTPInsertionEnabled);
			
			if (!WSMUtils.correlationSOAPInsertionEnabled())
			{
				return;
			}
			
			// Argument 0 is the message context. The envelope is reached through the chain
			// getMessage, then getSOAPPart, then getEnvelope.
			messageContext = invocationdata.getInvocationParameterAsObject(0);
			// get the current message
			Object message = WSMUtils.invokeMethodOnObject(messageContext,"getMessage");

			// get SOAPpart
			Object soapPart = WSMUtils.invokeMethodOnObject(message,"getSOAPPart");

			//  now get the envelope from SOAPpart  
			Object soapEnvelope = WSMUtils.invokeMethodOnObject(soapPart,"getEnvelope");
			
			// This Name object becomes the attribute name passed to addAttribute further down.
			Object attrName = WSMUtils.invokeMethodOnObject(soapEnvelope,"createName", new Class[] {"CorID".getClass()}, new Object[] {"CorID"});
			
			// this converts a string into a DOM element node
			Class xmlUtilsClass = Class.forName("org.apache.axis.utils.XMLUtils", true, invocationdata.getInvocationObject().getClass().getClassLoader());
			Class strClass = "WSCorIDSOAPHeader".getClass();
			
			// StringToElement takes a namespace, a local name and an empty third string, and
			// returns the DOM Element that the SOAPHeaderElement constructor then wraps.
			Object oElement = WSMUtils.invokeMethodOnClass( xmlUtilsClass, "StringToElement", 
				new Class[] {strClass, strClass, strClass}, 
				new Object[] {"http://www.wilytech.com/", "WSCorIDSOAPHeader", ""});
			
			Class sOAPHeaderElementClass = Class.forName("org.apache.axis.message.SOAPHeaderElement", true, invocationdata.getInvocationObject().getClass().getClassLoader());
			Class elementClass = Class.forName("org.w3c.dom.Element", true, invocationdata.getInvocationObject().getClass().getClassLoader());
			
			Constructor sOAPHeaderElementConstructor = sOAPHeaderElementClass.getDeclaredConstructor(elementClass);
			Object sOAPHeaderElement = sOAPHeaderElementConstructor.newInstance(oElement);
			
			WSMUtils.invokeMethodOnObject(sOAPHeaderElement,"setPrefix", new Class[] {strClass}, new Object[] {""});
			
			// A fresh CorrelationId is built here, separately from the one built for the HTTP
			// header in addCorrelationInfoToHttpHeaders.
			CorrelationId corIdTmp = new CorrelationId();
			String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
			if (logger != null && logger.isDebugEnabled())
			{
				logger.debug("Axis1ClientCorrelationTracer::CorID: " + correlationId);
			}

			// Name is loaded from the same class loader so that the reflective addAttribute(Name,
			// String) signature matches.
			Class nameClass = Class.forName("javax.xml.soap.Name", true, invocationdata.getInvocationObject().getClass().getClassLoader());
			
			WSMUtils.invokeMethodOnObject(sOAPHeaderElement, "addAttribute", 
				new Class[]  {nameClass, correlationId.getClass()},
				new Object[] {attrName, correlationId});

			if (WSMUtils.axisClearingSOAPActorAttributeEnabled())
			{
				// A null actor clears the attribute. This runs only when the clearing setting is
				// on.
				WSMUtils.invokeMethodOnObject(sOAPHeaderElement,"setActor", new Class[] {String.class}, new Object[] {null});
			}
			
			// The header is added to the envelope only after its prefix, attribute and actor have
			// been set. The method lookup uses the element's runtime class as the parameter type.
			WSMUtils.invokeMethodOnObject(soapEnvelope, "addHeader", new Class[] {sOAPHeaderElement.getClass()}, new Object[] {sOAPHeaderElement});
		}
		catch(Throwable bomb)
		{
			String message = "Axis1ClientCorrelationTracer " + "ITracer_startTrace exception:  " + bomb;
			
			WSMUtils.handleException( getAgent(), message, bomb );
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata)
	{
		if(logger != null && logger.isDebugEnabled())
			logger.debug( "Axis1ClientCorrelationTracer:: ITracer_finishTrace");
		
		// The SOAP setting is read again here and is not remembered from start, so the superclass
		// finish depends on the setting at finish time.
		if (doFinish && WSMUtils.correlationSOAPInsertionEnabled()) 
		{
			super.ITracer_finishTrace(tracerIndex, invocationdata);
		}
	}
	
	protected void insertHTTPCorrelationInfo(InvocationData invocationdata, boolean isHTTPInsertionEnabled) throws Exception
	{
		Object mimeheaders;
		
		// When this flag is false, the invocation data is not read at all and nothing can throw.
		if (isHTTPInsertionEnabled)
		{

			Object messageContext = invocationdata.getInvocationParameterAsObject(0);
	
			Object soapMess;
			soapMess = WSMUtils.invokeMethodOnObject(messageContext,"getMessage");
			mimeheaders = WSMUtils.invokeMethodOnObject(soapMess,"getMimeHeaders");
	
			addCorrelationInfoToHttpHeaders(mimeheaders);
		}
	}
	
	protected void addCorrelationInfoToHttpHeaders(Object mimeheaders) throws Exception
	{
		CorrelationId corIdTmp = new CorrelationId();
		String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
		
		// The header is added through a reflective addHeader(String, String) on the message's MIME
		// headers.
		WSMUtils.invokeMethodOnObject(mimeheaders, "addHeader", 
			new Class[] {String.class, String.class}, 
			new Object[] {"CorID", correlationId});
		
		
		if (logger != null && logger.isDebugEnabled())
		{
			logger.debug("Axis1ClientCorrelationTracer correlationHTTPInsertionEnabled ::CorID: " + correlationId);
		}
	}
}
