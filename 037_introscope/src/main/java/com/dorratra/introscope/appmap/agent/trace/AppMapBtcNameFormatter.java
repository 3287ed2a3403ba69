package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

/**
 * Formatter that always returns the business definition placeholder name. 
 */
public class AppMapBtcNameFormatter implements INameFormatter, IOSGiClassPlugin
{

    /**
     * Module name for this formatter's feedback messages.
     */
    private static final String kName = "AppMapBtcNameFormatter"; //$NON-NLS-1$
    private static final Module kModule = new Module(kName);
    
    /**
     * Stays null when the OSGi default constructor is used.
     */
    IAgent fAgent;
	
	/**
	 * Constructor.
	 * @param agent the agent hosting this formatter
	 */
	public AppMapBtcNameFormatter(IAgent agent)
	{
		super();
		fAgent = agent;
	}

	/**
	 * Default constructor for OSGI purposes
	 */
	public AppMapBtcNameFormatter() {
		super();
	}


    public String INameFormatter_format(String path, InvocationData invocationData)
    {
		// The path and invocation data are ignored. Every call returns the same constant, which
		// marks the name to be resolved elsewhere.
		return "UseBizDefSupportBean"; //$NON-NLS-1$
    }
    
    /**
     * Cached class to plugin. 
     */
    static Class cachedPluginClass = null;
    
    /**
     * @see com.dorratra.introscope.agent.activation.IOSGiClassPlugin#getPluginClass()
     */
    public Class getPluginClass() {
        // Same caching as the tracers. A race only repeats the lookup and stores the same Class
        // object.
        Class clazz = cachedPluginClass; // thread safety
        if(clazz == null) {
            try {
            clazz = Class.forName("com.dorratra.introscope.appmap.agent.trace.AppMapBtcNameFormatter"); //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // this should never happen because the class is inside the jar
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedPluginClass = clazz;
            
        }
        return clazz;
    }

    /**
     * @see com.dorratra.introscope.agent.activation.IOSGiClassPlugin#getName()
     */
    public String getName() {
        Class clazz = cachedPluginClass; // thread safety
        if(clazz == null) {
            try {
                clazz = Class.forName("com.dorratra.introscope.appmap.agent.trace.AppMapBtcNameFormatter");; //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // this should never happen because the class is inside the jar
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedPluginClass = clazz;
            
        }
        return clazz.getName();
    }


}
