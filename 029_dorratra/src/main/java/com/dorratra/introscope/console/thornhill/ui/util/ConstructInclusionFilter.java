package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;

import java.util.HashSet;
import java.util.Set;

/**
 * This implementation of IConstructFilter will filter a construct if it's not in a Set of Gizmos
 * that have been added to the filter.
 */
public class ConstructInclusionFilter
	implements IConstructFilter
{

	// The Gizmos to filter.
	private Set fIncludedGizmos = new HashSet();


	/**
	 * Add the given Gizmos to the filter.
	 * @param aGizmoArray
	 */
	public void addConstructs(AThornhillGizmo[] aGizmoArray) {
		// A null array throws NullPointerException. Membership follows the gizmos' equals and
		// hashCode, so duplicates collapse into one entry.
		for (int i = 0; i < aGizmoArray.length; i++) {
			fIncludedGizmos.add(aGizmoArray[i]);
		}
	}
	

	/**
	 * Remove the given Gizmos from the filter.
	 * @param aGizmoArray
	 */
	public void removeConstructs(AThornhillGizmo[] aGizmoArray) {
		for (int i = 0; i < aGizmoArray.length; i++) {
			fIncludedGizmos.remove(aGizmoArray[i]);
		}
	}


	/**
	 * Remove all Gizmos.
	 */
	public void clear() {
		fIncludedGizmos.clear();
	}


	/**
	 * Answer whether aThornhillGizmo is valid, that is, whether it should be included in processing.
	 */
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo aThornhillGizmo) {
		// An empty filter rejects every construct.
		return fIncludedGizmos.contains(aThornhillGizmo);
	}

}
