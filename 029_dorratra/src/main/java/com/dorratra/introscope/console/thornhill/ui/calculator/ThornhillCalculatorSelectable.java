/*
 * Wraps a calculator as a selectable and adds a "MetricGroupingProperty" property that resolves to
 * the calculator's metric grouping when it is read; all other keys fall through to the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.calculator;

import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculator;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;

/**
 * Provides adaptable representation into Thornhill for calculators.
 *
 */
public class ThornhillCalculatorSelectable extends
		ThornhillBundledConstructSelectable {

        private final ThornhillCalculator fThornhillCalculator;
        
	public ThornhillCalculatorSelectable(ThornhillCalculator thornhillCalculator,
			IGenericServices genericServices, Component parentComponent,
			ABundledConstructManagerUserInterface bundledConstructUI) {
		
		super(thornhillCalculator, genericServices, parentComponent, bundledConstructUI);
		
		fThornhillCalculator = thornhillCalculator;
	}

        public Object getProperty(String propertyKey) {
	    
	    if ("MetricGroupingProperty".equals(propertyKey)) {

		try {

		    // The lookup runs on every read rather than once; if the grouping can't be found, null
		    // is returned instead of an exception.
		    return fThornhillCalculator.getThornhillMetricGrouping();
		} catch (ConstructNotFoundException e) {
		    return null;
		}

	    } else
		return super.getProperty(propertyKey);
	}

        public boolean hasProperty(String propertyKey) {
	    // Reports the grouping property as present even when reading it would return null.
	    if (("MetricGroupingProperty".equals(propertyKey)) || super.hasProperty(propertyKey))
		return true;
	    else
		return false;
	}
}
