package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;

public class GUIDUtilsReflected {
    
    protected static GUIDGenerator g_keyGenerator =
        GUIDGenerator.getInstance();
    
    /**
     * findOrGenerateAndSetGuidWithReflection() : finds the "x-wily-guid" value on the request.
     * If not present, generates a new one and stores it on the request under
     * "x-wily-guid".
     * 
     * @param request - incoming servlet request
     * @param response - outgoing servlet response
     * @return "x-wily-guid" value if present, or generated GUID, or null. 
     */
    public static String findOrGenerateAndSetGuidWithReflection(Object request,
            Object response, InvocationData thisInvocationData) {
        String guid = null;
        try
        {
            // findOrGenerate the GUID
			Object guidObj = PPSimpleTracer.invoke1ArgReturnsObject(request,
					thisInvocationData, 0, "x-wily-guid",
					"x-wily-guid".getClass());
            if (guidObj != null) {
				guid = guidObj.toString();
            }

            // An empty value counts as missing, so it is replaced by a newly generated GUID.
            if ((null == guid) || guid.length() <= 0)
            {
                // guid not found: generate
                guid = g_keyGenerator.generateKey();
                
                // store on the request
    			Object[] argArray = new Object[2];
    			argArray[0] = "x-wily-guid";
    			argArray[1] = guid;
    			Class[] argClassArray = new Class[2];
    			argClassArray[0] = String.class;
    			argClassArray[1] = Object.class;
				PPSimpleTracer.invokeReturnsVoid(request, thisInvocationData, 1,
						argArray, argClassArray);
            }
        }
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Throwable t)
        {
            AgentShim.handleError("GUIDUtils: Exception while finding/generating GUID via reflection", t);
        }
        // After a failure this is null if the lookup failed, or the generated GUID even if storing
        // it failed.
        return guid;
    }
}
