/*
 * String keys for drawing objects, canvases, layouts and interactive tools, grouped into nested
 * static classes by the thing they describe; most groups pair type names with an Attributes class
 * of attribute keys. The keys are plain strings, so two constants match exactly when their text is
 * equal, and TSAttributeValues uses the attribute keys here as the keys of its default-value maps.
 * Changing a constant's text therefore changes which stored default it reaches, while renaming
 * only the constant does not.
 */
package com.dorratra.introscope.ui.tomsawyer;

public class TSSchema
{
	/**
	 * The nine type constants below carry the same text as the builder type keys in
	 * KTSFactoryConstants, for example Node, EdgeLabel and GraphManager.
	 */
	public static class DrawingObject
    {
        //TS Constants that define drawing object type
        //*****************************
        public static final String kNodeType = "Node";
        public static final String kNodeLabelType = "NodeLabel";
        public static final String kEdgeType = "Edge";
        public static final String kEdgeLabelType = "EdgeLabel";
        public static final String kPathNodeType = "PathNode";
        public static final String kConnectorType = "Connector";
        public static final String kConnectorLabelType = "ConnectorLabel";
        public static final String kGraphType = "Graph";
        public static final String kGraphManagerType = "GraphManager";
        //******************************
        
        //Default Graph Object Types
        public static final String kRectangularTextNode = "RectangularTextNode";
        /**
         * Of these object kinds, RectangularMultiTextImageNode, RectangularChildGraphNode and
         * PolylineEdge each have a default-value map in TSAttributeValues, and
         * TSUIApplicationStrategy installs builders whose class names start with the same words.
         */
        public static final String kRectangularMultiTextImageNode = "RectangularMultiTextImageNode";
        public static final String kRectangularChildGraphNode = "RectangularChildGraphNode";
        public static final String kNodeLabel = "";
        public static final String kPolylineEdge = "PolylineEdge";
        public static final String kEdgeLabel = "";
        public static final String kDefaultConnector = "";
        public static final String kConnectorLabel = "";
        public static final String kDefaultPathNode = "";
        public static final String kDefaultGraph = "DefaultGraph";
        public static final String kDefaultGraphManager = "DefaultGraphManager";
      
        /**
         * Attribute keys fix no value type; the type comes from whoever stores the value, e.g.
         * TSAttributeValues puts a TSEFont under PrimaryTextFont, a Boolean under FitToImage and a
         * Double under Margin, so a reader must cast to the type its writer used.
         */
        public static class Attributes
        {
        	public static final String kImageURL = "ImageUrl";
            public static final String kImage = "Image";
            public static final String kUseSVGImage = "UseSVGImage";
            public static final String kSVGImage = "SVGImage";
            public static final String kTagName = "TagName";
            public static final String kSecondaryText = "SecondaryText";

            
            //node file path info
            public static final String kUseRelativePaths = "UseRelativePaths";

            //java object associated with the drawing object
            public static final String kUserObject = "UserObject";               

	        // margin and nested view spacing attributes
	        public static final String kBottomMargin = "BottomMargin";
	        public static final String kTopMargin = "TopMargin";
	        public static final String kLeftMargin = "LeftMargin";
	        public static final String kRightMargin = "RightMargin";
	        /**
	         * The unsuffixed Margin and NestedViewSpacing keys are the ones TSAttributeValues sets
	         * for child graphs, to 4 and 2; the Bottom, Top, Left and Right variants get no
	         * default.
	         */
	        public static final String kMargin = "Margin";
	        public static final String kBottomNestedViewSpacing = "BottomNVSpacing";
	        public static final String kTopNestedViewSpacing = "TobNVSpacing";
	        public static final String kLeftNestedViewSpacing = "LeftNVSpacing";
	        public static final String kRightNestedViewSpacing = "RightNVSpacing";
	        public static final String kNestedViewSpacing = "NestedViewSpacing";
         
