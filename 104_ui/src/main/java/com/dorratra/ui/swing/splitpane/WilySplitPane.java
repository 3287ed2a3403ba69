package com.dorratra.ui.swing.splitpane;

import java.awt.Component;

/**
 * A split pane whose second component (the right or bottom one) can be shown and hidden: expanded,
 * the divider stands at the expanded location (a proportion); collapsed, it stands at the far end.
 */
public class WilySplitPane extends javax.swing.JSplitPane {

	private static final long serialVersionUID = 1L;

	private boolean fExpanded = true;
	private double fExpandedLocation = -1;

	public WilySplitPane(int orientation, Component first, Component second) {
		super(orientation, first, second);
	}

	public boolean isExpanded() {
		return fExpanded;
	}

	/** The proportion the divider goes to when the second component is shown. */
	public void setExpandedLocation(double proportion) {
		fExpandedLocation = proportion;
		if (fExpanded) {
			setDividerLocation(proportion);
		}
	}

	/** Hides the second component if it shows, else shows it again. */
	public void toggleExpansion() {
		if (fExpanded) {
			int size = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
			if (size > 0 && fExpandedLocation < 0) {
				fExpandedLocation = (double) getDividerLocation() / size;
			}
			setDividerLocation(1.0);
		} else {
			setDividerLocation(fExpandedLocation >= 0 ? fExpandedLocation : 0.5);
		}
		fExpanded = !fExpanded;
	}
}
