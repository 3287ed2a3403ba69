package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * This tree node extension provides a reference to the drawing figure 
 * so that we can manipulate some of its properties (if it's an EPA graph)
 *
 */
public class GraphTreeNode extends TypeViewTreeNode {

	/**
	 * The figure being described by this node 
	 */
	private Figure fFigure;
	
	/**
	 * @param c the JComponent as passed to TypeViewTreeNode
	 * @param e the XML element that describes the component
	 * @param figure the drawing figure
	 */
	public GraphTreeNode(JComponent c, Element e, Figure figure) {
		super(c, e);
		fFigure = figure;
		
	}

	/**
	 * @return the figure provided for this component
	 */
	public Figure getFigure() {
		return fFigure;
		
	}
	
	@Override
	public void tearDown() {

		// The figure may be null from construction. Nulling after release makes repeated tearDown
		// calls no-ops, and getFigure returns null afterwards.
		if (fFigure != null) {
			
			fFigure.release();		
			fFigure = null;
		}

	}

}
