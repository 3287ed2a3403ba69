package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.concurrent.atomic.AtomicReference;

public class ApplicationNameInfo
{
	private static final Module kModule = new Module("ApplicationNameInfo");

	/**
	 * The per-thread name set by the agent, which is the second choice in resolveApplicationName.
	 */
	public static final ThreadLocal<String> ApplicationName = new ThreadLocal<String>();
	/**
	 * The process-wide fallback, used only when no configured, per-thread or usable tracer name
	 * exists.
	 */
	public static volatile AtomicReference<String> globalApplicationName = new AtomicReference<String>();

	// application name configured through the introscope.agent.application.name property
	private static String fUserConfiguredAppName;

	// registers the hot introscope.agent.application.name property
	public static void initializeParameterLoader(IAgent agent)
	{
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();

		cm.add(new ConfigurationProperty("introscope.agent.application.name",
				"",
				"Hot_Property_Configuration_Property",
				null,
				true,
				false,
				feedback,
				kModule,
				localizer) {
			public final void set(Object value)
			{
				String appName = (String)value;
				// A null or blank value leaves the previously configured name in place, so once a
				// name is set it is never reset to empty here.
				if (appName != null) {
					appName = appName.trim();
					if (appName.length() > 0) {
						fUserConfiguredAppName = appName;
					}
				}

			}
		});
	}

	// picks the first non-empty name: configured property, agent-derived name,
	// tracer name (unless "rootContext"), global name, else "rootContext"
	public static String resolveApplicationName(String tracerAppName) {
		String appName;

		// the configured property has precedence over everything else
		if ((fUserConfiguredAppName != null) && (fUserConfiguredAppName.length() > 0)) {
			appName = fUserConfiguredAppName;
		}
		// the ApplicationName value derived by the agent comes next, then the
		// tracer's own name unless it is "rootContext"
		else {
			String derivedAppName = ApplicationNameInfo.ApplicationName.get();
			if ((derivedAppName != null) && (derivedAppName.length() > 0)) {
				appName = derivedAppName;
			}
			else if ((tracerAppName != null) && (tracerAppName.length() > 0) && (!tracerAppName.equals("rootContext"))) {
				appName = tracerAppName;
			}
			else {
				String globalAppName = ApplicationNameInfo.globalApplicationName.get();
				if ((globalAppName != null) && (globalAppName.length() > 0)) {
					appName = globalAppName;
				}
				else {
					appName = "rootContext";
				}
			}
		}

		return appName;
	}

}
