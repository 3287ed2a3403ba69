/*
 * Launches a Java agent from a bootstrap entry point. premain adds the agent jar to the bootstrap
 * and system class loader search paths, publishes the profile location as a system property, then
 * calls JavaAgent.premain by reflection. The search paths are updated before the class is looked
 * up by name. Failures are logged, not thrown, except ThreadDeath, which is rethrown.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.launch.core.BootstrapAgentLogger;
import com.dorratra.introscope.agent.launch.core.Logger;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentConstants;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;

public class JavaAgentLauncher implements BootstrapAgentConstants
{

	private static final Logger LOGGER = BootstrapAgentLogger.getLogger();
	
	/**
	 * startupParams must hold the jar location and profile location keys, and the steps run in
	 * this order.
	 */
	public static void premain(String agentArgs, Instrumentation instrumentation, Map<String, String> startupParams)
	{ 
		String agentJarLocation = startupParams.get("core.agent.jar.location");
		// If the jar cannot be opened, the error is only logged and the launch still goes on.
		updateClassloaderSerachPaths(agentJarLocation, instrumentation);
		updateProfileProperty(startupParams);
		
		LOGGER.finer("JavaAgentLauncher going to launch Java Agent");
		
		boolean success = safeStartAgent(agentArgs, startupParams, instrumentation);
		
		if(success)
		{
			LOGGER.info("Successfully launched Java Agent");
		}else
		{
			LOGGER.severe("Failed to lauch Java Agent. Please check logs for errors.");
		}
	}

	private static void updateClassloaderSerachPaths(String agentJarLocation,Instrumentation instrumentation)
	{
		LOGGER.finer(new StringBuilder("JavaAgentLauncher updating classloader search paths with: ").append(agentJarLocation).toString());
		
        String url = new StringBuilder("file:/").append(agentJarLocation ).toString();
        url = url.replace('\\', '/');
        
        try
        {
        	JarFile jarFile = new JarFile(new File(agentJarLocation));
	        // The same JarFile is added first to the bootstrap search path, then to the system
	        // search path.
	        BootstrapAgentUtil.appendToBootstrapClassLoaderSearch(instrumentation, jarFile);
	        BootstrapAgentUtil.appendToSystemClassLoaderSearch(instrumentation, jarFile);
	    	
        }catch(ThreadDeath td)
        {
		    LOGGER.log(Level.SEVERE, "ThreadDeath Exception occurred while launching Java Agent", td);
		    // ThreadDeath is rethrown so the broader Throwable catch does not swallow thread
		    // termination.
		    throw td;
        }
        catch(Throwable t)
        {
        	t.printStackTrace();
        	LOGGER.log(Level.SEVERE, "Exception occurred while launching Java Agent", t);
        }        
	}
	
	private static void updateProfileProperty(Map<String, String> parameters)
	{
		String profileAbsoluteLocation = parameters.get("absolute.profile.location");
		LOGGER.info(new StringBuilder("Using agent profile ").append(profileAbsoluteLocation).toString());
		// This runs outside any try, so a missing profile key makes setProperty throw
		// NullPointerException out of premain.
		System.setProperty("com.dorratra.introscope.agentProfile", profileAbsoluteLocation);
	}
	
	private static boolean safeStartAgent(String args, Map parameters, Instrumentation instrumentation)
	{
		try
		{
			Class agentLaunchClass = Class.forName("com.dorratra.introscope.api.instrument.JavaAgent");
			
			Method premainMethod = agentLaunchClass.getMethod("premain", new Class[]{String.class , Instrumentation.class});
			
		    // The null target means premain must be static on JavaAgent.
		    premainMethod.invoke(null, new Object[]{args , instrumentation});
		    return true;
		} 
		catch (ThreadDeath td) 
		{
		    LOGGER.log(Level.SEVERE, "ThreadDeath Exception occurred while launching Java Agent", td);
		    throw td;
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
			LOGGER.log(Level.SEVERE, "Exception occurred while launching Java Agent", t);
			// false makes premain log a severe failure message.
			return false;
		} 
	}
}
