/*
 * Supplies a Boolean-typed configuration property whose constructors pass their arguments straight
 * to ConfigurationProperty, and whose convert accepts only the words true and false in any letter
 * case.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * <code>BooleanConfigurationProperty</code> is a <code>ConfigurationProperty</code>
 * which is of type <code>Boolean</code>.
 */
public class BooleanConfigurationProperty extends ConfigurationProperty {

	public BooleanConfigurationProperty(String name, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		super(name, defaultValue, feedback, module, localizer);
	}

	public BooleanConfigurationProperty(String name, Boolean defaultValue, String descriptionKey, IModuleFeedbackChannel feedback,
			Module module, IStringLocalizer localizer) {
		super(name, defaultValue, descriptionKey, feedback, module, localizer);
	}

	public BooleanConfigurationProperty(String name, Boolean defaultValue, String descriptionKey, boolean isHot, boolean isNullValid,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		super(name, defaultValue, descriptionKey, null, isHot, isNullValid, feedback, module, localizer);
	}

	@Override
	public Boolean convert(String value) {
		// Values such as "TRUE" or "False" pass this check, and Boolean.valueOf then maps any-case
		// "true" to true and the other to false.
		if (value != null && (value.compareToIgnoreCase("true")==0 || value.compareToIgnoreCase("false")==0)){
			return Boolean.valueOf(value);
		}
		// Null or any other text, such as "yes" or "1", throws instead of quietly becoming false,
		// so ConfigurationManager reports it as an invalid value.
		throw new IllegalArgumentException("Bad boolean value.");
	}
}
