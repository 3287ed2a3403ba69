/*
 * Holds a dashboard's widget array, width, height, grid point and an agent-specifier flag. The
 * fields are set once in the constructor. The getters hand out the stored array and Point
 * themselves, not copies. Equality compares every field, and the widget array is compared element
 * by element.
 */
package com.dorratra.introscope.spec.server;

import java.awt.Point;
import java.util.Arrays;

/**
 * Immutable description of the visual state of a dashboard.
 */
public class DashboardState {
	
	private final ESEWidget[] fWidgetList;
	private final int fWidth;
	private final int fHeight;
	private final Point fGrid;
	private final boolean fClearAgentSpecifier;
	
	/**
	 * Creates a new dashboard state.
	 */
	public DashboardState(ESEWidget[] widgetList, int width, int height, Point grid, boolean clearAgentSpecifier) {
		fWidgetList = widgetList;
		fWidth = width;
		fHeight = height;
		fGrid = grid;
		fClearAgentSpecifier = clearAgentSpecifier;
	}
	
	/**
	 * @return the widgetList
	 */
	public ESEWidget[] getWidgetList() {
		return fWidgetList;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return fWidth;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return fHeight;
	}

	/**
	 * @return the grid
	 */
	public Point getGrid() {
		return fGrid;
	}

	/**
	 * @return the clearAgentSpecifier
	 */
	public boolean isClearAgentSpecifier() {
		return fClearAgentSpecifier;
	}

	@Override
	public Object clone() {
		try {
			// DashboardState does not implement Cloneable, so Object.clone throws here and the
			// catch branch builds the result.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Only the array itself is copied. The widgets and the Point are shared with the
			// original.
			ESEWidget[] widgetList = (fWidgetList == null? null : (ESEWidget[])fWidgetList.clone());
			return new DashboardState(widgetList, fWidth, fHeight, fGrid, fClearAgentSpecifier);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DashboardState) {
			DashboardState other = (DashboardState)obj;
			
			// Grids match if they are the same reference (including both null) or equal by
			// Point.equals.
			if (fClearAgentSpecifier == other.fClearAgentSpecifier &&
					fWidth == other.fWidth &&
					fHeight == other.fHeight &&
					(this.fGrid == other.fGrid ||
					(this.fGrid != null && this.fGrid.equals(other.fGrid)))) {
						// Two null arrays pass the reference check. A null array against a
						// non-null one fails. Two distinct arrays match only if Arrays.equals
						// finds the same elements in the same order.
						if (fWidgetList != other.fWidgetList &&
								(fWidgetList == null || !Arrays.equals(fWidgetList, other.fWidgetList)))
							return false;
						return true;
					}
		}
		
		// Reached for non-DashboardState arguments or differing fields. It falls back to identity
		// comparison.
		return super.equals(obj);
	}
}
