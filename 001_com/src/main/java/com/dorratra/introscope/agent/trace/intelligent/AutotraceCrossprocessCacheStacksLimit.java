/*
 * Mirrors each value set through this positive-integer property into the static fValue, which
 * holds 100 until set is first called.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class AutotraceCrossprocessCacheStacksLimit extends PositiveIntegerConfigurationProperty {

    /**
     * Volatile, so a value written by set is seen by threads that read it afterwards.
     */
    public static volatile int fValue = 100;
    
    public AutotraceCrossprocessCacheStacksLimit(String key, Integer value, IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer localizer) {
	super(key, value, feedbackChannel, feedbackModule, localizer);
    }

    @Override
    public void set(Object newValue) {
        fValue = (Integer)newValue; 
        super.set(newValue);
    }

}
