/*
 * Resolves the HTTP method, status code and reason phrase from Reactor Netty objects by
 * reflection, and chooses which version-specific resolver to use. getInstance(Object) probes the
 * class layout of an operations object to decide between the V078 and V090 layouts. It stores the
 * result in a shared static field and returns the instance from NettyHttpClientDataResolverV078 or
 * NettyHttpClientDataResolverV090, and the no-argument getInstance later reuses that stored value.
 * The lookups reach their target objects through two protected hooks, which can be overridden
 * without changing the reflection and failure handling here.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

public abstract class NettyHttpClientDataResolver implements HttpDataResolver{
    protected static Module module = new Module("NettyClientDataResolver");
    
    protected NettyHttpClientDataResolver(){
    }
    
    /**
     * V078 maps to the V078 resolver; V090 and the default branch both yield the V090 resolver.
     */
    public static HttpDataResolver getInstance(ReactorNettyVersion rnv) {
    	
    	switch(rnv) {
    	  case V078: return NettyHttpClientDataResolverV078.getInstance();
          case V090: return NettyHttpClientDataResolverV090.getInstance();
    	  default: return NettyHttpClientDataResolverV090.getInstance();
    	}
    }
    
    public static HttpDataResolver getInstance(Object operations) {
    	ReactorNettyVersion rnv; 
    	try {
    		// This is a detection probe: the value read is discarded, and only whether a field
    		// named handler can be read from the grandparent class of the operations object
    		// matters. For example, if that grandparent declares handler, V078 is chosen; if the
    		// lookup throws NoSuchFieldException, V090 is chosen. Any other listed reflection
    		// failure also picks V078.
    		ReflectionUtils.getFieldValueFromClass(operations, operations.getClass().getSuperclass().getSuperclass(), "handler", false);
    		rnv = ReactorNettyVersion.V078;
    	} catch (NoSuchFieldException e) {
    		rnv = ReactorNettyVersion.V090;
    	} catch (ReflectionLookupException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
    		rnv = ReactorNettyVersion.V078;
    	}
    	
    	// Every call overwrites the shared version, so the most recent detection wins for later
    	// no-argument getInstance calls. The field is volatile, so the write is visible to other
    	// threads.
    	detectedVersion = rnv;
    	
    	return getInstance(rnv);
    }
    
    /**
     * Uses the last detected or set version, or V090 when neither has happened yet.
     */
    public static HttpDataResolver getInstance() {
    	return getInstance(detectedVersion);
    }
    
    public enum ReactorNettyVersion {
        V078,
        V090;
    }

    //default until we determine the actual version
    private static volatile ReactorNettyVersion detectedVersion = ReactorNettyVersion.V090;

    /**
     * Forces the version used by later no-argument getInstance calls; it does not affect resolvers
     * already handed out.
     */
    public static void setDetectedVersion(ReactorNettyVersion version) {
        detectedVersion = version;
    }
    
    /**
     * Both hooks return the invocation object here, so request and operations lookups hit the same
     * object unless an override changes one of them.
     */
    protected Object getRequestObject(InvocationData data) {
    	return data.getInvocationObject();
    }
    
    protected Object getHttpOperationsObject(InvocationData data) {
    	return data.getInvocationObject();
    }
    
    /**
     * Calls method() on the request object and returns its toString(). A null method, or any
     * caught reflection failure, yields null; failures are logged at error level with details at
     * debug.
     */
    public String getHttpMethod(IAgent agent, InvocationData data)
    {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        String methodResult = null;
        

        try {
            Object req = this.getRequestObject(data);
            Object method = ReflectionUtils.invokeMethodOnObject(req, "method", true, feedback);
            
            if (method != null) {
                methodResult = method.toString();
            }
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP method: ", e);
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP method: ", e);
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP method: ", e);
        } catch (ReflectionLookupException e){
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP method: ", e);
        }
        return methodResult;
    }

    /**
     * Walks status() and then code(). For example, if code() returns the Integer 404, the result
     * is 404. A null status object, a non-Integer code or any caught failure all give -1, so -1
     * means unknown.
     */
    public int getHttpStatusCode(IAgent agent, InvocationData data)
    {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        Object operation;
        
        try {
            operation = getHttpOperationsObject(data);
            Object statusObj = ReflectionUtils.invokeMethodOnObject(operation, "status", true, feedback);
            if(statusObj == null) 
                return -1;
            
            Object status = ReflectionUtils.invokeMethodOnObject(statusObj, "code", true, feedback);
            if(!(status instanceof Integer))
                return -1;
            
            return ((Integer)status).intValue();
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status code: ", e);
            return -1;
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status code: ", e);
            return -1;
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status code: ", e);
            return -1;
        } catch (ReflectionLookupException e){
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status code: ", e);
            return -1;
        }
    }

   
    /**
     * Follows the same walk as the status code but through reasonPhrase(). A null status, a
     * non-String phrase or any caught failure gives null.
     */
    public String getHttpStatusMessage(IAgent agent, InvocationData data)
    {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        Object operation;
        try {
            operation = getHttpOperationsObject(data);
            Object statusObj = ReflectionUtils.invokeMethodOnObject(operation, "status", true, feedback);
            if(statusObj == null) 
                return null;
            
            Object status = ReflectionUtils.invokeMethodOnObject(statusObj, "reasonPhrase", true, feedback);
            if(!(status instanceof String))
                return null;
            
            return (String)status;
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
        } catch (ReflectionLookupException e){
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
        }
 
        return null;
    }

    
}
