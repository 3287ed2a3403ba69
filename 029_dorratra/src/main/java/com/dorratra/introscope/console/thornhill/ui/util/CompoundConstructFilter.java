/*
 * Construct filter that accepts a gizmo only when every filter it holds accepts it. With no
 * filters it accepts everything.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompoundConstructFilter implements IConstructFilter {
	private Set fFilters;
	
	public CompoundConstructFilter(IConstructFilter... constructFilters) {
		super();
		// Stored in a HashSet, so equal filters are kept once and the order in which they run is
		// not defined.
		fFilters = new HashSet((Collection) Arrays.asList(constructFilters));
	}
	
	public void addConstructFilter(IConstructFilter constructFilter) {
		fFilters.add(constructFilter);
	}

	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo) {
		boolean valid = true;
		Iterator filtersIterator = fFilters.iterator();
		
		// Evaluation stops at the first filter that rejects; for example, with filters A and B
		// where A rejects, B is never called.
		while (filtersIterator.hasNext() && valid) {
			IConstructFilter filter = (IConstructFilter) filtersIterator.next();
			valid = filter.IConstructFilter_isValidConstruct(targetGizmo);
		}
		return valid;
	}

}
