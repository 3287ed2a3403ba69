/*
 * Gives polyline edges their look. The constructor makes one template TSEPolylineEdgeUI. Each call
 * to assingGraphicalAttributes clones that template, copies the recognised attributes from the map
 * onto the clone, and installs the clone on the edge, so edges do not share a UI object. The
 * geometric pass leaves the edge unchanged.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEPolylineEdgeUI;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public class PolylineEdgeBuilder  extends AEdgeBuilder {

	/**
	 * Template UI that is cloned for each edge, never installed itself.
	 */
	TSEPolylineEdgeUI edgeUI;
	
	public PolylineEdgeBuilder() {
		super("PolylineEdge");
		edgeUI = new TSEPolylineEdgeUI();
	}
	
	@Override
	public TSEdge assignGeometricAttributes(TSEdge edge,
			Map<String, Object> attributes) {

		return edge;
	}

	@Override
	public TSEdge assingGraphicalAttributes(TSEdge edge,
			Map<String, Object> attributes) {
		// A plain TSEdge has no UI to set, so it is returned as given.
		if (edge instanceof TSEEdge) {
			//need to extend others UIs to assing potential attributes.
			TSEPolylineEdgeUI tmp = (TSEPolylineEdgeUI) edgeUI.clone();
			
			// With a null map the edge still gets an unmodified clone of the template.
			if(attributes != null) {
				//get attribute values
				TSEColor lineColor =  TSUtils.getTSEColor(attributes.get("LineColor")); 
				// Each key is applied only when its TSUtils lookup gives non-null, so a missing
				// key keeps the template default.
				if (lineColor != null ){ tmp.setLineColor(lineColor);}
				
				Integer lineWidth = TSUtils.getInteger(attributes.get("LineWidth"));
				if(lineWidth != null) {tmp.setLineWidth(lineWidth);}
				
				Integer lineStyle = TSUtils.getInteger(attributes.get("LineStyle"));
				if(lineStyle != null) {tmp.setLineStyle(lineStyle);}
				
				Double arrowWidth = TSUtils.getDouble(attributes.get("ArrowWidth"));
				if(arrowWidth != null) {tmp.setArrowWidth(arrowWidth);}
				
				Double arrowHeight = TSUtils.getDouble(attributes.get("ArrowHeight"));
				if(arrowHeight != null) {tmp.setArrowHeight(arrowHeight);}
				
				Boolean antialiasing = TSUtils.getBoolean(attributes.get("EdgeAntiAliasing"));
				if(antialiasing != null)
					tmp.setAntiAliasingEnabled(antialiasing);
				
			}					
			((TSEEdge)edge).setUI(tmp);
		}
		return edge;
	}

}
