/*
 * Accepts a construct only when it is effectively active, and an agent only when it is connected.
 * Any other gizmo type fails an assertion and is rejected.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.wilyassert.Assertion;

//
// Provides a filter for filtering only active constructs
//
public class ActiveConstructFilter implements IConstructFilter {

	public boolean IConstructFilter_isValidConstruct(
			AThornhillGizmo targetGizmo) {
		boolean isValid = false;
		if (targetGizmo instanceof AThornhillConstruct) {
			AThornhillConstruct atc = (AThornhillConstruct) targetGizmo;
			isValid = atc.isEffectivelyActive();
		} else if (targetGizmo instanceof ThornhillAgent) {
			ThornhillAgent ta = (ThornhillAgent) targetGizmo;
			isValid = ta.isConnected();
		} else {
			// Reached for any other type. isValid stays false, so the gizmo is rejected if the
			// assertion returns.
			Assertion.wilyAssert(false);
		}
		return isValid;
	}
}
