/*
 * Builder type keys, nine for graph elements and three for canvases, whose text matches the type
 * names in TSSchema.DrawingObject and TSSchema.Canvas respectively.
 */
package com.dorratra.introscope.ui.tomsawyer;

public interface KTSFactoryConstants
{	
	String kNodeBuilderType                 = "Node";
	String kEdgeBuilderType                 = "Edge";
	String kNodeLabelBuilderType            = "NodeLabel";
	String kEdgeLabelBuilderType            = "EdgeLabel";
	String kConnectorBuilderType            = "Connector";
	String kConnectorLabelBuilderType       = "ConnectorLabel";
	String kPathNodeBuilderType             = "PathNode";
	String kGraphBuilderType                = "Graph";
	String kGraphManagerBuilderType         = "GraphManager";
	
	/**
	 * Canvas builder keys; the JPEG one's text is ImageCanvas, the same as in TSSchema.Canvas.
	 */
	String kJPEGImageCanvasBuilderType = "ImageCanvas";
	String kPrinterCanvasBuilderType   = "PrinterCanvas";
	String kSwingCanvasBuilderType     = "SwingCanvas";
}
