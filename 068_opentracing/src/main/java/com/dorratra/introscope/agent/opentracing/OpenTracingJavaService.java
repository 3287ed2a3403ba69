package com.dorratra.introscope.agent.opentracing;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.agent.transactiontrace.CorrelationService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

/**
 * This class implements the dynamic service for OpenTracing correlation support.
 * It registers the OpenTracing correlation id provider with the {@link CorrelationService}
 * while the <code>introscope.agent.opentracing.enable</code> property is set to true.
 */
public class OpenTracingJavaService implements IDynamicService {
	private IAgent fAgent;

	/**
	 * The <code>kModule</code> field contains the {@link Module} that is used by the
	 * {@link #fFeedback} field to output any messages about this Class.
	 */
	private static final Module kModule = new Module("OpenTracingJavaService");
	/**
	 * The <code>fFeedback</code> field contains the {@link IModuleFeedbackChannel} that is used
	 * to output any errors or status messages about this class.
	 */
	private IModuleFeedbackChannel fFeedback;

	// dynamic service version
	private static final int VERSION = 2;
	
	/**
	 * A single provider instance is shared so that removal matches the instance that was added.
	 */
	private OpenTracingCorrelationIdProvider provider = new OpenTracingCorrelationIdProvider();
	
	/**
	 * This "getter" method returns the version integer that the Agent should expect from a
	 * dynamic service.
	 *
	 * @return an <code>int</code> representing the version the Agent should expect from this.
	 */
	public int IAgentService_getServiceVersion() {
		return VERSION;
	}

	/**
	 * Keeps provider registration in step with the enable property whenever its value changes.
	 */
	private class OpenTracingEnableProperty extends BooleanConfigurationProperty {
		public OpenTracingEnableProperty(String name, Boolean defaultValue,
				IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
			super(name, defaultValue, feedback, module, localizer);
		}

		@Override
		public void set(Object value) {
			// The value is stored first. Non-Boolean values are stored but leave the registration
			// unchanged.
			super.set(value);
			if (value instanceof Boolean) {
				Boolean enabled = (Boolean)value;
				if (enabled) {
					CorrelationService.getInstance().addCorrelationIdProvider(provider);
				} else {
					CorrelationService.getInstance().removeCorrelationIdProvider(provider);
				}
			}
		}
	}
	/**
	 * This method is called on a dynamic service by the Agent at the agent startup time.
	 * It stores the passed in {@link IAgent} reference and registers the enable property
	 * with the agent's configuration manager.
	 *
	 * @param agent     an IAgent instance, initialized.
	 * @param configMap the service parameters.
	 * @throws Exception if any errors occur.
	 */
	@SuppressWarnings("rawtypes")
	public void IAgentService_startService(IAgent agent, Map configMap) throws Exception {
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
		fFeedback.info(kModule, "Java Open Tracing Correlation Support Service starting");

		ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		// Defaults to false. The provider is registered only through this property's set, never
		// directly by startService.
		cm.add( new OpenTracingEnableProperty(
				"introscope.agent.opentracing.enable", Boolean.FALSE, fFeedback, kModule, agent.IAgent_getStringLocalizer() ));
	}

	/**
	 * This method is called by the Agent at the agent shutdown time; it unregisters the
	 * OpenTracing correlation id provider.
	 *
	 * @param agent the IAgent instance.
	 * @throws Exception if any errors occur.
	 */
	public void IAgentService_stopService(IAgent agent) throws Exception {
		// Relies on startService having run, since fFeedback is assigned only there.
		fFeedback.info(kModule, "Java Open Tracing Correlation Support Service has stopped.");
		// Removes the provider whatever the property's value, so it never stays registered after
		// shutdown.
		CorrelationService.getInstance().removeCorrelationIdProvider(provider);
	}
	
}
