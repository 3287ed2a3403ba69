/*
 * Supplies one servlet request helper instance per application class loader, choosing among three
 * registered helper classes by the request's servlet API. Jakarta is chosen if the request class,
 * or any of its superclasses or interfaces, has a name starting with jakarta.servlet; otherwise
 * Servlet 3 if the request class has a public getServletContext method; otherwise the plain
 * helper. The setters must register each helper class and its class-name list before
 * getServletHelper is called. The helper is instantiated through a BytecodeClassLoader built from
 * the application loader and the helper's own loader. Results are cached in a capped weak identity
 * map keyed by loader, or in a static field for the system loader.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

/**
 * ServletHelperFactory
 *
 * Factory for servlet request helpers. The helper class matching the request's
 * servlet API (javax servlet, Servlet 3 or Jakarta servlet) is loaded through a new
 * class loader per application loader and cached by that loader.
 *
 */

public class ServletHelperFactory {

	/**
	 * Null when the agent is unavailable at class initialisation; in that case helpers for
	 * non-null loaders are never cached and a new one is built on each call.
	 */
	private static final IWeakIdentityMap repository = getCache("ServletHelpers");
	
	/**
	 * Set by the setters below; each helper class is paired with the loader that defined it,
	 * captured at registration.
	 */
	volatile static Class helperClass;
	volatile static ClassLoader helperClassLoader;
    volatile static Class helperClassforServlet3;
    volatile static ClassLoader helperClassLoaderforServlet3;
    volatile static Class helperClassforJakartaServlet;
    volatile static ClassLoader helperClassLoaderforJakartaServlet;
	volatile static String[] helperClasses;
	volatile static String[] helperClassesForServlet3;
	volatile static String[] helperClassesForJakartaServlet;
	
	volatile static IServletRequestHelper helperForSystemLoader;
	
	private final static IWeakIdentityMap getCache(String policyName){

		try {
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
			return mapFactory.getConcurrentCappedWeakIdentityMap(policyName); 
		} catch (AgentNotAvailableException e) {
			return null;
		}
	}
	
	/**
	 * Detected by a public getServletContext method on the request's runtime class; getMethod also
	 * finds inherited public methods.
	 */
	private static boolean isServlet3(Object request) {
        boolean isServlet3 = false;
        try {
            Class clazz = request.getClass();
            clazz.getMethod("getServletContext");
            isServlet3 = true;
        } catch (Exception ex) {

        }
        return isServlet3;
    }
    
    public static boolean isJakartaServlet(Object request) {
    	Class clazz = request.getClass();
    	return isJakartaServletDeep(clazz);
    }

    /**
     * Depth-first search over superclasses and then interfaces, stopping at the first match; any
     * exception during the walk counts as not Jakarta.
     */
    private static boolean isJakartaServletDeep(Class clazz) {
    	boolean isJakartaServlet = false;
    	
    	try {
			String name = clazz.getName();
			
    		if (name.startsWith("jakarta.servlet")){
    				return true;
    		} 

    		Class superClass = clazz.getSuperclass();
    		if (superClass != null){
    			isJakartaServlet = isJakartaServletDeep(superClass);
    			if (isJakartaServlet) {
    				return true;
    			}
    		}
    		
    		Type[] interfaces = clazz.getInterfaces();
    		for (Type t : interfaces){
    			Class x = (Class)t;
    			isJakartaServlet = isJakartaServletDeep(x);
    			if (isJakartaServlet) {
    				return true;
    			}
    		}
    	} catch (Exception ex) {
    		isJakartaServlet = false;
    	}
    	
        return isJakartaServlet;
    }
	
	public static IServletRequestHelper getServletHelper(Object request, ClassLoader loader, IModuleFeedbackChannel feedback) {
		
		// A null loader means the system class loader, whose helper lives in helperForSystemLoader
		// instead of the map.
		boolean useSystemLoader = (loader == null);
		
		IServletRequestHelper result = null;
		if (useSystemLoader) {
			result = helperForSystemLoader;
		} else if (repository != null) {
			result = (IServletRequestHelper) repository.getWeak(loader);		
		}
		if (result == null) {
						
			Object helper = null;
		     

            ClassLoader helperClazzloader = null;
			Class helperClazz = null;
			String[] helperClazzes = null;
				
            // If no helper class was registered for the detected API, helperClazz is null. The
            // getName call below then throws inside the try, the error is logged and the result
            // stays null.
            boolean isJakarta = isJakartaServlet(request);
            if (isJakarta){
                helperClazzloader =  helperClassLoaderforJakartaServlet;
                helperClazz =  helperClassforJakartaServlet;
                helperClazzes = helperClassesForJakartaServlet;
            } else {
            	boolean isServlet3 = isServlet3(request);
	            if (isServlet3) {
	                helperClazzloader =  helperClassLoaderforServlet3;
	                helperClazz =  helperClassforServlet3;
	                helperClazzes = helperClassesForServlet3;
	            } else {
	                helperClazzloader =  helperClassLoader;
	                helperClazz =  helperClass;
	                helperClazzes = helperClasses;
	            }
            }

	        // make a new class loader over the application loader and the helper class' loader
	
			try {
				BytecodeClassLoader newClassLoader = new BytecodeClassLoader(
						useSystemLoader ? ClassLoader.getSystemClassLoader() : loader,
						helperClazzloader,
						helperClazzes,
						feedback);

               Class cachedClassLoaderClass = Class.forName(helperClazz.getName(), true, newClassLoader);

               Class[] emptyParams = {};
               Constructor emptyConstructor = cachedClassLoaderClass.getConstructor(emptyParams);
               helper = emptyConstructor.newInstance(new Object[]{});

			} catch (Throwable t) {

				// could not load the helper class
				StringWriter stack = new StringWriter();
				t.printStackTrace(new PrintWriter(stack));
				feedback.error(stack.toString());				
			} 
			if (helper != null) {
				result = (IServletRequestHelper) helper;	
				result.setFeedback(feedback);	
			}	
						
			// For the system loader, a failed load leaves the field null, so the next call tries
			// again.
			if (useSystemLoader) {
				helperForSystemLoader = result;				
			} else if (repository != null) {
                // When putWeak returns a non-null helper, that helper is returned in place of the
                // one just built.
                IServletRequestHelper existingHelper = (IServletRequestHelper) repository.putWeak(loader, result);
                if(existingHelper != null) {           
					result = existingHelper;
        }
			}
		}
		
		return result;		
	}

    /**
     * Stores the class together with its defining loader, which becomes the second loader passed
     * to BytecodeClassLoader.
     */
    public static void setHelperClass(Class helperCls){
        helperClass = helperCls;
        helperClassLoader = helperCls.getClassLoader();
    }

    public static void setHelperClassforServlet3(Class helperCls){
        helperClassforServlet3 = helperCls;
        helperClassLoaderforServlet3 = helperCls.getClassLoader();
    }
    
    public static void setHelperClassforJakartaServlet(Class helperCls){
        helperClassforJakartaServlet = helperCls;
        helperClassLoaderforJakartaServlet = helperCls.getClassLoader();
    }

    /**
     * Class-name list passed to BytecodeClassLoader together with the plain helper class.
     */
    public static void setHelperClasses(String[] classes){
        helperClasses = classes;
    }

    public static void setHelperClassesForServlet3(String[] classes){
        helperClassesForServlet3 = classes;
    }
public static void setHelperClassesForJakartaServlet(String[] classes){
    helperClassesForJakartaServlet = classes;
}
}
