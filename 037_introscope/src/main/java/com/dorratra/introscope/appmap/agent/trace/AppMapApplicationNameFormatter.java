/*
 * Builds a component name from an invocation's servlet application name and returns it interned,
 * or null when no name is found. It also works as a plugin: getPluginClass loads this class by
 * name and caches it in a static field.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.ServletApplicationNameLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class AppMapApplicationNameFormatter implements INameFormatter, IOSGiClassPlugin {
	
	private static final String kName = "AppMapApplicationNameFormatter";
	private static final Module kModule= new Module(AppMapApplicationNameFormatter.kName);

	/**
	 * Needed by getModuleFeedback; only the one-argument constructor sets it.
	 */
	IAgent fAgent;

	public AppMapApplicationNameFormatter() {
		super();
	}

	public AppMapApplicationNameFormatter(IAgent agent) {
		super();
		this.fAgent = agent;
	}
	
	/**
	 * The name argument is ignored; the result comes from the invocation data alone.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		return newGetComponentName(data);
	}

	/**
	 * The loader writes into the buffer. An empty buffer means no name was found and gives null;
	 * otherwise the interned string lets equal names share one object.
	 */
	protected String newGetComponentName( InvocationData data) {
		String result = null;
		StringBuffer sb = new StringBuffer(256);
		ServletApplicationNameLoader loader = new ServletApplicationNameLoader(
				getModuleFeedback(), 
				AppMapApplicationNameFormatter.kModule,
				sb);
		loader.executeSafe(data);
		if (sb.length() != 0)
			result = sb.toString();
		
		if (result == null) {
			return null;
		}
		else {
			return result.intern();
		}
	}

	private IModuleFeedbackChannel getModuleFeedback(){
		return fAgent.IAgent_getModuleFeedback();
	}

	static Class pluginClass;

	/**
	 * Loads the class once and keeps it in the static field. A missing class turns into
	 * NoClassDefFoundError, so callers do not have to handle a checked exception.
	 */
	public Class getPluginClass() {
		Class c = pluginClass;
		if (c == null) {
			try {
				c = Class.forName("com.dorratra.introscope.appmap.agent.trace." +kName);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			pluginClass = c;
		}
		return c;		
					
	}

	/**
	 * Returns the fully qualified name of the plugin class.
	 */
	public String getName() {
		Class c = getPluginClass();
		return c.getName();
	}
	
}
