package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Array;

/**
 *	An extension of the HttpServletTracer that adds the business transaction and the agent route to the blame key.
 **/
public class HttpServletTracerWithAgentRoute extends HttpServletTracer
{

    public HttpServletTracerWithAgentRoute(IAgent agent, AttributeListing parameters, ProbeIdentification pi, Object sampleCalleeObj)
    {
    	super(agent, parameters, pi, sampleCalleeObj);
    }
    
	protected String getPrefixForBtcMetrics(InvocationData id)
	{
		//	If the agent route is available, it is added to the metric name.
		String agentRoute = (String) id.get("!BRIDGE!");
		
		// With no agent route this returns "", so callers can always prepend the result; a route
		// "r1" gives the prefix "!BRIDGE!r1|".
		return agentRoute == null ? "" : "!BRIDGE!" + agentRoute + "|";
	}

	/**
	 *	Returns the Object to be used as the "key" in determining where to blame the resource usage.
	 *	If app naming is enabled and the servlet parameter is available, the key is built from
	 *	context path + server port [ + URI] [ + business transaction] [ + synthetic transaction name] [ + agent route].
	 *	Otherwise the value that getComponentName(data) returns is returned.
	 **/
	protected Object getBlameKey(InvocationData id)
	{
		// App naming needs the servlet parameter and a component-name lookup that has not already
		// been given up; otherwise the plain component name is used.
		if (fDoAppNaming && !sHaveGivenUpGettingCompName && id.getInvocationParameterCount() > 0)	//	To get app naming, we need to have the servlet parameter and successfully get support.	
		{
			if (! id.hasServletSupport())
			{
				//	go get the support and cache it
				setServletSupport(fCharEncoding, getAgent(), id);
			}
            InvocationData.ServletSupportClass theSupport = id.getServletSupport();
	        //	First - identify the key parts by index.  This will vary depending on which parts are present.
	        //	Then build up the array. 
	        
			//	Set the servlet support in the transaction cache.
            id.setServletSupportInTransactionCache(theSupport);
            HttpServletLazyMap lm = (HttpServletLazyMap) theSupport.servletParametersMap;
            IBizTrx bixTrx = (IBizTrx)id.get("BusinessTrxData");
            // The transaction cache is only updated when a business transaction is present; a null
            // value leaves the cache as it was.
            if (bixTrx != null)
            {
            	VirtualStack.getTransactionCache().setBizTrx(bixTrx);
            }

            Object normalizedURI = lm.get("Normalized URL");
            Object serverPort = lm.getServerPortAsInteger();
            Object context = lm.getServletContext();
            Object tranName = lm.getSyntheticTransactionName();
            String agentRouteAttr = (String) id.get("!BRIDGE!");

            // Slots 0 and 1 always hold context and server port, so optional parts start at 2.
            // Each present part takes the next slot in the order URI, business transaction,
            // synthetic name, agent route. With only a URI and an agent route, the array has 4
            // elements: URI at 2 and route at 3.
            int elementNum = 2;
            int normalizedURIElementIndex = -1;
            int bixTrxIndex = -1;
            int tranNameElementIndex = -1;
            int agentRouteValueIndex = -1;
            // Stays -1 when there is no business transaction.
            long bizTrxId = -1;

            if(normalizedURI != null)
            {
                normalizedURIElementIndex = elementNum++;
            }
            if(bixTrx != null)
            {
            	bixTrxIndex = elementNum++;
            }
            if(tranName != null)
            {
                tranNameElementIndex = elementNum++;
            }
            if(agentRouteAttr != null)
            {
            	agentRouteValueIndex = elementNum++;
            }
            Object[] returnArray = (Object[]) Array.newInstance(Object.class, elementNum);
            returnArray[0] = context;
            returnArray[1] = serverPort;

            // An absent part keeps index -1 and a present part is always at least 2, so "> 0"
            // separates them.
            if(normalizedURIElementIndex > 0)
            {
                returnArray[normalizedURIElementIndex] = normalizedURI;
            }
            if(bixTrxIndex > 0)
            {
                returnArray[bixTrxIndex] = bixTrx;
                bizTrxId = bixTrx.getId();
            }
            if(tranNameElementIndex > 0)
            {
                returnArray[tranNameElementIndex] = tranName;
            }
            if(agentRouteValueIndex > 0)
            {
            	returnArray[agentRouteValueIndex] = agentRouteAttr;
            }

            return ABlameComponent.getArrayInstance(returnArray, bizTrxId);
		}			
		//	Couldn't get it done so return the plain component name
		return getComponentName(id);
	}
	
}
