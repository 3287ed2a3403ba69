/*
 * Registers five hot configuration properties with the agent's ConfigurationManager and serves
 * their current values through static getters. The handlers live in static fields, so every
 * instance shares them and the latest init call replaces them. Until init runs with a non-null
 * agent, each integer getter returns its default from JMSInstrumentationConstants and thread start
 * detection reads as true. Two handler subclasses cap incoming values on set, and the others store
 * them unchanged.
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

	private IAgent agent;
	/**
	 * Replaced by the agent's channel in init before any property is built, so the handlers report
	 * through the agent.
	 */
	private IModuleFeedbackChannel moduleFeedbackChannel = new SimpleModuleFeedbackChannel("JMS Parent Instrumentation");
	private Module module = new Module(JMSInstrumentationConstants.METRIC_NAME);
	private ConfigurationManager configManager;
	
	private static IntegerPropertyHandler persistenceTraceDirectivesClampSize;
	
	private static IntegerPropertyHandler persistenceClampSize;
	
	private static IntegerPropertyHandler receiveStackDataClampSize;
	
	private static IntegerPropertyHandler parentMethodIdentificationStaticIndexSize;
	
	private static BooleanConfigurationProperty threadStartDetectionProperty;
	
	/**
	 * Volatile so a value written by the property callback on one thread is seen by threads
	 * calling isThreadStartDetectionEnabled; it starts as true to match the property's default of
	 * Boolean.TRUE.
	 */
	private static volatile boolean threadStartDetectionEnabled = true;

	
	public void init(IAgent agent) {
		// A null agent leaves all fields unset, so the static getters keep returning defaults.
		if (agent != null) {
			this.agent = agent;
			this.moduleFeedbackChannel = agent.IAgent_getModuleFeedback();
			this.configManager = agent.IAgent_getConfigurationManager();
			initProperties();
		}
	}
	
	private void initProperties() {
		
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		
		// Each handler is stored in its static field before it is added, so the getters read the
		// same object that is registered.
		persistenceTraceDirectivesClampSize = new PersistenceTraceDirectivesClampSize(JMSInstrumentationConstants.persistenceTraceDirectivesClamp,
				JMSInstrumentationConstants.persistenceTraceDirectivesClampDefault, moduleFeedbackChannel, module, localizer);
		configManager.add(persistenceTraceDirectivesClampSize, true);
		
		persistenceClampSize = new PersistenceClampSize(JMSInstrumentationConstants.persistenceQueueSize,
				JMSInstrumentationConstants.persistenceQueueSizeDefault, moduleFeedbackChannel, module, localizer);
		configManager.add(persistenceClampSize , true);
		
		receiveStackDataClampSize = new ReceiveStackDataClampSize(JMSInstrumentationConstants.receiveStackDataMapSize,
				JMSInstrumentationConstants.receiveStackDataMapSizeDefault, moduleFeedbackChannel, module, localizer);
		configManager.add(receiveStackDataClampSize, true);
		
		parentMethodIdentificationStaticIndexSize = new ParentMethodIdentificationStaticIndexSize(JMSInstrumentationConstants.parentMethodIdentificationStaticIndex,
				JMSInstrumentationConstants.parentMethodIdentificationStaticIndexDefault, moduleFeedbackChannel, module, localizer);
		configManager.add(parentMethodIdentificationStaticIndexSize, true);
		
		// Anonymous subclass: set writes the new value into the static volatile flag, which
		// isThreadStartDetectionEnabled then returns, instead of passing it to the superclass.
		threadStartDetectionProperty = new BooleanConfigurationProperty(JMSInstrumentationConstants.enableThreadStartDetectionProperty,
				Boolean.TRUE, moduleFeedbackChannel, module, localizer) {
			
					@Override
					public void set(Object newValue) {
						ParentInstrumentationConfig.threadStartDetectionEnabled = (Boolean) newValue;
					}
				};
		configManager.add(threadStartDetectionProperty);
	}
	public static final boolean isThreadStartDetectionEnabled() {
		return ParentInstrumentationConfig.threadStartDetectionEnabled;
	}
	
	public static final int getPersistenceTraceDirectivesClampSize() {
		// Before init the field is null, so the default 200 is returned, unboxed from its Integer
		// constant.
		if (persistenceTraceDirectivesClampSize != null) {
			return persistenceTraceDirectivesClampSize.getIntegerValue();
		}
		return JMSInstrumentationConstants.persistenceTraceDirectivesClampDefault;
	}
	
	public static final int getPersistenceQueueClampSize() {
		// Same fallback pattern, giving 50 before init.
		if (persistenceClampSize != null) {
			return persistenceClampSize.getIntegerValue();
		}
		return JMSInstrumentationConstants.persistenceQueueSizeDefault;
	}
	
	public static final int getReceiveStackDataClampSize() {
		// Same fallback pattern, giving 20 before init.
		if (receiveStackDataClampSize != null) {
			return receiveStackDataClampSize.getIntegerValue();
		}
		return JMSInstrumentationConstants.receiveStackDataMapSizeDefault;
	}
	
	public static final int getParentIdentificationStaticIndexValue() {
		// Same fallback pattern, giving 7 before init.
		if (parentMethodIdentificationStaticIndexSize!= null) {
			return parentMethodIdentificationStaticIndexSize.getIntegerValue();
		}
		return JMSInstrumentationConstants.parentMethodIdentificationStaticIndexDefault;
	}
	
	/**
	 * Caps values above maxEntryPointTraceDirectivesHardLimit: setting 300 stores 250, while
	 * setting 120 stores 120; there is no lower bound, so zero or negative values pass unchanged.
	 */
	private class PersistenceTraceDirectivesClampSize extends IntegerPropertyHandler {

		public PersistenceTraceDirectivesClampSize(String name,
				Integer defaultValue, IModuleFeedbackChannel moduleFeedBack,
				Module module, IStringLocalizer stringLocalizer) {
			super(name, defaultValue, moduleFeedBack, module, stringLocalizer);
		}
		
		public void set(Object newValue) {
			// The cast assumes an Integer; any other type throws ClassCastException out of set.
			if ((Integer)newValue > JMSInstrumentationConstants.maxEntryPointTraceDirectivesHardLimit) {
				super.set(JMSInstrumentationConstants.maxEntryPointTraceDirectivesHardLimit);
			} else {
				super.set(newValue);
			}
		}
	}
	
	/**
	 * Passes every value straight to IntegerPropertyHandler with no cap.
	 */
	private class PersistenceClampSize extends IntegerPropertyHandler {

		public PersistenceClampSize(String name,
				Integer defaultValue, IModuleFeedbackChannel moduleFeedBack,
				Module module, IStringLocalizer stringLocalizer) {
			super(name, defaultValue, moduleFeedBack, module, stringLocalizer);
		}
		
		public void set(Object newValue) {
			super.set(newValue);
		}
	}
	
	private class ReceiveStackDataClampSize extends IntegerPropertyHandler {

		public ReceiveStackDataClampSize(String name,
				Integer defaultValue, IModuleFeedbackChannel moduleFeedBack,
				Module module, IStringLocalizer stringLocalizer) {
			super(name, defaultValue, moduleFeedBack, module, stringLocalizer);
		}
		public void set(Object newValue) {
			super.set(newValue);
		}
	}
	
	/**
	 * Caps values above parentMethodIdentificationMaxStackSize: setting 20 stores 15, while the
	 * default 7 or any value up to 15 is kept as given.
	 */
	private class ParentMethodIdentificationStaticIndexSize extends IntegerPropertyHandler {

		public ParentMethodIdentificationStaticIndexSize(String name,
				Integer defaultValue, IModuleFeedbackChannel moduleFeedBack,
				Module module, IStringLocalizer stringLocalizer) {
			super(name, defaultValue, moduleFeedBack, module, stringLocalizer);
		}
		public void set(Object newValue) {
			
			if ((Integer)newValue > JMSInstrumentationConstants.parentMethodIdentificationMaxStackSize) {
				super.set(JMSInstrumentationConstants.parentMethodIdentificationMaxStackSize);
			} else {
				super.set(newValue);
			}
		}
	}
}
