/*
 * A boolean configuration property with the same strict parsing as its sibling. Only the words
 * true or false in any case are accepted, and any other text becomes false. Calling set raises the
 * static clearSqlCache flag, and construction forwards the settings to
 * BooleanConfigurationProperty.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

class StatementNormalizer$RegexGroupKeysConfigurationProperty$5
extends BooleanConfigurationProperty {
    /**
     * Enclosing property, passed in as the constructor's first argument.
     */
    final StatementNormalizer.RegexGroupKeysConfigurationProperty outer;

    // Anything other than "true" or "false" (case-insensitive) is treated as false.
    @Override
    public Object convert(String value) {
        // A null value skips both comparisons. For example, "Yes" gives a nonzero result against
        // both words and so falls through to false.
        if (value != null && (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("false") == 0)) {
            // Reached only for a case-insensitive "true" or "false", which Boolean.valueOf maps to
            // the matching value regardless of case.
            return Boolean.valueOf(value);
        }
        return Boolean.FALSE;
    }

    // Any change to this property invalidates the cached normalized SQL.
    @Override
    public void set(Object newValue) {
        // Writes the same static flag as every sibling property, and ignores the value passed in.
        StatementNormalizer.RegexGroupKeysConfigurationProperty.clearSqlCache = true;
    }

    StatementNormalizer$RegexGroupKeysConfigurationProperty$5(StatementNormalizer.RegexGroupKeysConfigurationProperty outerProperty, String propertyName, Boolean defaultValue, IModuleFeedbackChannel feedbackChannel, Module module, IStringLocalizer localizer) {
        // The name, Boolean default, feedback channel, module and localizer go to
        // BooleanConfigurationProperty.
        super(propertyName, defaultValue, feedbackChannel, module, localizer);
        this.outer = outerProperty;
    }
}
