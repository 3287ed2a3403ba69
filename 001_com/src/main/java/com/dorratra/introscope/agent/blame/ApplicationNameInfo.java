package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.concurrent.atomic.AtomicReference;

public class ApplicationNameInfo {
	
	private static final Module kModule = new Module("ApplicationNameInfo");
	public static final ThreadLocal<String> ApplicationName = new ThreadLocal<String>();
    private static volatile AtomicReference<String> globalApplicationName= new AtomicReference<String>();
    private static volatile boolean isGlobalNameSet= false;
    private static volatile boolean canSetGlobalName= true;
    
	/**
	 * Use setGlobalApplicationName(String applicationName, String instrumentExtensionName) instead.
	 * @param applicationName - The global application name
	 */
	@Deprecated 
    public static synchronized void setGlobalApplicationName(String applicationName){
    	setGlobalApplicationName(applicationName, null);
    }
    
	/**
	 * Sets the global application name, unless global application naming has been turned off.
	 * @param applicationName - The global application name
	 * @param instrumentExtensionName - name of the extension that sets this name, mentioned in the log message; may be null
	 */
	public static synchronized void setGlobalApplicationName(String applicationName, String instrumentExtensionName) {
		if (canSetGlobalName) {
			IAgent agent = sAgent;
			try {
				if (agent != null) {
					if (instrumentExtensionName != null) {
						agent.IAgent_getModuleFeedback().info(
																		kModule,
																		"The Global application name had been set to '"
																		+ applicationName
																		+ "' by '"
																		+ instrumentExtensionName
																		+ "' extension. If you have multiple applications deployed on your web server they all will assume this global name. If this behavior is not desirable please consider removing '"+ instrumentExtensionName
																		+ "' extension.");
					}
					else {
						agent.IAgent_getModuleFeedback().info(
								kModule,
								"The Global application name had been set to '" 
								+ applicationName 
								+". If you have multiple applications deployed on your web server they all will assume this global name.");
					}
				}
			}
			catch (Exception e) {
				// logging failures are ignored
			}
			globalApplicationName.set(applicationName);
			isGlobalNameSet= true; 
		}
	}
    
    public static synchronized void turnOffGlobalApplicationNaming(){
    	canSetGlobalName= false;
    }
    
    public static boolean isGlobalApplicationNameSet(){
    	return isGlobalNameSet;
    }
    
	private static IAgent sAgent;
	private static String fUserConfiguredAppName;

	public static void initializeParameterLoader(IAgent agent) {
		sAgent = agent;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();

		cm.add(new ConfigurationProperty("introscope.agent.application.name", "", "Hot_Property_Configuration_Property",
				null, true, false, feedback, kModule, localizer) {

			public final void set(Object _value) { // define a "set" method for the property
				String appName = (String) _value;

				if (appName != null) {
					appName = appName.trim();
					if (appName.length() > 0) {
						fUserConfiguredAppName = appName;
					}
				}
			}

		});
	}

	public static String resolveApplicationName(String tracerAppName) {
		//First we try the user configured app name (introscope.agent.application.name)
		if (fUserConfiguredAppName!=null && fUserConfiguredAppName.length()>0)
			return fUserConfiguredAppName;
		//Next we try the ThreadLocal name
		String derivedAppName=ApplicationName.get();
		if (derivedAppName!=null && derivedAppName.length()>0)
			return derivedAppName;
		//Next we try the global name for all applications
		String globalAppName=globalApplicationName.get();
		if (globalAppName!=null && globalAppName.length()>0)
			return globalAppName;
		//Then the tracer's own name, unless it is rootContext
		if (tracerAppName!=null && tracerAppName.length()>0 && !tracerAppName.equals("rootContext"))
			return tracerAppName;
		//if we really have nothing default to rootContext
		return "rootContext";
	}
}
