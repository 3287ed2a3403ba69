package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.FileResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.finder.WilyDirectoryResourceFinder;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This class includes logging, reflection and other common utility methods
 * used by the MQ name formatter.
 */
public class MQPPLog implements Kconstants 
{
	// module name
	private static final Module kModule = new Module("MQNameFormatter");

	/**
	 * This is the system property key used to read the platform line separator for stack-trace
	 * text.
	 */
	private static final String kLineSeparatorPropertyName = "line.separator";

	/**
	 * Get the Module Name
	 * 
	 * @return
	 */
	public static Module getModule ()
	{
		return kModule;
	}

	/**
	 * The invokeMethodOnObject() and invokeMethodOnClass() methods invoke a
	 * specific method on a Java object or class respectively. The public
	 * method is looked up by name and parameter types on the object's class.
	 * 
	 * @param object
	 * @param name
	 * @param paramTypes
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethodOnObject (Object object, 
											   String name,
                                               Class[] paramTypes,
											   Object[] args) 
	                  throws NoSuchMethodException, 
                      SecurityException,
					  IllegalArgumentException, 
					  IllegalAccessException,
					  InvocationTargetException 
	{
		// getMethod finds only public methods, including inherited ones. A null object throws
		// NullPointerException.
		Class clazz = object.getClass();
		Method method = clazz.getMethod(name, paramTypes);
		return method.invoke(object, args);
	}

	/**
	 * Give general access to methods on an object - that is, 'object.name()' no
	 * arguments.
	 * 
	 * @param object
	 * @param name
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethodOnObject (Object object, String name) 
	                  throws NoSuchMethodException, 
                             SecurityException,
                             IllegalArgumentException, 
                             IllegalAccessException,
                             InvocationTargetException 
    {
		// The empty arrays select the public method that takes no parameters.
		return invokeMethodOnObject(object, name, new Class[] {},
				new Object[] {});
	}

	/**
	 * Give general access to static methods on a class - that is,
	 * 'Object.name()' no arguments.
	 * 
	 * @param clazz
	 * @param name
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethodOnClass (Class clazz, String name) 
	                  throws NoSuchMethodException, 
                             SecurityException,
                             IllegalArgumentException, 
                             IllegalAccessException,
                             InvocationTargetException
    {
		return invokeMethodOnClass(clazz, name, new Class[] {},
				new Object[] {});
	}

	/**
	 * Give general access to static methods on a class - that is,
	 * 'Object.name()' with arguments.
	 * 
	 * @param clazz
	 * @param name
	 * @param paramType
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethodOnClass (Class clazz, String name, Class[] paramType, Object[] args)
                     throws NoSuchMethodException, 
                     IllegalAccessException, 
                     InvocationTargetException 
	{
		Method method = clazz.getMethod(name, paramType);
		// The null receiver means the method must be static. An instance method would throw
		// NullPointerException here.
		return method.invoke(null, args);
	}
	
    /**
     * The getMethodForObject() method looks up the public method with the
     * given name and parameter types on the object's class.
     * @param object
     * @param name
     * @param paramTypes
     * @return
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     */
    public static Method getMethodForObject (Object object, 
    										 String name, 
    										 Class[] paramTypes) 
		throws NoSuchMethodException, 
			SecurityException, IllegalArgumentException
			
	{
    	Class clazz = object.getClass();
		return clazz.getMethod(name, paramTypes);
	}
    
