/*
 * Registers the tunable settings for parent-method identification with the agent's configuration
 * manager and exposes their current values through static getters. init must run with a non-null
 * agent before the handlers exist. Until then, each getter falls back to its built-in default.
 * Because the handlers and the thread-start flag are static, the most recent init call decides
 * which handlers every caller reads. Two of the integer settings cap the values they receive at a
 * ceiling, and the boolean setting copies each new value into a volatile flag that other threads
 * read.
 */
package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

public class ParentInstrumentationConfig {
	
	/**
	 * Stays null when init gets a null agent; initProperties reads the string localizer from it.
	 */
	private IAgent agent;
	/**
	 * Starts as a local channel so there is always a feedback target, and is replaced by the
	 * agent's channel in init.
	 */
	private IModuleFeedbackChannel moduleFeedbackChannel =
		new SimpleModuleFeedbackChannel("JMS Parent Instrumentation");
	private Module module = new Module("JMSParentInstrumentation");
	private ConfigurationManager configManager;
	private static IntegerPropertyHandler persistenceTraceDirectivesClampSize;
	private static IntegerPropertyHandler persistenceClampSize;
	private static IntegerPropertyHandler receiveStackDataClampSize;
	private static IntegerPropertyHandler parentMethodIdentificationStaticIndexSize;
	private static BooleanConfigurationProperty threadStartDetectionProperty;
	/**
	 * Starts true so detection is on before the property is registered; volatile so a value
	 * changed on the configuration thread is seen by readers on other threads.
	 */
	private static volatile boolean threadStartDetectionEnabled = true;
	
	/**
	 * A null agent makes this a no-op, so no properties are registered and every static getter
	 * keeps returning its default.
	 */
	public void init(IAgent agent) {
		if (agent != null) {
			this.agent = agent;
			moduleFeedbackChannel = agent.IAgent_getModuleFeedback();
			configManager = agent.IAgent_getConfigurationManager();
			initProperties();
		}
	}
	
	/**
	 * The handlers are built with the channel and manager just taken from the agent, so this must
	 * run after those fields are set in init.
	 */
	private void initProperties() {
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		
		persistenceTraceDirectivesClampSize = new PersistenceTraceDirectivesClampSize(
											  "jms.receive.parent.methods.count.max",
											  Integer.valueOf(JMSInstrumentationConstants
											  .persistenceTraceDirectivesClampDefault),
											  moduleFeedbackChannel,
											  module, localizer);
		configManager.add(persistenceTraceDirectivesClampSize, true);
		
		persistenceClampSize = new PersistenceClampSize(
							   "jms.receive.parent.identification.persistent.queue.size",
							   Integer.valueOf(JMSInstrumentationConstants.persistenceQueueSizeDefault),
							   moduleFeedbackChannel,
							   module, localizer);
		configManager.add(persistenceClampSize, true);
		
		receiveStackDataClampSize = new ReceiveStackDataClampSize(
									"jms.receive.parent.identification.stackTrace.queue.size",
									Integer.valueOf(
									JMSInstrumentationConstants.receiveStackDataMapSizeDefault),
									moduleFeedbackChannel,
									module, localizer);
		configManager.add(receiveStackDataClampSize, true);
		
		// The default of 7 matches the fallback in getParentIdentificationStaticIndexValue, and
		// values above 15 are capped by the handler class.
		parentMethodIdentificationStaticIndexSize =
						   new ParentMethodIdentificationStaticIndexSize(
						   "jms.receive.parent.lookupFallback.maximumDepth", 
						   Integer.valueOf(7), moduleFeedbackChannel, module, localizer);
		configManager.add(parentMethodIdentificationStaticIndexSize, true);
		
		// Overrides set so that each new value goes straight into the volatile flag, which
		// isThreadStartDetectionEnabled then reads without touching the property object.
		threadStartDetectionProperty = new BooleanConfigurationProperty(
				"jms.receive.parent.enable.threadStartDetection", Boolean.TRUE, moduleFeedbackChannel, module, localizer) {
			public void set(final Object newValue) {
				threadStartDetectionEnabled = (Boolean) newValue;
			}
		};
		configManager.add(threadStartDetectionProperty);
	}
	
