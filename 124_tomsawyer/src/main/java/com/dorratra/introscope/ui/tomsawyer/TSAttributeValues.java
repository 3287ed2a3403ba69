/*
 * Shared default attribute values for graph drawing, keyed by the attribute names in TSSchema.
 * Single values such as flags, fonts, colors, canvas size and zoom limits are public constants,
 * and six per-object-type maps are filled once in the static block and exposed only as
 * unmodifiable views. Static field initializers run in textual order before that block, so every
 * shared constant it stores is already set, and entries that use a constant hold that same
 * instance.
 */
package com.dorratra.introscope.ui.tomsawyer;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class TSAttributeValues
{	  
    // Basic Primitive Attribute values
    public static final Boolean kTrue = new Boolean(true);
    public static final Boolean kFalse = new Boolean(false);
    
    // Basic Object Attributes or Object that can be used in many other places with the same value
    public static final Border kLineBorder = new LineBorder(Color.gray,1);
    /**
     * kDefaultImageUrl becomes the ImageUrl default for multi-text-image nodes; kDefaultTag is
     * stored in no map.
     */
    public static final String kDefaultImageUrl = "/sample.jpg";
    public static final String kDefaultTag = "WilySample";
    /**
     * Canvas width 700 and height 600, with zoom limits 0.001 to 10.0; none of these four is put
     * into any map, and the swing canvas map holds only kLineBorder.
     */
    public static final Integer kDefaultSwingCanvasWidth = new Integer(700);
    public static final Integer kDefaultSwingCanvasHeight = new Integer(600);
    public static final Double kDefaultSwingCanvasMinZoomLevel = new Double(0.001);
    public static final Double kDefaultSwingCanvasMaxZoomLevel = new Double(10.0);
    /**
     * Fonts are given as family-style-size specs: Dialog bold 13 for primary text, and Dialog
     * plain 11 for secondary text and child graph node text.
     */
    public static final TSEFont kDefaultPrimatyTextFont = new TSEFont("Dialog-bold-13");
    public static final TSEFont kDefaultSecondaryTextFont = new TSEFont("Dialog-plain-11");
    public static final TSEFont kDefaultChildGraphNodeTextFont = new TSEFont("Dialog-plain-11");
    public static final TSEColor kDefaultPrimaryTextColor = TSEColor.black;
    public static final TSEColor kDefaultSecondaryTextColor = TSEColor.blue;
 
    /**
     * Private mutable backing maps; within this class only the static block writes to them, and
     * outside code sees them through the read-only views below.
     */
    private static final Map<String, Object> kHierarchicalLayoutAttrValuesLocal = new HashMap<String, Object>();
    private static final Map<String, Object> kDefaultSwingCanvasAttrValuesLocal = new HashMap<String, Object>();
    private static final Map<String, Object> kRectangularMultiTextImageNodeAttrValuesLocal = new HashMap<String, Object>();
    private static final Map<String, Object> kChildGraphAttrValuesLocal = new HashMap<String, Object>();
    private static final Map<String, Object> kRectangularChildGraphNodeAttrValuesLocal = new HashMap<String, Object>();
    private static final Map<String, Object> kPolylineEdgeAttrValuesLocal = new HashMap<String, Object>();

    
	/**
	 * Each view is created before the static block runs, but unmodifiableMap wraps rather than
	 * copies, so entries added later show through; a put or remove on a view throws
	 * UnsupportedOperationException.
	 */
	public static final Map<String, Object> kHierarchicalLayoutAttrValues = Collections.unmodifiableMap(kHierarchicalLayoutAttrValuesLocal);
	public static final Map<String, Object> kDefaultSwingCanvasAttrValues = Collections.unmodifiableMap(kDefaultSwingCanvasAttrValuesLocal);
	public static final Map<String, Object> kRectangularMultiTextImageNodeAttrValues = Collections.unmodifiableMap(kRectangularMultiTextImageNodeAttrValuesLocal);
	public static final Map<String, Object> kChildGraphAttrValues  = Collections.unmodifiableMap(kChildGraphAttrValuesLocal);
	public static final Map<String, Object> kRectangularChildGraphNodeAttrValues = Collections.unmodifiableMap(kRectangularChildGraphNodeAttrValuesLocal);
	public static final Map<String, Object> kPolylineEdgeAttrValues = Collections.unmodifiableMap(kPolylineEdgeAttrValuesLocal);

    //Initialize the Maps here
	static
    {	
    	//Init the HierarchicalLayout ATS Values
    	kHierarchicalLayoutAttrValuesLocal.put(TSSchema.Layout.Attributes.kComponentAspectRatio,new Double(2.0d));
    	// Hierarchical defaults: aspect ratio 2.0, horizontal and vertical node spacing 10, and
    	// edge spacing 10, all stored as Doubles.
    	kHierarchicalLayoutAttrValuesLocal.put(TSSchema.Layout.Attributes.kConstHorizontalSpacingBetweenNodes,new Double(10d));
    	kHierarchicalLayoutAttrValuesLocal.put(TSSchema.Layout.Attributes.kConstVerticalSpacingBetweenNodes,new Double(10d));
    	// Quality is autoboxed to Integer 1, not a Double like its neighbours, so readers must
    	// cast it as Integer.
    	kHierarchicalLayoutAttrValuesLocal.put(TSSchema.Layout.Attributes.kQuality,1);
    	kHierarchicalLayoutAttrValuesLocal.put(TSSchema.Layout.Attributes.kEdgeSpacing, new Double(10d));

    	//Init The Default Swing Canvas Attributes Values
    	kDefaultSwingCanvasAttrValuesLocal.put(TSSchema.Canvas.Attributes.kBorder, kLineBorder);
    	
    	//Init the RectangularMultiTextImageNode Attributes Values
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kImageURL,TSAttributeValues.kDefaultImageUrl);
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kTagName,"Sample Node");
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kPrimaryTextFont,TSAttributeValues.kDefaultPrimatyTextFont);
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kPrimaryTextColor,TSAttributeValues.kDefaultPrimaryTextColor);
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kSecondaryTextFont,TSAttributeValues.kDefaultSecondaryTextFont);
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kSecondaryTextColor,TSAttributeValues.kDefaultSecondaryTextColor);
    	// FitToImage and TextAntiAliasing are on and BorderDrawn is off, using the shared kTrue
    	// and kFalse instances.
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kFitToImage,TSAttributeValues.kTrue);
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kTextAntiAliasing,TSAttributeValues.kTrue);
    	kRectangularMultiTextImageNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kBorderDrawn,TSAttributeValues.kFalse);
    	
    	//Init the ChildGraph Attributes Values
    	kChildGraphAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kMargin,new Double(4));
    	// Child graphs get margin 4 and nested view spacing 2 as Doubles; the side-specific margin
    	// and spacing keys stay unset.
    	kChildGraphAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kNestedViewSpacing, new Double(2));
    	
    	//Init the RectangularChildGraphNode Attributes Values
    	kRectangularChildGraphNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kTagName,"Child Graph Node");
    	// Child graph nodes use the single Font key, not the primary and secondary font pair used
    	// by multi-text-image nodes.
    	kRectangularChildGraphNodeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kFont,TSAttributeValues.kDefaultChildGraphNodeTextFont);
    	
    	//Init the Polyline Edge Values
     	kPolylineEdgeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kLineStyle,0);
     	// Edges default to black lines of width 1; LineStyle is an autoboxed Integer 0 and
     	// LineWidth an explicit Integer, so both read back as Integer.
     	kPolylineEdgeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kLineColor, TSEColor.black);
     	kPolylineEdgeAttrValuesLocal.put(TSSchema.DrawingObject.Attributes.kLineWidth, new Integer(1));
    }
}
