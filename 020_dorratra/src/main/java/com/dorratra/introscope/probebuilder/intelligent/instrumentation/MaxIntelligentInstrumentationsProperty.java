/*
 * Integer setting for intelligent instrumentations that is accepted only when its value is at most
 * 10000.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class MaxIntelligentInstrumentationsProperty extends IntegerProperty 
{
	public MaxIntelligentInstrumentationsProperty(String name, Integer defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
	{
		super(name, defaultValue, feedback, module, localizer);
	}
	
	public boolean validate(Object value) 
	{
		// The value must be an Integer or the cast throws; there is no lower bound.
		int val = ((Integer) value).intValue();
		return val <= 10000;
	}
}
