/*
 * Marks outgoing Axis2 client messages with a correlation id. It first sets a CORRELATION_ID
 * property on the "Out" message context. Then, if SOAP insertion is on, it adds a
 * WSCorIDSOAPHeader element with a CorID attribute to the envelope header through Axiom
 * reflection. The header is first added as a header block. If any step of that throws, a plain
 * element with the same name and attribute is added as a header child instead. Throwables from
 * outside that fallback, including from the fallback itself, reach WSMUtils.handleException.
 * Finish calls the superclass only while SOAP insertion is on.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.sysview.httptracer.WSClientCorrelationTracer;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class Axis2ClientCorrelationTracer extends WSClientCorrelationTracer
{
	boolean doFinish = true;

	public Axis2ClientCorrelationTracer(IAgent agent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}
	
	public void ITracer_startTrace(int index, InvocationData invocationData)
	{        
		try
		{
			// One id is computed per call and reused for both the property and the header
			// attribute, so the two values match.
			CorrelationId tmpCorId = new CorrelationId();
			String correlationId = tmpCorId.getOutgoingCorrelationIdStrippedForHeader();

			if(logger != null && logger.isDebugEnabled())
			{
				logger.debug("Axis2ClientCorrelationTracer::CorID: " + correlationId);
			}
		      
			// The invocation object is the operation client, and getMessageContext("Out") gives
			// the outgoing message's context.
			Object operationClient = invocationData.getInvocationObject();
			Object messageContext = WSMUtils.invokeMethodOnObject(operationClient, "getMessageContext", 
				new Class[]{String.class}, 
				new Object[]{"Out"});
			
			// The property is set before the SOAP setting is checked, so it is stored even when
			// SOAP insertion is off.
			WSMUtils.invokeMethodOnObject(messageContext, "setProperty", 
				new Class[]{String.class, Object.class},
				new Object[]{"CORRELATION_ID", correlationId});
			
			if (!WSMUtils.correlationSOAPInsertionEnabled())
			{
				return;
			}
			
			Class OMAbstractFactory = null;
			Class OMNamespace = null;
			Class OMNode = null;
			
			if (logger != null && logger.isDebugEnabled())
			{
				logger.debug("Axis2ClientCorrelationTracer::ITracer_startTrace messageContext  = " + messageContext);
			}
			// A null message context skips all header work. A null envelope is only logged, and
			// processing continues.
			if(messageContext!=null)
			{
				Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext,"getEnvelope");
	
				if(soapEnvelope==null)
				{
					if (logger != null && logger.isDebugEnabled())
					{
						logger.debug("Axis2ClientCorrelationTracer:: soapEnvelope==null");
					}
				}
				else
				{
					if (logger != null && logger.isDebugEnabled())
					{
						logger.debug("Axis2ClientCorrelationTracer:: soapEnvelope class=" + soapEnvelope.getClass());
					}
				}
				
				Object soapheader = WSMUtils.invokeMethodOnObject(soapEnvelope, "getHeader");

				// The Axiom classes are loaded through the thread context class loader without
				// initialization. The Axis 1 tracer uses the invoked object's loader instead.
				OMAbstractFactory = Class.forName("org.apache.axiom.om.OMAbstractFactory", false, Thread.currentThread().getContextClassLoader());
				OMNamespace = Class.forName("org.apache.axiom.om.OMNamespace", false, Thread.currentThread().getContextClassLoader());
				OMNode = Class.forName("org.apache.axiom.om.OMNode", false, Thread.currentThread().getContextClassLoader());
				Object factory = WSMUtils.invokeMethodOnClass(OMAbstractFactory, "getOMFactory");
				Object wilyNS = null;
				try {
				    // The namespace is created with an empty prefix.
				    wilyNS = WSMUtils.invokeMethodOnObject(factory,"createOMNamespace", 
					new Class[] {String.class, String.class}, 
					new Object[] {"http://www.wilytech.com/", ""});

				    Object soapHeaderBlock = WSMUtils.invokeMethodOnObject(soapheader, "addHeaderBlock",
					new Class[] {String.class, OMNamespace}, 
					new Object[] {"WSCorIDSOAPHeader", wilyNS});
			
				    // The third argument, null, leaves the CorID attribute without a namespace.
				    WSMUtils.invokeMethodOnObject(soapHeaderBlock, "addAttribute", 
					new Class[] {String.class, String.class, OMNamespace}, 
					new Object[] {"CorID", correlationId, null});

				    if (WSMUtils.axisClearingSOAPActorAttributeEnabled())
				    {
					// setRole(null) clears the role, only when the clearing setting is on.
					WSMUtils.invokeMethodOnObject(soapHeaderBlock, "setRole", new Class[] {String.class}, new Object[] {null});
				    }
				    WSMUtils.invokeMethodOnObject(soapheader,"addChild", new Class[] {OMNode}, new Object[] {soapHeaderBlock});
			    } catch (Throwable t) {
				// If createOMNamespace was the call that threw, wilyNS is still null here, so the
				// fallback element is created with a null namespace.
				if(logger.isDebugEnabled())
				    logger.debug("An exception occured in adding Correlation header (SoapHeaderBlock) : "+t.getMessage());
				// fall back to adding a plain OMElement as header child
				Class.forName("org.apache.axiom.om.OMElement", false, Thread.currentThread().getContextClassLoader());
				OMNode = Class.forName("org.apache.axiom.om.OMNode", false, Thread.currentThread().getContextClassLoader());
				
				// The fallback builds a plain element with the same local name and namespace. It
				// uses setActor where the header-block path uses setRole.
				Object corElement = WSMUtils.invokeMethodOnObject(factory, "createOMElement",
				    new Class[] {String.class, OMNamespace}, 
				    new Object[] {"WSCorIDSOAPHeader", wilyNS});

				WSMUtils.invokeMethodOnObject(corElement, "addAttribute", 
					new Class[] {String.class, String.class, OMNamespace}, 
					new Object[] {"CorID", correlationId, null});

				if (WSMUtils.axisClearingSOAPActorAttributeEnabled())
				{
					WSMUtils.invokeMethodOnObject(corElement, "setActor", new Class[] {String.class}, new Object[] {null});
				}
				
				if (logger != null && logger.isDebugEnabled())
				{
					logger.debug("Axis2ClientCorrelationTracer::Got addAttribute...CorID: " + correlationId);
				}
			    WSMUtils.invokeMethodOnObject(soapheader,"addChild", new Class[] {OMNode}, new Object[] {corElement});
			    }
			}
		}
		catch(Throwable bomb)
		{
			String message = "Axis2ClientCorrelationTracer " + "ITracer_startTrace exception:  " + bomb;
			
			WSMUtils.handleException( getAgent(), message, bomb );
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata)
	{
		if(logger != null && logger.isDebugEnabled())
			logger.debug( "Axis2ClientCorrelationTracer:: ITracer_finishTrace");
		
		// As in the Axis 1 tracer, the SOAP setting is read at finish time, and the superclass
		// finish runs only while it is on.
		if (doFinish && WSMUtils.correlationSOAPInsertionEnabled()) 
		{
			super.ITracer_finishTrace(tracerIndex, invocationdata);
		}
	}
}
