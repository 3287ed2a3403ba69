/*
 * Hot-configurable boolean property keeping its value in its own volatile field: set parses the
 * incoming object's string form with the inherited convert, and getBooleanValue returns the last
 * parsed result.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class BooleanProperty extends BooleanConfigurationProperty{
	
	private volatile boolean value;
	
	public BooleanProperty(String property,
		         Boolean defaultValue, IModuleFeedbackChannel feedback,
		         Module module, IStringLocalizer localizer){			
                  super(property,defaultValue,feedback,module,localizer);
	   } 
	
	/**
	 * The argument must be non-null, because its toString is called.
	 */
	public void set(Object value) { 
		this.value = convert(value.toString());
	    } 
	
	 public boolean getBooleanValue () { 
		 	return value; 
	 	} 
	}
