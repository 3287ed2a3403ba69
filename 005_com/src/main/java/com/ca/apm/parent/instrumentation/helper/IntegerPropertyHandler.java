/*
 * Integer configuration property that caches the last value passed to set in a volatile field, so
 * getIntegerValue reads it without locking. The field stays 0 until set is called.
 */
package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class IntegerPropertyHandler extends IntegerConfigurationProperty {

	private volatile int value;

	public IntegerPropertyHandler(String propertyName, Integer defaultValue,
			IModuleFeedbackChannel feedbackChannel, Module dependantModule,
			IStringLocalizer stringLocalizer) {
		super(propertyName, defaultValue, feedbackChannel, dependantModule,
				stringLocalizer);
	}

	public void set(Object setting) {
		// A non-Integer setting throws ClassCastException, and a null setting throws
		// NullPointerException on unboxing.
		this.value = (Integer) setting;
	}

	public int getIntegerValue() {
		return this.value;
	}
}
