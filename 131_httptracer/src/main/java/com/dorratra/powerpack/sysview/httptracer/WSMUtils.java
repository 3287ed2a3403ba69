/*
 * Static helpers for the web-service tracing code. They read correlation and header settings from
 * the running agent's properties and fall back to fixed defaults when no agent can be reached.
 * They build one URLClassLoader per parent loader over a jar in the agent's extensions directory
 * and cache it. They call methods and read fields by reflection, through caches keyed by class,
 * loader, member name and parameter types, and they render stack traces to strings. Logging goes
 * through ProtectedLogger, which does nothing without an agent; its debug, info and warn output is
 * also gated by static flags that refreshLogLevels copies from the agent. The GUID generator is
 * built once, while the class initializes.
 */
package com.dorratra.powerpack.sysview.httptracer;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class WSMUtils {
	public final static String CORRELATION_ATTR_NAME = "CorID";
	public final static String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
	/**
	 * Agent property keys. Each accessor below reads its key on every call and keeps nothing, so a
	 * changed property value takes effect at the next call.
	 */
	public final static String kCorrelationHTTPInsertionEnabled = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";
	public final static String kAxisClearSOAPActorAttributeEnabled = "com.dorratra.introscope.agent.webservices.axis.clearsoapactor.enabled";
	public final static String kCXFClearOldHeaders = "com.dorratra.introscope.agent.webservices.cxf.clearoldheaders";
	public final static int kCXFClearOldHeadersDefault = 1;
	public final static String kJAXWSHeadersClassName = "com.dorratra.introscope.agent.webservices.jaxws.headers.class";

	public final static int SERVER_OBSERVATION_TYPE = 1;
	public final static int CLIENT_OBSERVATION_TYPE = 2;

	/**
	 * Maps a parent class loader to the URLClassLoader made over the extension jar with that
	 * parent. Both setClassLoader methods read and fill it only while synchronized on the map
	 * itself, and nothing in this class removes entries.
	 */
	public static HashMap wsdmClassLoaders = new HashMap();

	public static Boolean wsdmClassLoaderLoaded = Boolean.valueOf(false);

	public static final String axisJaxRPCHander = "com.dorratra.powerpack.webservices.handlers.axis.WsdmJaxRpcHandler";

	public static final String customClassloaderJar = "WebServicesAgent.jar";

	public static final String kComWilyGUIDGeneratorSeeder = "com.dorratra.GUIDGenerator.seeder";

	/**
	 * Snapshot flags that gate ProtectedLogger's debug, info and warn methods. They start false,
	 * so those messages are dropped until refreshLogLevels has copied the agent's current levels
	 * into them.
	 */
	public static boolean debugLogging = false;
	public static boolean infoLogging = false;
	public static boolean warnLogging = false;

   /**
    * Module passed to the agent's feedback channel by every ProtectedLogger method that does not
    * take a module of its own.
    */
   private static final Module kModule = new Module("SPM");
    
    /**
     * Plain static holders filled only through the setters further down; no synchronization or
     * volatile guards their reads or writes.
     */
    private static ClassLoader wilyClassLoader;
    
    private static Object wsdmProviderProtocol;
    
    private static Object wsdmClientProtocol;

    private static Object wsdmRpcClientProtocol;
	
	/**
	 * Reflective handles looked up lazily. Each one is resolved from the class of the first object
	 * passed in, then reused for every later object whatever its class.
	 */
	private static Method mMessageContext_getResponse = null;
	private static Method mResponse_hasFault = null;
	private static Method mSoapMessage_getFaultReason = null;
	private static Method mRequest_getRequestURL = null;
	
	public static Map messageDispatcherRequestObject = new WeakHashMap();

	private static final String kLineSeparatorPropertyName = "line.separator";

	/**
	 * Gets the fault text in two reflective steps: getResponse on the context, then getFaultReason
	 * on that response. It returns null when the response is null, when the reason itself is null,
	 * or when any caught reflective error occurs.
	 */
	public static String getFaultMessage(Object messageContext) {
    	String faultString = null;
    	try {
			Object responseObject = getResponse(messageContext);

			// A context whose response is null yields null rather than an error.
			if(responseObject != null) {
				if(mSoapMessage_getFaultReason == null) {
					Class responseClass = responseObject.getClass();
					mSoapMessage_getFaultReason = responseClass.getMethod("getFaultReason");
				}
		        // The cast expects getFaultReason to return a String; any other return type throws
		        // ClassCastException, which is not caught here.
		        faultString = (String)mSoapMessage_getFaultReason.invoke(responseObject);
			}
    	} catch(NoSuchMethodException mnfe) {
            // Each reflective failure is logged with its message at error level. The full
            // exception goes to debug, which ProtectedLogger drops unless debugLogging is set.
            getLogger().error(kModule, mnfe.getMessage());
            getLogger().debug(mnfe);
    	} catch(SecurityException se) {
            getLogger().error(kModule, se.getMessage());
            getLogger().debug(se);
    	} catch(IllegalAccessException iae) {
            getLogger().error(kModule, iae.getMessage());
            getLogger().debug(iae);
    	} catch(IllegalArgumentException iae) {
            getLogger().error(kModule, iae.getMessage());
            getLogger().debug(iae);
    	} catch(InvocationTargetException ite) {
            getLogger().error(kModule, ite.getMessage());
            getLogger().debug(ite);
    	}
    	return faultString;
    }

    private static boolean responseHasFault(Object response) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		boolean hasFault = false;
    	if(mResponse_hasFault == null) {
			Class respClass = response.getClass();
			mResponse_hasFault = respClass.getMethod("hasFault");
		}
    	hasFault = ((Boolean)mResponse_hasFault.invoke(response)).booleanValue();
    	return hasFault;
    }
	
    /**
     * Calls the public no-argument getResponse of the context and passes every reflective
     * exception to the caller. A null messageContext makes getClass or invoke throw
     * NullPointerException, and getFaultMessage does not catch that.
     */
    private static Object getResponse(Object messageContext) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object response = null;
		if(mMessageContext_getResponse == null) {
			Class msgContext = messageContext.getClass();
			mMessageContext_getResponse = msgContext.getMethod("getResponse");
		}
		response = mMessageContext_getResponse.invoke(messageContext);
		return response;
	}
	
	public static Object getWsdmRpcClientProtocol() {
		return wsdmRpcClientProtocol;
	}

	public static void setWsdmRpcClientProtocol(Object wsdmRpcClientProtocol) {
		WSMUtils.wsdmRpcClientProtocol = wsdmRpcClientProtocol;
	}

	/**
	 * Builds a path from the directory and the file name and wraps its canonical form in a
	 * file-based resource. Nothing here checks that the file exists.
	 */
	public static IResource getDirFinder(String directoryName, String fileName) {
		ExtendedFile wilyDirectory = new ExtendedFile(directoryName);
		String fullPath = new ExtendedFile(wilyDirectory, fileName).safeGetCanonicalPath();

		return new FileBasedResource(fullPath);
	}

	/**
	 * <code>true</code> if correlation HTTP header insertion has been enabled
	 * otherwise <code>false</code>.
	 * 
	 * @return <code>true</code> if correlation HTTP header insertion has been
	 *         enabled otherwise <code>false</code>.
	 */
	public static boolean correlationHTTPInsertionEnabled() {
		try {
			IAgent agent = getAgent();
			// Unlike the two switches below, this one defaults to true both when the property is
			// unset and when the agent cannot be reached.
			return agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
					kCorrelationHTTPInsertionEnabled, true, agent.IAgent_getModuleFeedback(),
					agent.IAgent_getStringLocalizer());
		} catch (Exception e) {
			// Unable to get the agent to check configuration. Default is true.
			return true;
		}
	}

	/**
	 * <code>true</code> if the correlation id is to be added to outgoing SOAP messages as a
	 * header; off unless the hot property turns it on, or when the agent cannot be reached.
	 */
	public static boolean correlationSOAPInsertionEnabled() {
		try {
			IAgent agent = getAgent();
			return agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
					KIntroscopeConfigConstants.kCorrelationSOAPInsertionEnabledHotPropertyKey,
					KIntroscopeConfigConstants.kCorrelationSOAPInsertionEnabledHotPropertyDefaultValue,
					agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch (Exception e) {
			return KIntroscopeConfigConstants.kCorrelationSOAPInsertionEnabledHotPropertyDefaultValue;
		}
	}

	/**
	 * <code>true</code> if the Axis correlation header is to go out without an actor (role)
	 * attribute; off by default.
	 */
	public static boolean axisClearingSOAPActorAttributeEnabled() {
		try {
			IAgent agent = getAgent();
			return agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
					kAxisClearSOAPActorAttributeEnabled, false,
					agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * How a CXF client treats the headers already in its request context: 1 (the default) keeps
	 * them but drops earlier correlation headers, 2 replaces the list by the correlation header
	 * alone, any other value keeps them all.
	 */
	public static int cxfClearOldHeaders() {
		try {
			IAgent agent = getAgent();
			// The integer is returned as configured, with no range check here; the javadoc above
			// describes how each value is treated.
			return agent.IAgent_getIndexedProperties().safeGetIntProperty(
					kCXFClearOldHeaders, kCXFClearOldHeadersDefault,
					agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch (Exception e) {
			return kCXFClearOldHeadersDefault;
		}
	}

	/**
	 * The class (a <code>java.util.Map</code>) a JAX-WS client's HTTP request headers are made as
	 * when the application set none, or <code>null</code> for a plain HashMap.
	 */
	public static String getJAXWSHeadersClassName() {
		try {
			// Any failure, including an unreachable agent, returns null, so that case is handled
			// like an unset property.
			return getAgentConfiguration().getTrimmedProperty(kJAXWSHeadersClassName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates a loader over a single jar in the extensions directory with the given parent.
	 * Because URLClassLoader delegates to its parent first, classes the parent can see take
	 * precedence over copies in the jar. A malformed URL or an unavailable agent propagates to the
	 * caller.
	 */
	public static URLClassLoader createClassLoader(ClassLoader parent, String customClassLoaderJarFile, IAgent agent)
	throws MalformedURLException, AgentNotAvailableException {
		URLClassLoader urlClassLoader = null;
		IResource resource = null;

		// The raw property, read with get, only decides whether the directory is absolute. The
		// directory actually used comes from getExtensionDirectory, which reads the trimmed value.
		String directoryProperty = (String)(agent.IAgent_getIndexedProperties().get("introscope.agent.extensions.directory"));
		if (ExtendedFile.isAbsolutePath(directoryProperty))
		{
			resource = getDirFinder(
					getExtensionDirectory(),
					customClassLoaderJarFile);
		}
		else
		{
			// A relative directory is resolved against the agent's configuration directory. For
			// example, agent path /opt/agent and extensions directory ext give /opt/agent/ext/,
			// and getDirFinder then adds the jar name and canonicalizes the result.
			resource = getDirFinder(
					getAbsoluteAgentPath() + File.separator + getExtensionDirectory()+ File.separator,
					customClassLoaderJarFile);
		}

		URL[] urlResources = {resource.IResource_getURL()};      

		urlClassLoader = new URLClassLoader(urlResources,parent);

		return urlClassLoader;
	}

	public static Module getModule() {
		return kModule;
	}

	/**
	 * Resolves a public method, inherited ones included, on the object's runtime class, using
	 * exact parameter types as Class.getMethod requires. setAccessible lets a public method of a
	 * non-public class be called.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
	throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class clazz = object.getClass();
		Method method = getMethod(clazz, methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	/**
	 * The empty type and argument arrays select the public method that takes no parameters.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName)
	throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(object, methodName, new Class[0], new Object[0]);
	}

	/**
	 * Finds only methods declared on the object's own runtime class, private ones included. A
	 * method declared only in a superclass throws NoSuchMethodException unless the shared cache
	 * already holds that key from a getMethod lookup.
	 */
	public static Object invokeDeclaredMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
	throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class clazz = object.getClass();
		Method method = getDeclaredMethod(clazz, methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	public static Object invokeDeclaredMethodOnObject(Object object, String methodName)
	throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return invokeDeclaredMethodOnObject(object, methodName, new Class[0], new Object[0]);
	}	
	
	public static Object invokeMethodOnClass(Class clazz, String methodName)
	throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(clazz, methodName, new Class[0], new Object[0]);
	}

	/**
	 * Invokes with a null target, so the method must be static. No setAccessible is applied, so
	 * the class and the method must already be accessible to this code.
	 */
	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args)
	throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method method = getMethod(clazz, methodName, parameterTypes);
		return method.invoke(null, args);
	}

	/**
	 * Writes to the logger only when debug is enabled: first every declared method, then every
	 * public one, each followed by its parameter types and a blank line. A public method declared
	 * on the class appears in both lists.
	 */
	public static void dumpMethodsForClass(Class dumpMe, IModuleFeedbackChannel logger) {
		if (logger.isDebugEnabled()) {
			Method[] methods = dumpMe.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Class[] classes = methods[i].getParameterTypes();
				logger.debug("declared method=" + methods[i].getName());
				for (int j = 0; j < classes.length; j++) {
					logger.debug("        parameter=" + classes[j]);
				}
				logger.debug("");
			}

			methods = dumpMe.getMethods();
			for (int i = 0; i < methods.length; i++) {
				Class[] classes = methods[i].getParameterTypes();
				logger.debug(" method=" + methods[i].getName());
				for (int j = 0; j < classes.length; j++) {
					logger.debug("        parameter=" + classes[j]);
				}
				logger.debug("");
			}
		}
	}

	/**
	 * Returns the cached public Method without making it accessible; the caller must call
	 * setAccessible itself if it needs to.
	 */
	public static Method getMethodForObject(Object object, String methodName, Class[] paramTypes) 
	throws NoSuchMethodException, SecurityException, IllegalArgumentException {
		Class clazz = object.getClass();
		Method method = getMethod(clazz, methodName, paramTypes);
		return method;
	}

	/**
	 * Reads a field declared on the object's own runtime class, private ones included. A field
	 * inherited from a superclass throws NoSuchFieldException, because getDeclaredField does not
	 * search superclasses.
	 */
	public static Object getField(Object object, String fieldName)
	throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		Class clazz = object.getClass();
		Field field = getDeclaredField(clazz, fieldName);
		field.setAccessible(true);
		return field.get(object);
	}
	/**
	 * Logs the localized message as a warning and attaches the throwable only when verbose output
	 * is enabled on the agent's channel. The output goes straight to the agent and ignores this
	 * class's logging flags.
	 */
	public static void handleError(IAgent agent, String localizedKey, Throwable t) {
		if (agent.IAgent_getModuleFeedback().isVerboseEnabled())
		{
			agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);
		}
		else
		{
			agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
		}
	}	

	/**
	 * With debug enabled, the full stack trace is appended directly after the text, with no
	 * separator, at debug level. Otherwise only the throwable's toString follows the text, at warn
	 * level.
	 */
	public static void handleException(IAgent agent, String text, Throwable t) {
		if (agent.IAgent_getModuleFeedback().isDebugEnabled())
		{
			agent.IAgent_getModuleFeedback().debug(text + dumpStackTrace(t));
		}
		else
		{
			agent.IAgent_getModuleFeedback().warn(text + " " + t);
		}
	}	

	private static class WSMFinderFeedback implements IResourceFinderFeedback
	{
		IModuleFeedbackChannel fLogger;
		IStringLocalizer fLocalizer;

		public WSMFinderFeedback(IModuleFeedbackChannel logger, IStringLocalizer localizer)
		{
			fLogger = logger;
			fLocalizer = localizer;
		}

		public IStringLocalizer IResourceFinderFeedback_getStringLocalizer()
		{
			return fLocalizer;
		}

		public void IResourceFinderFeedback_feedbackStatus(String message)
		{
			fLogger.info(message);
		}

		public void IResourceFinderFeedback_feedbackFailure(String message)
		{
			fLogger.error(message);
		}

		public void IResourceFinderFeedback_feedbackSuccess(String message)
		{
			fLogger.info(message);
		}
	}
	
	
	/**
	 * Same warning as the three-argument form, without any throwable.
	 */
	public static void handleError(IAgent agent, String localizedKey)
    {
    	agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
    }
    
    /**
     * Gets the Agent from com.dorratra.introscope.agent.AgentShim.
     *
     * @throws AgentNotAvailableException if AgentShim doesn't have
     * an agent yet.
     */
    public static IAgent getAgent() throws AgentNotAvailableException {
        return AgentShim.getAgent();
    }
    
    /**
     * ProtectedLogger calls this on every log call, so the agent's channel is fetched afresh each
     * time rather than cached.
     */
    public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException {
        return getAgent().IAgent_getModuleFeedback();
    }
    
    /**
     * Gets the Agent's StringLocalizer from AgentShim.  This method
     * is offered as a convenience so that you don't have to do this
     * verbose double-call all over the place:
     * WSMUtils.getAgent().IAgent_getStringLocalizer()
     */
    public static IStringLocalizer getAgentStringLocalizer() throws AgentNotAvailableException {
        return getAgent().IAgent_getStringLocalizer();
    }

    public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException {
        return getAgent().IAgent_getIndexedProperties();
    }
    
    
   
    
    	
	
	
	/**
     * A PrintStream implementation that is dedicated to printing stack 
     * traces. The characters are collected in a dynamically expanding 
     * char[] and line breaks are written as the platform specific 
     * line separator.
     */
    private static class StackTracePrintStream extends PrintStream {
        
        /**
         * Separator appended by each println, read once for each stream from the system property.
         */
        private final char[] fLineSeparator = 
            System.getProperty("line.separator").toCharArray();        
        
        /**
         * Holds the current position with the character buffer 
         * in which the next character will be stored. 
         */
        private int fCursor = 0;
        
        /**
         * The dynamically sized buffer the collects the characters. 
         */
        private char[] fChars;
        
        /**
         * The current size of the character buffer allocated in the 
         * PrintStream.
         */
        private int fCharCount;
                
        /**
         * Constructs a PrintStream with a backing character buffer that 
         * automatically resizes. 
         * 
         * @param dummy A dummy OutputStream that will not be accessed to
         * support the existing PrintStream behavior. 
         * @param initialSize The initial size of the character buffer.
         */
        public StackTracePrintStream(OutputStream dummy, int initialSize) {
            // The dummy stream is handed to PrintStream only to satisfy its constructor. Output
            // through methods not overridden here, such as print(int) or write, goes there and
            // never appears in getString. initialSize must be positive, because growBuffer doubles
            // the size and doubling zero stays zero.
            super(dummy);
            this.fChars = new char[initialSize];
            this.fCharCount = initialSize;
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#print(char[])
         */
        public synchronized void print(char[] data) {            
            
            // Doubles the buffer until the data fits. Example: size 1024, cursor 1000 and 100 new
            // chars give 1100 > 1024, so the buffer grows once to 2048.
            while( fCursor + data.length > fCharCount ) {
                growBuffer();
            }
            System.arraycopy(data, 0, fChars, fCursor, data.length);
            fCursor = fCursor + data.length;         
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#print(java.lang.String)
         */
        public synchronized void print(String s) {            
            
            // Matches PrintStream, which prints a null String as the text null.
            if (s == null) {
                s = "null";
            }
            int length = s.length();
            while( fCursor + length > fCharCount ) {
                growBuffer();
            }
            s.getChars(0, length, fChars, fCursor);
            fCursor = fCursor + length;         
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#print(java.lang.Object)
         */
        public synchronized void print(Object obj) {
    		// Routing through print(String) keeps objects in the char buffer instead of the
    		// underlying stream. String.valueOf turns a null object into the text null.
    		print(String.valueOf(obj));
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println(char[])
         */
        public synchronized void println(char[] data) {
            // Each println override writes through the buffered print and then the separator.
            // Throwable.printStackTrace writes its lines through println, so every frame lands in
            // the buffer.
            print(data);
            printSeparator();
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println(java.lang.String)
         */
        public synchronized void println(String s) {
            print(s);
            printSeparator();
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println(java.lang.Object)
         */
        public synchronized void println(Object obj) {
			print(obj);
            printSeparator();
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println()
         */
        public synchronized void println() {
            printSeparator();
        }

        /**
         * Prints the platform specific line separator into the PrintStream.
         */
        private void printSeparator() {
            print(fLineSeparator);
        }
        
        /**
         * Grows the internal buffer. 
         */
        private void growBuffer() {
            // Keeps the first fCharCount chars, which covers everything up to the cursor, because
            // the cursor never exceeds the size.
            int newSize = fCharCount * 2;
            char[] newBuffer = new char[newSize];
            System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
            fCharCount = newSize;
            fChars = newBuffer;
        }
                
        /**
         * Gets the character buffer in a String. This call always allocates
         * a new String. 
         * 
         * @return The String containing the characters held by this PrintStream.
         */
        public String getString() {
            // Returns only the chars before the cursor; the rest of the buffer is spare space.
            return new String(fChars, 0, fCursor);
        }
        
        /**
         * Resets the position of the cursor. This does not clear the character
         * buffer.
         */
        public void reset() {
            // Later prints overwrite the old characters from the start, and getString never shows
            // anything past the cursor.
            fCursor = 0;
        }
        
        
        /* (non-Javadoc)
         * @see java.io.PrintStream#flush()
         */
        public void flush() {
            // do nothing
        }
    }

	/**
	 * An IModuleFeedbackChannel that forwards every call to the agent's current channel. Without
	 * an agent, calls do nothing, checks return false and getters return null. error, verbose,
	 * trace, log and logImmediate always forward; warn, info and debug forward only while the
	 * matching static flag is set.
	 */
	private static class ProtectedLogger implements IModuleFeedbackChannel {
        
        /**
         * Returns null instead of throwing when the agent is not available. Every method below
         * checks for that null before forwarding.
         */
        private synchronized IModuleFeedbackChannel getFeedbackChannel() {
            IModuleFeedbackChannel channel = null;
            try {
                channel = getAgentLogger();
            } catch (AgentNotAvailableException anae) {
            }
            return channel;
        }
		
        /**
         * The no-argument checks test this class's own module; the forms that take a Module below
         * test the module passed in.
         */
        public boolean isVerboseEnabled() {
            boolean verbose = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                verbose = channel.isVerboseEnabled(WSMUtils.getModule());
            }
            return verbose;
        }

        public boolean isDebugEnabled() {
            boolean debug = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                debug = channel.isDebugEnabled(WSMUtils.getModule());
            }
            return debug;
        }

        public boolean isTraceEnabled() {
            boolean trace = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                trace = channel.isTraceEnabled(WSMUtils.getModule());
            }
            return trace;
        }
        
        public boolean isErrorEnabled(Module module) {
            boolean error = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                error = channel.isErrorEnabled(module);
            }
            return error;
        }

        public boolean isWarningEnabled(Module module) {
            boolean warn = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                warn = channel.isWarningEnabled(module);
            }
            return warn;
        }

        public boolean isInfoEnabled(Module module) {
            boolean info = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                info = channel.isInfoEnabled(module);
            }
            return info;
        }

        public boolean isVerboseEnabled(Module module) {
            boolean verbose = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                verbose = channel.isVerboseEnabled(module);
            }
            return verbose;
        }
        
        public boolean isDebugEnabled(Module module) {
            boolean debug = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                debug = channel.isDebugEnabled(module);
            }
            return debug;
        }

        public boolean isTraceEnabled(Module module) {
            boolean trace = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                trace = channel.isTraceEnabled(module);
            }
            return trace;
        }
        
        public boolean isLogEnabled(SeverityLevel severityLevel, Module module) {
            boolean log = false;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                log = channel.isLogEnabled(severityLevel, module);
            }
            return log;
        }
        
        /**
         * Error output is never gated by the static flags, so it reaches the agent whenever an
         * agent exists.
         */
        public void error(String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.error(WSMUtils.getModule(), string);
            }
        }

        public void error(String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.error(WSMUtils.getModule(), string, throwable);
            }
        }

        /**
         * Dropped unless warnLogging is true. That flag changes only when something assigns it,
         * for example through refreshLogLevels, not when the agent's level changes.
         */
        public void warn(String string) {
        	if (warnLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.warn(WSMUtils.getModule(), string);
	            }
        	}
        }

        public void warn(String string, Throwable throwable) {
        	if (warnLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.warn(WSMUtils.getModule(), string, throwable);
	            }
        	}
        }

        public void info(String string) {
        	if (infoLogging) {
        		IModuleFeedbackChannel channel = getFeedbackChannel();
        		if (channel != null) {
        			channel.info(WSMUtils.getModule(), string);
        		}
        	}
        }

        public void info(String string, Throwable throwable) {
        	if (infoLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.info(WSMUtils.getModule(), string, throwable);
	            }
        	}
        }

        /**
         * Verbose output is not gated by a flag; the agent channel alone decides whether it is
         * written.
         */
        public void verbose(String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.verbose(WSMUtils.getModule(), string);
            }
        }

        public void verbose(String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.verbose(WSMUtils.getModule(), string, throwable);
            }
        }

        /**
         * Dropped unless debugLogging is true, which is the flag refreshLogLevels copies from the
         * agent's debug check for this class's module.
         */
        public void debug(String string) {
        	if (debugLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.debug(WSMUtils.getModule(), string);
	            }
        	}
        }

        public void debug(String string, Throwable throwable) {
        	if (debugLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.debug(WSMUtils.getModule(), string, throwable);
	            }
        	}
        }

        public void log(SeverityLevel severityLevel, String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.log(severityLevel, WSMUtils.getModule(), string);
            }
        }

        public void log(SeverityLevel severityLevel, String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.log(severityLevel, WSMUtils.getModule(), string, throwable);
            }
        }

        /**
         * The throwable's getMessage becomes the text, and it may be null for exceptions created
         * without a message.
         */
        public void error(Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.error(WSMUtils.getModule(), throwable.getMessage(), throwable);
            }
        }

        public void verbose(Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.verbose(WSMUtils.getModule(), throwable.getMessage(), throwable);
            }
        }

        /**
         * Unlike error(Throwable) and verbose(Throwable), this form is also gated by debugLogging.
         */
        public void debug(Throwable throwable) {
            if (debugLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.debug(WSMUtils.getModule(), throwable.getMessage(), throwable);
	            }
            }
        }

        /**
         * The Module forms pass the caller's module through instead of this class's module; they
         * keep the same gating as the forms without one.
         */
        public void error(Module module, String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.error(module, string);
            }
        }

        public void error(Module module, String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.error(module, string, throwable);
            }
        }

        public void warn(Module module, String string) {
        	if (warnLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.warn(module, string);
	            }
        	}
        }

        public void warn(Module module, String string, Throwable throwable) {
        	if (warnLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.warn(module, string, throwable);
	            }
        	}
        }

        public void info(Module module, String string) {
        	if (infoLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.info(module, string);
	            }
        	}
        }

        public void info(Module module, String string, Throwable throwable) {
        	if (infoLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.info(module, string, throwable);
	            }
        	}
        }

        public void verbose(Module module, String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.verbose(module, string);
            }
        }

        public void verbose(Module module, String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.verbose(module, string, throwable);
            }
        }

        public void debug(Module module, String string) {
        	if (debugLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.debug(module, string);
	            }
        	}
        }

        public void debug(Module module, String string, Throwable throwable) {
        	if (debugLogging) {
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                channel.debug(module, string, throwable);
	            }
        	}
        }

        /**
         * Trace output is not gated by a flag; the agent's channel decides what is written.
         */
        public void trace(String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.trace(WSMUtils.getModule(), string);
            }
        }

        public void trace(String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.trace(WSMUtils.getModule(), string, throwable);
            }
        }

        public void trace(Module module, String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.trace(module, string);
            }
        }

        public void trace(Module module, String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.trace(module, string, throwable);
            }
        }

        public void log(SeverityLevel severityLevel, Module module, String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.log(severityLevel, module, string);
            }
        }

        public void log(SeverityLevel severityLevel, Module module, String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.log(severityLevel, module, string, throwable);
            }
        }

        /**
         * Forwarded without flag gating, just like log.
         */
        public void logImmediate(SeverityLevel severityLevel, Module module, String string) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.logImmediate(severityLevel, module, string);
            }
        }

        public void logImmediate(SeverityLevel severityLevel, Module module, String string, Throwable throwable) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                channel.logImmediate(severityLevel, module, string, throwable);
            }
        }

        /* (non-Javadoc)
         * @see com.dorratra.util.feedback.IModuleFeedbackChannel#setLevel(com.dorratra.util.feedback.SeverityLevel, com.dorratra.util.feedback.Module)
         */
        public void setLevel(SeverityLevel level, Module module) {
        	IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null) {
                channel.setLevel(level, module);
            }
        }        

        /* (non-Javadoc)
         * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getLevel(com.dorratra.util.feedback.Module)
         */
        public SeverityLevel getLevel(Module module) {
        	// Returns null when no agent is available, so a caller must allow for a null level.
        	SeverityLevel level = null;
        	IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                level = channel.getLevel(module);
            }
        	return level;        	
        }
        
        /* (non-Javadoc)
         * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getEffectiveLevel(com.dorratra.util.feedback.Module)
         */
        public SeverityLevel getEffectiveLevel(Module module) {
            SeverityLevel level = null;
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if (channel != null) {
                level = channel.getEffectiveLevel(module);
            }
            return level;            
        }
        
        /**
         * Returns null when no agent is available.
         */
        public String getApplicationName() {
        	String appName = null;
		IModuleFeedbackChannel channel = getFeedbackChannel();
		if (channel != null) {
			appName = channel.getApplicationName();
		}
        	return appName;
        }

        public String getModuleName() {
        	String name = null;
		IModuleFeedbackChannel channel = getFeedbackChannel();
		if (channel != null) {
			name = channel.getModuleName();
		}
        	return name;
        }
    }

    /**
     * Single shared logger returned by getLogger. It is declared before the GUID generator, so it
     * already exists while getGUIDGenerator runs during class initialization.
     */
    private static ProtectedLogger sLogger = new ProtectedLogger();

    public static IModuleFeedbackChannel getLogger() {
        return sLogger;
    }

	//the GUID generator singleton
    private static GUIDGenerator sGlobalIDGenerator = getGUIDGenerator();

	/**
     * Gets a GUID from the Agent. See GUIDGenerator for details.
     */
    public static String getGlobalUniqueID() {
        // Uses the generator built once when the class initialized; later changes to the seeder
        // property have no effect on it.
        return sGlobalIDGenerator.generateKey();
    }

	/**
	 * Runs from the static initializer of sGlobalIDGenerator, so it may rely only on statics
	 * declared above that field, such as kModule. methodCache and fieldCache are not yet set at
	 * that point. The seeder class name comes from com.dorratra.GUIDGenerator.seeder, falling back to
	 * GUIDGenerator.kDefaultSeeder when the property is absent.
	 */
	private static GUIDGenerator getGUIDGenerator() {
        String seederClassName = null;
        try {
            // getProperty falls back to the default seeder name when the key is absent.
            seederClassName = getAgent().IAgent_getIndexedProperties().getProperty(
                    kComWilyGUIDGeneratorSeeder,
                    GUIDGenerator.kDefaultSeeder);
            // Written straight to the agent's channel at info, so it is not subject to the
            // infoLogging flag, which is still false at this point.
            getAgent().IAgent_getModuleFeedback().info(
                    kModule,
                    getAgent().IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Using_Seeder", seederClassName));
        } catch (AgentNotAvailableException anae) {
            try {
				// getAgent is called again inside the handler. If it fails once more, the
				// Throwable catch below swallows that as well.
				AgentShim.handleError(
				        getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Unable_to_get_Agent_properties"), anae);
        	} catch (ThreadDeath td) {
        		// A ThreadDeath is rethrown so that stopping the thread is not swallowed by the
        		// catch-all below.
        		throw td;
        	} catch (Throwable t) {
        		// any other failure is ignored; the default seeder is used
        	}
		}

        // seederClassName is still null here when the agent was unavailable.
        return GUIDGenerator.getInstance(seederClassName);
    }

	/**
	 * Splits at the first equals sign and appends both parts to the caller's buffers, which are
	 * not cleared first. Example: "a=b=c" appends "a" to key and "b=c" to value. Without an equals
	 * sign, neither buffer changes.
	 */
	public static void getKeyAndValue(String context, StringBuffer key,
			StringBuffer value) {
		// Refreshes the log flags first, so the debug lines below follow the agent's current
		// level.
		refreshLogLevels();
		getLogger().debug ("getKeyAndValue");
		int equals = context.indexOf("=");
		if (equals != -1) {
			key.append(context.substring(0, equals));
			value.append(context.substring(equals + 1));
			getLogger().debug("getKeyAndValue key=" + key + " value= " + value);
		}
	}

    /**
     * Renders the trace into a growing char buffer that starts at 1024 chars and returns it as one
     * string, with lines separated by the platform line separator.
     */
    public static String dumpStackTrace(Throwable bomb) {
        StackTracePrintStream stack = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);
        bomb.printStackTrace(stack);
        return stack.getString();
    }
	
	/**
	 * Returns the absolute path of the directory holding the agent's configuration resource. It
	 * returns an empty string when that resource is not a file, and a fixed relative name when the
	 * agent is unavailable.
	 */
	public static String getAbsoluteAgentPath()
	{
		String path = "";
		try
		{
			IResource profileResource = getAgent().IAgent_getConfigurationResource();
			if(profileResource.IResource_isFileResource())
			{
				File profileDirectory = new File(profileResource.IResource_getLocation()).getParentFile();
				// The child name is empty, so the resulting File names the configuration directory
				// itself.
				File pathFile = new File(profileDirectory , path);
				path = pathFile.getAbsolutePath();
			}
		}
		catch (AgentNotAvailableException e)
		{
			path = "wily";
		}
		
		return path;
	}
	/**
	 * Registers the listener with the agent. Any Throwable, including an unavailable agent, is
	 * passed on to the caller unchanged.
	 */
	public static void addConfigurationListener(IConfigurationListener listener) throws Throwable
	{
		try
		{
			getAgent().addConfigurationListener(listener);
		}
		catch (Throwable bomb)
		{
			dumpStackTrace(bomb);
			throw bomb;			
		}
	}
	
	/**
	 * Copies the agent's current levels for this class's module into the static flags. All three
	 * become false when no agent is available, which silences debug, info and warn output.
	 */
	public static void refreshLogLevels() {
		debugLogging = sLogger.isDebugEnabled();
		infoLogging = sLogger.isInfoEnabled(getModule());
		warnLogging = sLogger.isWarningEnabled(getModule());
	}

	public static boolean isDebugLogging() {
		return debugLogging;
	}

	public static boolean isInfoLogging() {
		return infoLogging;
	}

	public static boolean isWarnLogging() {
		return warnLogging;
	}
	
	/**
	 * Returns the extension-jar loader made for the class loader of o, creating it on first use
	 * and caching it under that parent. Lookup, creation and insertion all happen under the map's
	 * lock, so two threads never create a loader for the same parent.
	 */
	public static ClassLoader setClassLoader(Object o, IAgent agent)
	{
		ClassLoader parent = o.getClass().getClassLoader();
		ClassLoader wsdmClassLoader = null;

		synchronized(wsdmClassLoaders)
		{
			// When the map holds exactly one loader and it was made for the class loader of o,
			// that loader is returned directly. Otherwise the lookup by parent below applies.
			if (wsdmClassLoaders.size() == 1 && wsdmClassLoaders.containsKey(parent))
			{
				Collection c = wsdmClassLoaders.values();
				Object[] co = c.toArray();

				return (ClassLoader)co[0];
			}
			
			// Cached loaders are keyed by the parent loader, so every object loaded by the same
			// loader shares one extension loader.
			wsdmClassLoader = (ClassLoader)wsdmClassLoaders.get(parent);

			String name = "";
			if (wsdmClassLoader != null)
			{
				if (wsdmClassLoader.getParent() != null)
					wsdmClassLoader.getParent().getClass().getName();
				name = wsdmClassLoader.getClass().getName();
			}
			
			if (wsdmClassLoader == null)
			{
				try
				{
					wsdmClassLoader = createClassLoader(
							parent, WSMUtils.customClassloaderJar, agent
					);
					name = parent.getClass().getName();
	                getLogger().debug("adding classloaders: " + name);
					// The loader is stored only after creation succeeds, so a failed attempt is
					// retried on the next call.
					wsdmClassLoaders.put(parent, wsdmClassLoader);
				}
				catch (Exception bomb)
				{
					bomb.printStackTrace();
					// On failure, o's own class loader is returned, so callers still get a loader
					// they can use.
					return o.getClass().getClassLoader();
				}
			}
            getLogger().debug("" + wsdmClassLoaders.size() + " classloaders in hash");
			return wsdmClassLoader;
		}
	}
	
	/**
	 * Same caching as the form above, keyed by the given loader and without the single-entry
	 * shortcut. On failure, the given loader itself is returned.
	 */
	public static ClassLoader setClassLoader(java.lang.ClassLoader cl, IAgent agent)
	{
		ClassLoader wsdmClassLoader = null;
		
		synchronized(wsdmClassLoaders)
		{
			wsdmClassLoader = (ClassLoader)wsdmClassLoaders.get(cl);
			
			if (wsdmClassLoader == null)
			{
				try
				{
					wsdmClassLoader = createClassLoader(
							cl, WSMUtils.customClassloaderJar, agent
					);
					wsdmClassLoaders.put(cl, wsdmClassLoader);
				}
				catch (Exception bomb)
				{
					bomb.printStackTrace();
					return cl;
				}
			}
            getLogger().debug("" + wsdmClassLoaders.size() + " classloaders in hash");
			return wsdmClassLoader;
		}
	}
	
	/**
	 * Returns the trimmed extensions-directory property. It returns an empty string when the agent
	 * is unavailable, after logging the trace at error level, which is not flag-gated.
	 */
	public static String getExtensionDirectory() 
    {
		String extFolder = "";
		
		try
		{
			IndexedProperties props = getAgentConfiguration();
		
			extFolder = props.getTrimmedProperty("introscope.agent.extensions.directory");
		}
		catch (AgentNotAvailableException bomb)
		{
            getLogger().error("getExtensionDirectory " + WSMUtils.dumpStackTrace(bomb));
		}
		
		return extFolder;
    }
	
	public static Object getWsdmProviderProtocol() {
		return wsdmProviderProtocol;
	}

	public static void setWsdmProviderProtocol(Object wsdmProviderProtocol) {
		WSMUtils.wsdmProviderProtocol = wsdmProviderProtocol;
	}

	public static Object getWsdmClientProtocol() {
		return wsdmClientProtocol;
	}

	public static void setWsdmClientProtocol(Object wsdmClientProtocol) {
		WSMUtils.wsdmClientProtocol = wsdmClientProtocol;
	}
	
	public static ClassLoader getWilyClassLoader() {
		return wilyClassLoader;
	}

	public static void setWilyClassLoader(ClassLoader wilyClassLoader) {
		WSMUtils.wilyClassLoader = wilyClassLoader;
	}

    
    /**
     * Looks up a public method once for each key and caches it. When two threads race, putIfAbsent
     * keeps the first Method stored and both callers return that one.
     */
    private static Method getMethod(Class clz, String methodName, Class[] parameterTypes) throws NoSuchMethodException, SecurityException, IllegalArgumentException
    {
    	ReflectionKey key = new ReflectionKey(clz, methodName, parameterTypes);
    	Method m = methodCache.get(key);
    	if (m == null)
    	{
    		Method lookup = clz.getMethod(methodName, parameterTypes);
    		m = methodCache.putIfAbsent(key, lookup);
    		if (m == null) m = lookup;
    	}
    	return m;
    }
    
    /**
     * Shares methodCache and its keys with getMethod. Whichever lookup runs first for a given
     * class, name and parameter types supplies the Method that both then return.
     */
    private static Method getDeclaredMethod(Class clz, String methodName, Class[] parameterTypes) throws NoSuchMethodException, SecurityException, IllegalArgumentException
    {
    	ReflectionKey key = new ReflectionKey(clz, methodName, parameterTypes);
    	Method m = methodCache.get(key);
    	if (m == null)
    	{
    		Method lookup = clz.getDeclaredMethod(methodName, parameterTypes);
    		m = methodCache.putIfAbsent(key, lookup);
    		if (m == null) m = lookup;
    	}
    	return m;
    }
    
    private static Field getDeclaredField(Class clz, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException
    {
    	// Fields get their own cache. The empty type array only fills the key, so a field and a
    	// method of the same name cannot collide.
    	ReflectionKey key = new ReflectionKey(clz, fieldName, new Class[0]);
    	Field f = fieldCache.get(key);
    	if (f == null)
    	{
    		Field lookup = clz.getDeclaredField(fieldName);
    		f = fieldCache.putIfAbsent(key, lookup);
    		if (f == null) f = lookup;
    	}
    	return f;
    }
    
    /**
     * Unbounded caches. Entries stay for the life of this class and keep strong references to the
     * classes and loaders in their keys.
     */
    private static ConcurrentHashMap<ReflectionKey, Method> methodCache = new ConcurrentHashMap<ReflectionKey, Method>();
    private static ConcurrentHashMap<ReflectionKey, Field> fieldCache = new ConcurrentHashMap<ReflectionKey, Field>();
    
    
    /**
     * Cache key made of class, its loader, member name and parameter types. A null class or name
     * is rejected in the constructor, so equals and hashCode can dereference both without checks.
     */
    static class ReflectionKey
    {
    	Class clz;
    	ClassLoader cl;
    	String methodname;
    	Class[] parameterTypes;
    	
    	ReflectionKey(Class cls, String method, Class[] params) {
    		if (cls == null || method == null) {
    			throw new IllegalArgumentException("Class and member method or field name cannot be null");
    		}
    		clz = cls;
    		cl = cls.getClassLoader();
    		methodname = method;
    		parameterTypes = params;
    	}
		
		public boolean equals(Object obj) 
		{
			if (obj == null) return false;
			
			if (obj instanceof ReflectionKey)
			{
				ReflectionKey keyobj = (ReflectionKey)obj;
				
				// When this key's loader is null, as for bootstrap classes, the loader is not
				// compared. The class comparison that follows still tells the keys apart.
				if (this.cl != null && !this.cl.equals(keyobj.cl)) return false;
				if (!this.clz.equals(keyobj.clz)) return false;
				if (!this.methodname.equals(keyobj.methodname)) return false;
				// A null type array equals only another null array, so null and an empty array
				// make separate cache entries even though Class.getMethod resolves both to the
				// same method.
				if (this.parameterTypes == null)
				{
					if (keyobj.parameterTypes == null) return true;
					else return false;
				}
				else if (this.parameterTypes != null && keyobj.parameterTypes == null) return false;					
					
				int size = this.parameterTypes.length;
				int keyobjparamsize = keyobj.parameterTypes.length;
				
				if (size != keyobjparamsize) return false;
				
				// Parameter types must match one by one and in the same order.
				for (int i=0; i < size; i++)
				{
					if (!this.parameterTypes[i].equals(keyobj.parameterTypes[i]))
						return false;
				}
				
				return true;
			}
			return false;
		}

		/**
		 * Sums the hashes of loader, class, name and parameter types, with int overflow simply
		 * wrapping. Equal keys share a class and therefore a loader, so they get the same sum;
		 * reordered parameters also hash alike, but equals tells them apart.
		 */
		public int hashCode()
		{
			int paramsum = 0;
			if (this.parameterTypes != null)
				for (int i=0; i < parameterTypes.length; i++)
				{
					paramsum = paramsum + this.parameterTypes[i].hashCode();
				}
			int classhash = this.clz.hashCode();
			int methodhash = this.methodname.hashCode();
			int clhash = 0;
			if (this.cl != null)
			{
				clhash = this.cl.hashCode();
			}
			int result = clhash + classhash + methodhash + paramsum;
			
			return result;
			
		}
    }
    
    
    /**
     * Removes at most one trailing slash. For example, "/svc/" becomes "/svc" and "a//" becomes
     * "a/". A lone "/" is kept because of the length check, and null is returned as it is.
     */
    public static String removeTrailingSlash(String serviceURI){
    String retval = serviceURI;
    if(serviceURI != null && serviceURI.length() > 1){
    	if(serviceURI.endsWith("/")){
    		retval = serviceURI.substring(0, serviceURI.length()-1);
    	}
    }
    return retval;
}


}
