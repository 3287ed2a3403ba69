/*
 * Keeps an integer configuration value in a volatile field that starts at the constructor's
 * default; set replaces it with the converted string form of the given value, and getIntegerValue
 * returns that field.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class IntegerProperty extends IntegerConfigurationProperty{

	/**
	 * The default until the configuration sets a value.
	 */
	private volatile Integer value;

	public IntegerProperty(String property,
		         Integer defaultValue, IModuleFeedbackChannel feedback,
		         Module module, IStringLocalizer localizer){
                  super(property,defaultValue,feedback,module,localizer);
                  value = defaultValue;
	   }

	public void set(Object value) {
		// A null value throws NullPointerException at toString, before convert is reached.
		this.value = convert(value.toString());
	    }

	 public Integer getIntegerValue () {
		 	return value;
	 	}
	}
