package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * How often, in ms, the cross-process automatic tracing worker runs; the value is kept in fValue.
 */
public class AutotraceCrossprocessWorkerFrequency extends PositiveIntegerConfigurationProperty {

    /**
     * Volatile so a hot-updated value is seen by other threads. It is the default until set is
     * first called.
     */
    public static volatile int fValue = DeepTraceProperties.kAutotraceCrossprocessWorkerFrequencyDefault;

    public AutotraceCrossprocessWorkerFrequency(String key, Integer value, IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer localizer) {
	super(key, value, feedbackChannel, feedbackModule, localizer);
    }

    @Override
    public void set(Object newValue) {
	fValue = (Integer) newValue;
	super.set(newValue);
    }

}
