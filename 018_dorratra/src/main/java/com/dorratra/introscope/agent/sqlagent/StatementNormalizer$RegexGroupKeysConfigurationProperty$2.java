/*
 * A configuration property whose set override raises the static clearSqlCache flag on
 * RegexGroupKeysConfigurationProperty. The constructor hands every setting to
 * ConfigurationProperty and keeps a link to the enclosing property.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

class StatementNormalizer$RegexGroupKeysConfigurationProperty$2
extends ConfigurationProperty {
    /**
     * Enclosing property, supplied as the constructor's first argument.
     */
    final StatementNormalizer.RegexGroupKeysConfigurationProperty outer;

    // Any change to this property invalidates the cached normalized SQL.
    @Override
    public void set(Object newValue) {
        // The flag is static, so it is shared with the sibling properties that raise it too.
        // newValue itself is not read here.
        StatementNormalizer.RegexGroupKeysConfigurationProperty.clearSqlCache = true;
    }

    StatementNormalizer$RegexGroupKeysConfigurationProperty$2(StatementNormalizer.RegexGroupKeysConfigurationProperty outerProperty, String propertyName, Object defaultValue, String descriptionKey, String unitsKey, boolean hot, boolean nullValid, IModuleFeedbackChannel feedbackChannel, Module module, IStringLocalizer localizer) {
        // The nine remaining settings go straight to ConfigurationProperty, so naming, defaults,
        // hot reload and null handling come from the superclass.
        super(propertyName, defaultValue, descriptionKey, unitsKey, hot, nullValid, feedbackChannel, module, localizer);
        this.outer = outerProperty;
    }
}