	public static final boolean isThreadStartDetectionEnabled() {
		return threadStartDetectionEnabled;	
	}
	
	/**
	 * Reads the live handler value once init has run, or the shared default before that, so
	 * callers never need to check for a null handler.
	 */
	public static final int getPersistenceTraceDirectivesClampSize() {
		if (null != persistenceTraceDirectivesClampSize) {
			return persistenceTraceDirectivesClampSize.getIntegerValue();
		} 
		
		return JMSInstrumentationConstants.persistenceTraceDirectivesClampDefault;
	}
	
	public static final int getPersistenceQueueClampSize() {
		if (null != persistenceClampSize) {
			return persistenceClampSize.getIntegerValue();
		}
		
		return JMSInstrumentationConstants.persistenceQueueSizeDefault;
	}
	
	public static final int getReceiveStackDataClampSize() {
		if (null != receiveStackDataClampSize) {
			return receiveStackDataClampSize.getIntegerValue();
		} 
		
		return JMSInstrumentationConstants.receiveStackDataMapSizeDefault;
	}
	
	/**
	 * Returns 7 before init, the same default the property is registered with.
	 */
	public static final int getParentIdentificationStaticIndexValue() {
		if (null != parentMethodIdentificationStaticIndexSize) {
			return parentMethodIdentificationStaticIndexSize.getIntegerValue();
		}
		
		return 7;
	}
	
	/**
	 * Caps incoming values at 250; for example, 400 is stored as 250, while 100 is passed through
	 * unchanged.
	 */
	private static class PersistenceTraceDirectivesClampSize extends IntegerPropertyHandler {
		public PersistenceTraceDirectivesClampSize(final String name, final Integer defaultValue,
				final IModuleFeedbackChannel feedback, final Module module,
				final IStringLocalizer localizer) {
			super(name, defaultValue, feedback, module, localizer);
		}
		
		@Override
		public void set(final Object newValue){
			if (((Integer) newValue).intValue() > 250) {
				super.set(250);
			} else {
				super.set(newValue);
			}
		}
	}
	
	/**
	 * Passes every value through with no ceiling.
	 */
	private static class PersistenceClampSize extends IntegerPropertyHandler {
		public PersistenceClampSize(final String name, final Integer defaultValue,
				final IModuleFeedbackChannel feedback, final Module module,
				final IStringLocalizer localizer) {
			super(name, defaultValue, feedback, module, localizer);
		}
		
		@Override
		public void set(final Object newValue){
			super.set(newValue);
		}
	}
	
	/**
	 * Passes every value through with no ceiling.
	 */
	private static class ReceiveStackDataClampSize extends IntegerPropertyHandler {
		public ReceiveStackDataClampSize(final String name, final Integer defaultValue,
				final IModuleFeedbackChannel feedback, final Module module,
				final IStringLocalizer localizer) {
			super(name, defaultValue, feedback, module, localizer);
		}
		
		@Override
		public void set(final Object newValue){
			super.set(newValue);
		}
	}
	
	/**
	 * Caps incoming values at 15; for example, 20 is stored as 15, while the default 7 passes
	 * unchanged.
	 */
	private static class ParentMethodIdentificationStaticIndexSize extends IntegerPropertyHandler {
		public ParentMethodIdentificationStaticIndexSize(final String name,
				final Integer defaultValue, final IModuleFeedbackChannel feedback,
				final Module module, final IStringLocalizer localizer) {
			super(name, defaultValue, feedback, module, localizer);
		}
		
		@Override
		public void set(final Object newValue){
			if (((Integer) newValue).intValue() > 15) {
				super.set(15);
			} else {
				super.set(newValue);
			}
		}
	}
	
}
