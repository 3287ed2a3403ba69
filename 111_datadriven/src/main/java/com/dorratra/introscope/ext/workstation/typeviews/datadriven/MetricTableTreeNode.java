package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table.ATableController;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Extension of {@link TypeViewTreeNode} for table driven controllers.
 */
public class MetricTableTreeNode extends TypeViewTreeNode {
	/**
	 * Holds the table controller next to the view so callers can reach it from the tree node.
	 */
	private ATableController fController;
	/**
	 * @param controller
	 * @param viewComponent
	 * @param config
	 */
	public MetricTableTreeNode(ATableController controller, JComponent viewComponent, Element config) {
		super(viewComponent,config);
		fController = controller;
	}
	/**
	 * @return Controller associated to this node.
	 */
	public ATableController getController() {
		return fController;
	}
}