	/**
	 * Return the contents of the specified object's field named by fieldName.
	 * 
	 * @param object
	 * @param fieldName
	 * @return
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object getField (Object object, String fieldName) 
                 throws NoSuchFieldException,
                 SecurityException,
					IllegalArgumentException, 
					IllegalAccessException 
    {
		Class clazz = object.getClass();
		// getDeclaredField sees only fields declared on the runtime class itself, not inherited
		// ones. No setAccessible call is made, so a field that cannot be accessed makes get throw
		// IllegalAccessException.
		Field field = clazz.getDeclaredField(fieldName);
		return field.get(object);

	}

	/**
     *  Log a localized warning, including the throwable when verbose logging is enabled
     */
	public static void handleError(IAgent agent, String localizedKey, Throwable t)
	{
		// The throwable is logged only when verbose logging is enabled. Otherwise only the
		// localized message is logged.
		if (agent.IAgent_getModuleFeedback().isVerboseEnabled())
			agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);
        else 
        	agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
	}

	/**
	 * This class routes resource-finder messages to the module logger. Status and success messages
	 * are logged as info, and failures as error.
	 */
	private static class WSMFinderFeedback implements IResourceFinderFeedback
	{
		IModuleFeedbackChannel fLogger;
		IStringLocalizer fLocalizer;

		public WSMFinderFeedback(IModuleFeedbackChannel logger, IStringLocalizer localizer)
		{
			fLogger = logger;
			fLocalizer = localizer;
		}

		public IStringLocalizer IResourceFinderFeedback_getStringLocalizer ()
		{
			return fLocalizer;
		}

		public void IResourceFinderFeedback_feedbackStatus (String message)
		{
			fLogger.info(message);
		}

		public void IResourceFinderFeedback_feedbackFailure (String message)
		{
			fLogger.error(message);
		}

		public void IResourceFinderFeedback_feedbackSuccess (String message)
		{
			fLogger.info(message);
		}

	}

	/**
	 * get all the configuration properties from the WSM agent profile
	 */
	public static IndexedProperties getConfiguration(IModuleFeedbackChannel logger, IStringLocalizer localizer)
	{
		IndexedProperties props = new IndexedProperties();
		CompoundResourceFinder finder = new CompoundResourceFinder();
		// Finders are added in this order: the file named by the system property first, then
		// WSMAgent.profile in the wily directory.
		finder.addResourceFinder(new FileResourceFinder("com.dorratra.powerpack.wsm.agentProfile", "WSM Agent Profile"));
		finder.addResourceFinder(new WilyDirectoryResourceFinder("wily", "WSMAgent.profile", "WSM Agent Profile"));
		IResource resource = finder.IResourceFinder_findResource(new WSMFinderFeedback(logger, localizer));
		// If no profile is found, an empty property set is returned.
		if (resource != null)
			try
			{
				props.load(resource.IResource_getContents());
			}
			catch (Exception bomb)
			{
                // A load failure is only logged. The properties object is still returned to the
                // caller.
                logger.warn("error loading WSM configuration properties, " + bomb.toString());
			}

		return props;
	}
	
	/**
	 * This form always logs just the localized message and never a throwable.
	 */
	public static void handleError(IAgent agent, String localizedKey)
	{
		agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
	}
	
    /**
     * Each getter below asks AgentShim for the agent again. They throw AgentNotAvailableException
     * until an agent exists.
     */
    public static IAgent getAgent() throws AgentNotAvailableException
    {
        return AgentShim.getAgent();
    }
    
    public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException
    {
        IAgent agent = getAgent();
        return agent.IAgent_getModuleFeedback();
    }
    
    public static IStringLocalizer getAgentStringLocalizer() throws AgentNotAvailableException
    {
        IAgent agent = getAgent();
        return agent.IAgent_getStringLocalizer();
    }
    
    public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException
    {
        IAgent agent = getAgent();
        return agent.IAgent_getIndexedProperties();
    }
    
	/**
	 * String buffer that can be reused for printing stack traces.
	 */
	private static class StackTracePrintStream
		extends PrintStream
	{
		private final char[] fLineSeparator;
		private int fCursor = 0;
		private char[] fChars;
		private int fCharCount;

		/**
		 * Constructor.
		 * <p>
		 * We do not actually need a stream here, as our super class is ignored.
		 * 
		 *@param  dummy         Ignored
		 *@param  initialSize    The buffer will grow dynamically, but this is a hint.
		 */
		public StackTracePrintStream(OutputStream dummy, int initialSize) {
			// The stream passed to super only satisfies the PrintStream constructor. Only the
			// print and println forms overridden here write to the char buffer. Other PrintStream
			// methods still write to that stream.
			super(dummy);
			// This is the platform separator, for example "\n" or "\r\n", so lines end the same
			// way as a normal printStackTrace.
			fLineSeparator = System.getProperty(kLineSeparatorPropertyName).toCharArray();
			fChars = new char[initialSize];
			fCharCount = initialSize;
		}

		/**
		 * Print the specified character array into us.
		 * 
		 *@param  chars  character array to print.
		 */
		public synchronized void print(char[] chars) {
			// The buffer doubles until the new chars fit. For example, with capacity 1024 and the
			// cursor at 1000, printing 100 chars grows the capacity to 2048.
			while (fCursor + chars.length > fCharCount) {
				growBuffer();
			}
			System.arraycopy(chars, 0, fChars, fCursor, chars.length);
			fCursor += chars.length;
		}

		/**
		 * Print the specified string into us.
		 * 
		 *@param  string  String to print.
		 */
		public synchronized void print(String string) {
			// A null string is printed as "null", the same as PrintStream does.
			if (string == null) string = "null";
			int length = string.length();
			while (fCursor + length > fCharCount) {
				growBuffer();
			}
			string.getChars(0, length, fChars, fCursor);
			fCursor += length;
		}

		/**
		 * Print the specified object into us
		 * 
		 *@param  object    Object to print.
		 */
		public synchronized void print(Object object) {
			print(String.valueOf(object));
		}

		/**
		 * Print the specified character array with a newline into us.
		 * 
		 *@param  x  character array to print.
		 */
		public synchronized void println(char[] x) {
			print(x);
			printSeparator();
		}

		/**
		 * Print the specified string with a newline into us.
		 * 
		 *@param  string  String to print.
		 */
		public synchronized void println(String string) {
			print(string);
			printSeparator();
		}

		/**
		 * Print the specified object with a newline into us
		 * 
		 *@param  object    Object to print.
		 */
		public synchronized void println(Object object) {
			print(object);
			printSeparator();
		}

		/**
		 * @see java.io.PrintStream#println()
		 */
		public synchronized void println() {
			printSeparator();
		}

		/**
		 * Print the line separator into us.
		 */
		private void printSeparator() {
			print(fLineSeparator);
		}

		/**
		 * Grow our char buffer
		 */
		private void growBuffer() {
			// Doubling keeps the total copying linear. For example, 1024 becomes 2048 and then
			// 4096.
			int newSize = fCharCount * 2;
			char[] newBuffer = new char[newSize];
			// This copies the whole old capacity, not just the part up to the cursor, so nothing
			// written is lost.
			System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
			fCharCount = newSize;
			fChars = newBuffer;
		}

		/**
		 * Get the string we have come up with
		 */
		public String getString() {
			// Only chars up to the cursor are returned. Slots past it may hold stale data after a
			// reset.
			return new String(fChars, 0, fCursor);
		}

		/**
		 * Reset the buffer - start from scratch
		 */
		public void reset() {
			// Reset keeps the grown buffer, so the instance can be reused without reallocating.
			fCursor = 0;
		}

		/**
		 * @see java.io.PrintStream#flush()
		 */
		public void flush() {
			// Do nothing
		}
	}
	
	/**
	 * Creating this instance initializes ProtectedLogger, which runs its static block and starts
	 * the refresh timer.
	 */
	private static ProtectedLogger sLogger = new ProtectedLogger();
	
	static private class ProtectedLogger implements IModuleFeedbackChannel
	{
		/**
		 * The delegate and the flags are static, so every ProtectedLogger instance shares them.
		 * They are written only by the timer task.
		 */
		static IModuleFeedbackChannel MQPPLogger = null;
		static private boolean isMQPPDebugEnabled = false;
		static private boolean isMQPPVerboseEnabled = false;
		static private boolean isMQPPTraceEnabled = false;
		
		// refresh the agent logger and its level flags every minute
	    static
        {
	    	try
	    	{
	    		// The daemon timer keeps this refresh thread from holding the JVM open. The task
	    		// runs first with no delay and then every 60,000 ms. Until a run succeeds,
	    		// MQPPLogger stays null, and every logging call below is dropped without error.
	    		Timer timer = new Timer(true);
	            timer.scheduleAtFixedRate(new TimerTask()
				{
					public void run()
					{
						try
				        {
							// If the agent is not available, the exception skips this assignment.
							// MQPPLogger and the three flags then keep whatever the last
							// successful run set.
							MQPPLogger = getAgentLogger();
							// A null channel also leaves the cached level flags at their previous
							// values.
							if (MQPPLogger != null)
							{
								isMQPPDebugEnabled = MQPPLogger.isDebugEnabled();
								isMQPPVerboseEnabled = MQPPLogger.isVerboseEnabled();
								isMQPPTraceEnabled = MQPPLogger.isTraceEnabled();
							}
						} 
				        catch (AgentNotAvailableException e)
				        {
						}
					}
	            }, 0, 1000 * 60);
	    	}
			catch(Exception e){}
        }
	    
	    /**
	     * This asks the agent directly instead of reading the cached MQPPLogger. It returns null
	     * when the agent is not available.
	     */
	    private synchronized IModuleFeedbackChannel getFeedbackChannel()
	    {
	        IModuleFeedbackChannel channel = null;
	        try
	        {
	            channel = getAgentLogger();
	        } 
	        catch (AgentNotAvailableException e)
	        {
	        }
	        return channel;
	    }
	
		public boolean isVerboseEnabled()
		{
			// These checks read cached flags, so a level change in the agent can take up to a
			// minute to show here. Verbose and debug share one gate: either flag being set enables
			// both.
			if (isMQPPVerboseEnabled || isMQPPDebugEnabled)
				return true;
			return false;
		}
	
		public boolean isDebugEnabled()
		{
			if (isMQPPVerboseEnabled || isMQPPDebugEnabled)
				return true;
			return false;
		}
	    
		public boolean isTraceEnabled()
		{
			return isMQPPTraceEnabled;
		}
	
		public boolean isErrorEnabled(Module module)
		{
			boolean error = false;
			if (MQPPLogger != null)
				error = MQPPLogger.isErrorEnabled(module);
			return error;
		}
	
		public boolean isWarningEnabled(Module module)
		{
			boolean warn = false;
			if (MQPPLogger != null)
				warn = MQPPLogger.isWarningEnabled(module);
			return warn;
		}
	
		public boolean isInfoEnabled(Module module)
		{
			boolean info = false;
			if (MQPPLogger != null)
				info = MQPPLogger.isInfoEnabled(module);
			return info;
		}
	
		public boolean isVerboseEnabled(Module module)
		{
			boolean verbose = false;
			if (MQPPLogger != null)
				verbose = MQPPLogger.isVerboseEnabled(module);
			return verbose;
		}
	
		public boolean isDebugEnabled(Module module)
		{
			boolean debug = false;
			if (MQPPLogger != null)
				debug = MQPPLogger.isDebugEnabled(module);
			return debug;
		}
	    
		public boolean isTraceEnabled(Module module)
		{
			boolean trace = false;
			if (MQPPLogger != null)
				trace = MQPPLogger.isTraceEnabled(module);
			return trace;
		}
	    
		public boolean isLogEnabled(SeverityLevel severityLevel, Module module)
		{
			boolean log = false;
			if (MQPPLogger != null)
				log = MQPPLogger.isLogEnabled(severityLevel, module);
			return log;
		}
	    
		public void error(String string)
		{
			// Calls made while no agent logger has been cached are dropped.
			if (MQPPLogger != null)
				MQPPLogger.error(string);
		}
	
		public void error(String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.error(string, throwable);
		}
	
		public void warn(String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.warn(string);
		}
	
		public void warn(String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.warn(string, throwable);
		}
	
		public void info(String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.info(string);
		}
	
		public void info(String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.info(string, throwable);
		}
	
		public void verbose(String string)
		{
			// Verbose output must pass this cached gate as well as any level check the delegate
			// makes itself.
			if (MQPPLogger != null && isVerboseEnabled())
				MQPPLogger.verbose(string);
		}
	
		public void verbose(String string, Throwable throwable)
		{
			if (MQPPLogger != null && isVerboseEnabled())
				MQPPLogger.verbose(string, throwable);
		}
	
		public void debug(String string)
		{
			if (MQPPLogger != null && isDebugEnabled())
				MQPPLogger.debug(string);
		}
	
		public void debug(String string, Throwable throwable)
		{
			if (MQPPLogger != null && isDebugEnabled())
				MQPPLogger.debug(string, throwable);
		}
	
		public void trace(String string)
		{
		}
	    
		public void log(SeverityLevel severityLevel, String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.log(severityLevel, string);
		}
	    
		public void log(SeverityLevel severityLevel, String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.log(severityLevel, string, throwable);
		}
	
		public void error(Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.error(throwable);
		}
	
		public void verbose(Throwable throwable)
		{
			if (MQPPLogger != null && isVerboseEnabled())
				MQPPLogger.verbose(throwable);
		}
	
		public void debug(Throwable throwable)
		{
			if (MQPPLogger != null && isDebugEnabled())
				MQPPLogger.debug(throwable);
		}
	
		public void error(Module module, String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.error(module, string);
		}
	
		public void error(Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.error(module, string, throwable);
		}
	
		public void warn(Module module, String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.warn(module, string);
		}
	
		public void warn(Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.warn(module, string, throwable);
		}
	
		public void info(Module module, String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.info(module, string);
		}
	
		public void info(Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.info(module, string, throwable);
		}
	
		public void verbose(Module module, String string)
		{
			if (MQPPLogger != null && isVerboseEnabled())
				MQPPLogger.verbose(module, string);
		}
	
		public void verbose(Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null && isVerboseEnabled())
				MQPPLogger.verbose(module, string, throwable);
		}
	
		public void debug(Module module, String string)
		{
			if (MQPPLogger != null && isDebugEnabled())
				MQPPLogger.debug(module, string);
		}
	
		public void debug(Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null && isDebugEnabled())
				MQPPLogger.debug(module, string, throwable);
		}
	
		public void trace(Module module, String string)
		{
			// Trace output with a module is gated by the cached trace flag.
			if (MQPPLogger != null && isTraceEnabled())
				MQPPLogger.trace(module, string);
		}
	
		public void trace(Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null && isTraceEnabled())
				MQPPLogger.trace(module, string, throwable);
		}
	    
		public void log(SeverityLevel severityLevel, Module module, String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.log(severityLevel, module, string);
		}
	    
		public void log(SeverityLevel severityLevel, Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.log(severityLevel, module, string, throwable);
		}
	    
		public void logImmediate(SeverityLevel severityLevel, Module module, String string)
		{
			if (MQPPLogger != null)
				MQPPLogger.logImmediate(severityLevel, module, string);
		}
	    
		public void logImmediate(SeverityLevel severityLevel, Module module, String string, Throwable throwable)
		{
			if (MQPPLogger != null)
				MQPPLogger.logImmediate(severityLevel, module, string, throwable);
		}
	    
		public void setLevel(SeverityLevel level, Module module)
		{
		}
	    
		public SeverityLevel getLevel(Module module)
		{
			return null;
		}
	    
		public SeverityLevel getEffectiveLevel(Module module)
		{
			return null;
		}
	    
		public String getApplicationName()
		{
			String appName = null;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null)
				appName = channel.getApplicationName();
			return appName;
		}
	    
		public String getModuleName()
		{
			String name = null;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null)
				name = channel.getModuleName();
			return name;
		}
	}
    
	/**
	 * Returns a logger that the agent can use for logging.
	 * 
	 * @return Shared logger for the agent
	 */
	public static IModuleFeedbackChannel getLogger() 
	{
		// The shared instance is safe to use before the agent is available; its calls are dropped
		// until the timer caches a logger.
		return(sLogger);
	}
	
	// generate the GUID (Global Unique ID) for the transaction
	private static GUIDGenerator sGlobalIDGenerator = GUIDGenerator.getInstance();

	/**
	 * Generate the GUID (Global Unique ID) for the transaction
	 * @return
	 */
	public static String getGlobalUniqueID()
	{
		// A new key is produced on every call from the single shared generator.
		return sGlobalIDGenerator.generateKey();
	}
	
	/**
	 * from key=value, get parts
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void getKeyAndValue (String context, StringBuffer key, StringBuffer value) {
		// The string splits at the first '='. For example, "a=b=c" gives key "a" and value "b=c".
		// Without an '=', both buffers are left unchanged. Results are appended to the buffers,
		// not written over their contents.
		int equals = context.indexOf("=");
		if (equals != -1)
		{
			key.append (context.substring(0, equals));
			value.append(context.substring(equals + 1));
		}

	}
	
	/**
	 * Dumps the stack trace.
	 * 
	 * @param bomb
	 * @return
	 */
	public static String dumpStackTrace (Throwable bomb)
	{
		// 1024 is only a starting capacity. The ByteArrayOutputStream is needed only to satisfy
		// the constructor.
		StackTracePrintStream out = new StackTracePrintStream(new ByteArrayOutputStream(),
				1024);
		bomb.printStackTrace(out);
		return out.getString();
	}
}
