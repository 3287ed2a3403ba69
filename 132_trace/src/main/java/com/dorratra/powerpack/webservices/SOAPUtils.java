package com.dorratra.powerpack.webservices;

import com.dorratra.powerpack.sysview.httptracer.WSMUtils;

/**
 * Reads the parts of a SOAP message that a traced server hands around. Every call goes through
 * reflection, so no SOAP API is needed at compile time, and each works on any message context
 * whose <code>getMessage()</code> returns a SAAJ <code>SOAPMessage</code>.
 */
public class SOAPUtils
{
	/**
	 * Returns the SOAP body of the message held by the message context: getMessage, then
	 * getSOAPPart, getEnvelope and getBody.
	 * 
	 * @param messageContext a message context such as a JAX-RPC <code>SOAPMessageContext</code>
	 * @return the <code>SOAPBody</code>, or null when the context holds no message
	 * @throws Exception when the context or one of the parts lacks the method, or the method fails
	 */
	public static Object getBody(Object messageContext) throws Exception
	{
		Object message = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
		if (message == null)
		{
			return null;
		}
		Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
		Object envelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
		return WSMUtils.invokeMethodOnObject(envelope, "getBody");
	}
}
