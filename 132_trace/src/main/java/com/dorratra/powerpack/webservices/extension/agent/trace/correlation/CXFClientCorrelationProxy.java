/*
 * Fills a CXF JAX-WS client's request context with correlation data before a call. It always
 * stores the async flag. Depending on settings, it adds a "CorID" HTTP protocol header and a
 * WSCorIDSOAPHeader SOAP header to the stored header list. For async calls it also stores a
 * correlation id and a start time. The async flag and the async id are also put into the
 * InvocationData under the same keys. An Exception is passed to handleException, and if that also
 * throws an Exception, the failure is only logged at info level.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.clock.MasterClock;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CXFClientCorrelationProxy implements KConstants
{
	public void populateRequestContext(InvocationData data, boolean isAsync)
	{			
		try
		{
			// The invocation object is the client proxy. Its getClient().getRequestContext() map
			// is written with put throughout this method.
			Object objClientProxy = data.getInvocationObject();
			Object objClient = WSMUtils.invokeMethodOnObject(objClientProxy, "getClient");
			Map mapRequestContext = (Map)WSMUtils.invokeMethodOnObject(objClient, "getRequestContext");
			
			mapRequestContext.put("com.dorratra.cxf.jaxws.client.isAsync", isAsync);
			data.put("com.dorratra.cxf.jaxws.client.isAsync", isAsync);
			
			
			// Log levels are refreshed before the debug flag is read, and that one flag is then
			// used for the whole method.
			WSMUtils.refreshLogLevels();
			boolean isDebugEnabled = WSMUtils.getLogger().isDebugEnabled();
			String debugPrefix = "[" + Thread.currentThread() + "]" + "CXFClientCorrelationProxy ";

			if (isDebugEnabled)
			{
				WSMUtils.getLogger().debug(debugPrefix +
					"mapRequestContext(" + debug_getObjectId(mapRequestContext) + ")" +
					"="	+ mapRequestContext);
			}
			
			boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
			// HTTP headers are handled first. An exception there skips the SOAP header and the
			// async data.
			addCorrelationInfoToHttpHeaders(mapRequestContext, isHTTPInsertionEnabled);

			if (WSMUtils.correlationSOAPInsertionEnabled())
			{
				// DOMUtils is loaded from the thread context class loader without initialization,
				// and its static createDocument is called.
				Class clsDomUtils = Class.forName("org.apache.cxf.helpers.DOMUtils", false, Thread.currentThread().getContextClassLoader());
				Document document = (Document) WSMUtils.invokeMethodOnClass(clsDomUtils, "createDocument");
				Element elemWSSoapHeader = document.createElementNS("http://www.wilytech.com/", "WSCorIDSOAPHeader");
				
				// The HTTP, SOAP and async paths each build their own CorrelationId.
				String corrId = (new CorrelationId()).getOutgoingCorrelationIdStrippedForHeader();
				if (isDebugEnabled)
				{
					WSMUtils.getLogger().debug(debugPrefix + "correlationSOAPInsertionEnabled" + " corrId=" + corrId);
				}
				
				elemWSSoapHeader.setAttribute("CorID", corrId);
				
				Class clsSoapHeader = Class.forName("org.apache.cxf.binding.soap.SoapHeader", false, Thread.currentThread().getContextClassLoader());
				// The reflective SoapHeader(QName, Object) constructor receives a QName equal to
				// the element's namespace and local name.
				Constructor constrSoapHeader = clsSoapHeader.getDeclaredConstructor(new Class[]{QName.class, Object.class});
				Object objWSSoapHeader = constrSoapHeader.newInstance(new Object[]{kCOR_HEADER_QNAME, elemWSSoapHeader});
				
				List<Object> lstHeaders;
				List oldLstHeaders = (List)mapRequestContext.get("org.apache.cxf.headers.Header.list");
				// When the setting is 2, or no list is stored, the else branch starts an empty
				// list, so the stored list is replaced by one holding only the new header. Any
				// other value copies the old list. A value of 1 also drops headers in the
				// correlation namespace.
				int clearOldHeaders = WSMUtils.cxfClearOldHeaders();
				// 2 = never clear old headers, 1 = clear only the wily headers
				if (oldLstHeaders != null && clearOldHeaders!=2)
				{
					// work on a copy so the original header list is not modified
					lstHeaders = (List)new ArrayList(oldLstHeaders);
					
					if(clearOldHeaders==1)
					{
						for (int i=0, len = lstHeaders.size(); i<len; i++)   
						{   
							Object objHeader = lstHeaders.get(i);
							
							Object currentQName = WSMUtils.invokeMethodOnObject(objHeader, "getName");
							String namespace = (String)WSMUtils.invokeMethodOnObject(currentQName, "getNamespaceURI");
							
							if(namespace.equals(kCOR_HEADER_QNAME.getNamespaceURI()))
							{
								if (isDebugEnabled)
								{
									WSMUtils.getLogger().debug(debugPrefix + "removing " + "old wily header " + i + ": " + objHeader);
								}
								lstHeaders.remove(objHeader);
								// Stepping i and len back keeps the next element from being
								// skipped. Example: with [A, B, C] and A and C in the namespace, A
								// is removed (i becomes -1, len 2), B is kept at i=0, and C is
								// removed at i=1, leaving [B].
								i--; len--;
							}
						}   
					}
				}
				else
				{
					if (isDebugEnabled)
					{
						WSMUtils.getLogger().debug(debugPrefix + "creating new header list");
					}
					lstHeaders = new ArrayList<Object>();
				}
				// The new header is always appended last, after any kept headers.
				lstHeaders.add(objWSSoapHeader);

				if (isDebugEnabled)
				{
					WSMUtils.getLogger().debug(debugPrefix + "replacing header list" + " old(" + debug_getObjectId(oldLstHeaders) + ")" + " with "
						+  "new(" + debug_getObjectId(lstHeaders) + ")" + "=" + lstHeaders);
				}
				
				// The key is set to the new list, so it replaces whatever list was stored before.
				mapRequestContext.put("org.apache.cxf.headers.Header.list", lstHeaders);
			}
			
			
			if(isAsync)
			{
				// For async calls, the id is stored in both the invocation data and the request
				// context, together with a start time in MasterClock milliseconds.
				String corId = (new CorrelationId()).getOutgoingCorrelationIdStrippedForHeader();
				if (isDebugEnabled)
				{
					WSMUtils.getLogger().debug(debugPrefix + "isAsync" + " corId=" + corId);
				}
				data.put("com.dorratra.cxf.jaxws.corId", corId);
				mapRequestContext.put("com.dorratra.cxf.jaxws.corId", corId);
				
				long startTime = MasterClock.currentTimeMillis();
				mapRequestContext.put("com.dorratra.cxf.jaxws.client.starttime", startTime);
			}
		}
		catch (Exception e)
		{
			try
			{
				WSMUtils.handleException( WSMUtils.getAgent(), "CXFClientCorrelationProxy populateRequestContext", e );
			}
			catch(Exception ae)
			{
				WSMUtils.getLogger().info("CXFClientCorrelationProxy handleException failed" + ae );
			}
		}
	}

	private String debug_getObjectId(Object object)
	{
		// The identity hash in hex tells instances apart in debug logs. A null object gives "0".
		return Integer.toHexString(System.identityHashCode(object));
	}

	/**
	 * Its namespace URI is what marks earlier headers for removal when the setting is 1.
	 */
	private static final QName kCOR_HEADER_QNAME = new QName("http://www.wilytech.com/", "WSCorIDSOAPHeader");
	
	protected void addCorrelationInfoToHttpHeaders(Map requestContext, boolean isHTTPInsertionEnabled) throws Exception
	{
		if (isHTTPInsertionEnabled)
		{
			String corrId = (new CorrelationId()).getOutgoingCorrelationIdStrippedForHeader();
			WSMUtils.getLogger().debug("CXFClientCorrelationProxy addCorrelationInfoToHttpHeaders correlationHTTPInsertionEnabled corrId=" + corrId);
			
			List<String> lstCorId = new ArrayList<String>();
			lstCorId.add(corrId);
		
			// The map goes from header names to value lists. When it is absent, a new map is
			// created and stored, so the CorID entry reaches the request.
			Map<String, List<String>> protocolHeaders = (Map)requestContext.get("org.apache.cxf.message.Message.PROTOCOL_HEADERS");
			if (protocolHeaders == null)
			{
				WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: protocolHeaders is null");
				protocolHeaders = new HashMap<String, List<String>>();
				requestContext.put("org.apache.cxf.message.Message.PROTOCOL_HEADERS", protocolHeaders);
			}
			else
			{
				List<String> soapAction = protocolHeaders.get("SOAPAction");
				// A SOAPAction entry is removed only when its list is present and non-empty. An
				// empty list stays in the map.
				if ( soapAction != null && !soapAction.isEmpty() )
				{
					WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: remove from PROTOCOL_HEADERS: SOAPAction=" + soapAction);
					protocolHeaders.remove("SOAPAction");
				}
				else
				{
					WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: SOAPAction not found in PROTOCOL_HEADERS.");
				}
			}
			// put replaces any earlier CorID values with this one-element list.
			protocolHeaders.put("CorID", lstCorId);
		}
	}
}
