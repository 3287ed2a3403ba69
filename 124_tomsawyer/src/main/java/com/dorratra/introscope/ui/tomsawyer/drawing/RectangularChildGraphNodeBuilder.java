/*
 * Gives child graph nodes a ChildGraphNodeUI. Each node gets a clone of one template, with the
 * shared node attributes applied through assignNodeUIAttributes and then BorderStyle.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public class RectangularChildGraphNodeBuilder  extends ANodeBuilder {

	ChildGraphNodeUI nodeUI;
	public RectangularChildGraphNodeBuilder() {
		super("RectangularChildGraphNode");
		nodeUI = new ChildGraphNodeUI();
	}
	
	@Override
	public TSNode assignGeometricAttributes(TSNode node,
			Map<String, Object> attributes) {
		return node;
	}

	@Override
	public TSNode assingGraphicalAttributes(TSNode node, Map<String, Object> attributes) {
		try {
	        // The base class processes the attributes before the UI clone is made.
	        super.assingGraphicalAttributes(node, attributes);
			if (node instanceof TSENode) {
				//need to extend others UIs to assing potential attributes.
				ChildGraphNodeUI nodeUI = (ChildGraphNodeUI) this.nodeUI.clone();
				
				if(attributes != null) {
					//get attribute values
					nodeUI = (ChildGraphNodeUI) this.assignNodeUIAttributes(nodeUI, attributes);
					
					Integer borderStyle = TSUtils.getInteger(attributes.get("BorderStyle"));
					if(borderStyle != null) {
						nodeUI.setBorderStyle(borderStyle);	
					}
				}					
				((TSENode)node).setUI(nodeUI);	
			}
			return node;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime and T is inferred unchecked at the call site, so
		// checked exceptions need no throws clause.
		throw (T) thrown;
	}
}