	        //line and arrow attributes
	        public static final String kLineColor = "LineColor";
	        /**
	         * Polyline edge defaults use LineColor, LineWidth and LineStyle from this group; the
	         * arrow sizes and EdgeAntiAliasing get no default in TSAttributeValues.
	         */
	        public static final String kLineWidth = "LineWidth";
	        public static final String kLineStyle = "LineStyle";
            public static final String kArrowWidth = "ArrowWidth";
	        public static final String kArrowHeight = "ArrowHeight";
	        public static final String kEdgeAntiAliasing = "EdgeAntiAliasing";

	        //text and font attributes       
	        public static final String kPrimaryTextFont = "PrimaryTextFont";
	        /**
	         * Multi-text-image nodes use the primary and secondary font and color keys, while
	         * child graph nodes use the single Font key; TextColor has no default in
	         * TSAttributeValues.
	         */
	        public static final String kSecondaryTextFont = "SecondaryTextFont";
	        public static final String kPrimaryTextColor = "PrimaryTextColor";
	        public static final String kSecondaryTextColor = "SecondaryTextColor";
	        public static final String kTextColor = "TextColor";
	        public static final String kFont = "Font";
	        public static final String kFitToImage = "FitToImage";

	        //border attributes       
	        public static final String kBorderColor = "BorderColor";
	        /**
	         * Among the border keys, only BorderDrawn gets a default, which is false for
	         * multi-text-image nodes.
	         */
	        public static final String kBorderStyle = "BorderStyle";
	        public static final String kBorderDrawn = "BorderDrawn";
	        public static final String kFillColor = "FillColor";

	        
	        //misc attributes
	        public static final String kJustification = "Justification";
	        /**
	         * TextAntiAliasing defaults to true for multi-text-image nodes; the other misc keys
	         * and SelectedColor get no default in TSAttributeValues.
	         */
	        public static final String kImageScaled = "ImageScaled";
	        public static final String kTextAntiAliasing = "TextAntiAliasing";
	        public static final String kMarginWidth = "MarginWidth";
	        public static final String kMarginHeight = "MarginHeight";
   
	        public static final String kSelectedColor = "SelectedColor";

        }
       
    }
    
    /**
     * The three canvas type names match the canvas builder keys in KTSFactoryConstants, and
     * kDefaultSwingCanvas holds the same text as kSwingCanvasType.
     */
    public static class Canvas
    {
    	public static final String kSwingCanvasType = "SwingCanvas";
        public static final String kPrinterCanvasType = "PrinterCanvas";
        public static final String kJPEGImageCanvasType = "ImageCanvas";
        public static final String kDefaultSwingCanvas = "SwingCanvas";
        /**
         * Only Border among these keys receives a default, the gray line border; the canvas size
         * and zoom constants in TSAttributeValues are not filed under Width, Height or the zoom
         * keys.
         */
        public static class Attributes
	    {
            //various canvas attributes.
            public static final String kCenterGraph = "CenterGraph";
            public static final String kToolTipsEnabled = "ToolTipsEnabled";
            public static final String kAutoHideScrollBars = "AutoHideScrollBars";
            public static final String kMinimumZoomLevel = "MinimumZoomLevel";
            public static final String kMaximumZoomLevel = "MaximumZoomLevel";
            public static final String kOpaque = "Opaque";
            public static final String kWidth = "Width";
            public static final String kHeight = "Height";
            public static final String kBorder = "Border";
            public static final String kFitInCanvas = "FitInCanvas";
           
	    }
     
   }
    
    /**
     * Four layout type names, three operation names, and one default layout name for each type.
     */
    public static class Layout
    {
    	//ATS Types
    	public static final String kHierarchicalLayoutType = "HierarchicalLayout";
    	public static final String kCicularLayoutType = "CicularLayout";
    	public static final String kOrthogonalLayoutType = "OrthogonalLayout";
    	public static final String kSymmetricLayoutType =  "SymmetricLayout";
        
    	public static final String kLayoutOperation = "LayoutOperation";
    	public static final String kEdgeRoutingOperation = "EdgeRoutingOperation";
    	public static final String kLabelingOperation = "LabelingOperation";
    	
