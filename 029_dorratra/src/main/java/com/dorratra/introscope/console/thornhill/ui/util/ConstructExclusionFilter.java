package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;

/**
 * This implementation of {@link IConstructFilter} will filter a construct if
 * that construct has been added to it, inverting {@link ConstructInclusionFilter}.
 */
public class ConstructExclusionFilter extends ConstructInclusionFilter {

	/**
	 * Answer whether aThornhillGizmo is valid, that is, whether it should be included in processing.
	 * @param aThornhillGizmo
	 * @return whether aThornhillGizmo is valid, that is, whether it should be included in processing.
	 */
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo aThornhillGizmo) {
	    // This is the inverse of the inclusion check. A construct is valid only if it was not
	    // added, so an empty filter accepts every construct.
	    return !super.IConstructFilter_isValidConstruct(aThornhillGizmo);
	}

}
