package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeNodeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.dorratra.imagebroker.ImageBroker;

public class ImageNodeUI extends TSCompositeNodeUI 
{
	
    public static int GRAPPLE_SIZE = 4; 
    public static int GRAPPLE_OFFSET = 11; // the offset so that  the node does not shrink at the same time that you stretch the grapple
    public static String SELECTION_COLOR = "84 141 212 127"; 
    public static String GRAPPLE_COLOR = "50 114 207"; 
    
    
    private SubUIBuilder body;
    private SubUIBuilder expanded;

    //The following is used to add functionality to the nodes
    private SubUIBuilder frontendVisualCues;
    private SubUIBuilder aggregateMetricVisualCues;
    private SubUIBuilder highlight; 
    
    
	private ImageBroker fImageBroker;
	
    public ImageNodeUI(ImageBroker imageBroker)
    {
    	fImageBroker = imageBroker;
    	
        TSUIStyle style = new TSUIStyle();
        TSGroupUIElement root = new TSGroupUIElement("root");
        
        body = new BodyImageNode(fImageBroker);
        // The expanded view wraps the body's element tree, and the same style is shared by every
        // tree built here.
        expanded = new SummarizedNestingSubNodeUI(body.getElementTree(style), 26.0, 26.0);
        frontendVisualCues = new FrontendTopRightVisualCues();
        aggregateMetricVisualCues = new AggregateMetricTopRightVisualCues();
        
        //A very simple way to implement different look and feels on node.
        // Conditional ui element is very powerful
        
         TSConditionalUIElement ifAggregate = 
        	new TSConditionalUIElement("ifAggregate", "<IsAggregateBackend>");
        ifAggregate.setIfElement(this.aggregateMetricVisualCues.getElementTree(style));
        ifAggregate.setElseElement(this.frontendVisualCues.getElementTree(style));
      
        // added to the root so we can show the highlight when expanded or not
        highlight = new HighlightingRectangleOverlap();
        
        // Chooses between the expanded view and the plain body, so only one of them is active for
        // a node at a time.
        TSConditionalUIElement ifExpanded = new TSConditionalUIElement("ifExpanded", 
        		"$isExpanded()");
        ifExpanded.setIfElement(expanded.getElementTree(style));
        ifExpanded.setElseElement(body.getElementTree(style));
        
        root.addElement(ifExpanded);
        // Added beside ifExpanded rather than inside it, so the aggregate or frontend cues apply
        // whether or not the node is expanded.
        root.addElement(ifAggregate);
        root.addElement(highlight.getElementTree(style));
        
        setRootElement(root);
        setStyle(style);
        
    }
    
    public ImageNodeUI(TSENode node, ImageBroker imageBroker)
    {
    	// Builds the full element tree first, then applies the node-specific setting.
    	this(imageBroker);
    	
        node.setResizability(3);
    }
}