    	 public static final String kDefaultHierarchicalLayout = "DefaultHierarchicalLayout";
    	 public static final String kDefaultCircularLayout = "DefaultCircularLayout";
    	 public static final String kDefaultSymmetricLayout = "DefaultSymmetricLayout";
    	 public static final String kDefaultOrthogonalLayout = "DefaultOrthogonalLayout";
    	 
    	//ATS Constants for various Layouts
        //*************************************************************
        public static class Attributes
        {
            /**
             * Hierarchical defaults in TSAttributeValues set ComponentAspectRatio, Quality and
             * EdgeSpacing from this class, plus the two Const node spacing keys.
             */
            public static final String kIncrementalLayout = "IncrementalLayout";
            public static final String kComponentConstantSpacing = "ComponentConstantSpacing";
            public static final String kComponentProportionalSpacing = "ComponentProportionalSpacing";
            public static final String kDiconnectedNodeConstantSpacing = "DiconnectedNodeConstantSpacing";
            public static final String kDiconnectedNodeProportionalSpacing = "DiconnectedNodePropSpacing";
            public static final String kComponentAspectRatio = "ComponentAspectRatio";
            public static final String kConnectorMovable = "ConnectorMovable";
            public static final String kQuality = "Quality";
            public static final String kPerformLabeling = "PerformLabeling";

            //This is for hierarchical layout
            public static final String kConstHorizontalSpacingBetweenNodes = "ConstHorizontalSpacingBetweenNodes";
            /**
             * Const and Prop spacing are separate keys; TSAttributeValues sets only the Const
             * pair, both to 10.
             */
            public static final String kConstVerticalSpacingBetweenNodes = "ConstVerticalSpacingBetweenNodes";
            public static final String kPropHorizontalSpacingBetweenNodes = "PropHorizontalSpacingBetweenNodes";
            public static final String kPropVerticalSpacingBetweenNodes = "PropVerticalSpacingBetweenNodes";
            
          
            //This is for hierarchical layout
            public static final String kLevelDirection = "LevelDirection";
            public static final String kVariableLevelSpacing = "VariableLevelSpacing";
            public static final String kLevelAlignment = "LevelAlignment";
            public static final String kEdgeSpacing = "EdgeSpacing";
            
            public static final String kBackwardEdgeMode = "BackwardEdgeMode";

            //This is for orthogonal layout
            public static final String kOrthogonalEdgeRouting = "OrthogonalEdgeRouting";
            public static final String kHorizontalSpacingBetweenEdges = "HorizontalSpacingBetweenEdges";
            public static final String kVerticalSpacingBetweenEdges = "VerticalSpacingBetweenEdges";
            public static final String kKeepNodeSizes = "KeepNodeSizes";
           
            /**
             * Cluster-related keys; none of them gets a default in TSAttributeValues.
             */
            public static final String kMinNumberOfClusters = "MinimumNumberOfClustors";
            public static final String kMaxNumberOfClusters = "MaximumNumberOfClustors";

            public static final String kClusterSizeFactor = "ClusterSizeFactor";
            public static final String kBalance = "Balance";
            public static final String kClusterLayoutStyle = "ClusterLayoutStyle";
            public static final String kNodeSpacing = "NodeSpacing";
            public static final String kClusterSpacing = "ClusterSpacing";
            /**
             * These two keys differ in text from the Const and Prop spacing keys above, so a value
             * stored under one is never found under another.
             */
            public static final String kHorizontalSpacingBetweenNodes = "HorizontalSpacingBetweenNodes";
            public static final String kVerticalSpacingBetweenNodes = "VerticalSpacingBetweenNodes";

        }
    }
    
    //WindowInput AttrName
    public static class InteractiveEnv
    {
    	/**
    	 * The interactive tool vocabulary holds one type name, WindowInput, and an Attributes
    	 * class that declares no keys.
    	 */
    	public static class Tool
     	{
    		public static final String kWindowInputType = "WindowInput";
    		public static class Attributes
    		{
    		}
    		
    	}
    }
}
