/*
 * Builds a fixed table of Tom Sawyer TSNodeBuilder templates for the application map and hands
 * them out by name. Each template pairs a node UI object with default attributes, icons, size,
 * shape and resizability. getInstance stores the given ImageBroker in a static field before lazily
 * creating the single instance, whose private constructor runs initializeBuilders, so the broker
 * must be set before the first construction. initializeBuilders fills the inherited fBuilders
 * table under the name constants, and getBuilder reads it back, falling back to the entry stored
 * under kDEFAULT_NODE_NAME. The constructor also creates the public static resource indicator
 * polygon.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder;

import com.tomsawyer.drawing.TSOvalShape;
import com.tomsawyer.drawing.TSPolygonShape;
import com.tomsawyer.drawing.TSRectShape;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.BTNodeUI;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.ImageNodeUI;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.MetricNodeUI;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.WilyImage;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;

import java.awt.Color;

// Singleton
public class NodeBuilderManager extends ADiagramObjectBuilderManager {
	/**
	 * Broker shared by getInstance, setImageBroker and initializeBuilders. It is read only while
	 * initializeBuilders runs: every icon is fetched from it then, and the ImageNodeUI and
	 * BTNodeUI instances receive it in their constructors. Changing it afterwards leaves the
	 * builders already stored untouched until initializeBuilders runs again.
	 */
	private static ImageBroker imageBroker;
	
	// builder names
	public static final String kDEFAULT_NODE_NAME = "kDefaultNode";
	/**
	 * Keys into fBuilders. The six names map to five builder objects, because kDEFAULT_NODE_NAME
	 * and kIMAGE_NODE_NAME are both stored with the same ImageNodeUI builder, and getBuilder falls
	 * back to that shared builder for names it does not find.
	 */
	public static final String kIMAGE_NODE_NAME = "kImageNode";
	/**
	 * Key of the builder drawn by MetricNodeUI, the only builder that sets IsPlaceHolder and
	 * IsInteractionEnabled to true.
	 */
	public static final String kWEB_SERVICES_NODE_NAME = "kWebServicesNode";
	/**
	 * Key of the oval, 40 by 45 builder drawn by a BTNodeUI, the only builder whose IsBTNode
	 * starts true.
	 */
	public static final String kSHAPE_NODE_NAME = "kShapeNode";
	/**
	 * Key of a second ImageNodeUI builder, which sets IsRound and IsRollable to true and uses the
	 * rolled application icon as Image_Path.
	 */
	public static final String kROUND_NODE_NAME = "kRoundNode";
	/**
	 * Key of the icon-free BTNodeUI builder whose Aged attribute starts true, unlike the other
	 * builders here.
	 */
	public static final String kPLACE_HOLDER_NODE_NAME = "kPlaceHolderNode";
    /**
     * Public, mutable and static; the constructor creates it, so it is null until the first
     * getInstance call builds the singleton. All readers share this one polygon object, so editing
     * its points changes it for each of them.
     */
    public static TSPolygonShape kResourceIndicatingShape;
        
    // Singleton
	private static NodeBuilderManager sInstance;

	/**
	 * Private so that only getInstance creates the instance. The static imageBroker must already
	 * hold a broker here because initializeBuilders dereferences it, which is why getInstance
	 * assigns it before constructing.
	 */
	private NodeBuilderManager() {
		
		// With a null broker this throws NullPointerException at the latest at the first getImage
		// call; sInstance then stays null, so the next getInstance call tries the construction
		// again.
		initializeBuilders();
        
        //initialize the resource indicator
        kResourceIndicatingShape = new TSPolygonShape();
        // The six points outline the indicator in a 0 to 100 unit space: the square (0,0),
        // (0,100), (100,100), (100,0), then (110,-25) and (-10,-25) add a band 25 units deep along
        // the y = 0 edge that juts 10 units past each side, so the band is 120 wide at its far
        // edge against the square's 100.
        kResourceIndicatingShape.points().add(new TSConstPoint(0,0));
        kResourceIndicatingShape.points().add(new TSConstPoint(0,100));
        kResourceIndicatingShape.points().add(new TSConstPoint(100,100));
        kResourceIndicatingShape.points().add(new TSConstPoint(100,0));
        kResourceIndicatingShape.points().add(new TSConstPoint(110,-25));
        kResourceIndicatingShape.points().add(new TSConstPoint(-10,-25));
	}
	
	/**
	 * Every call overwrites the static broker, even when the instance already exists; in that case
	 * the stored builders keep what the earlier broker produced, and the new broker matters only
	 * if initializeBuilders runs again. Being synchronized on the class, the null check and the
	 * creation run as one step, so two threads cannot each build an instance.
	 */
	public synchronized static NodeBuilderManager getInstance(ImageBroker imageBroker){
		// Assigned before the null check because the constructor reads it through
		// initializeBuilders.
		NodeBuilderManager.imageBroker = imageBroker;
        if (sInstance == null) {
            // Created only on the first successful call; every later call returns this same
            // object.
            sInstance = new NodeBuilderManager();
        }
		return sInstance;
	}
	
	/**
	 * Always throws, so Object.clone cannot produce a second copy of the singleton and its builder
	 * table.
	 */
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}
	
	/**
	 * Looks up a builder by one of the name constants. For a name with no entry, the assert stops
	 * with AssertionError only when the JVM runs with assertions enabled; otherwise the lookup
	 * falls back to the kDEFAULT_NODE_NAME entry, so getBuilder("kUnknown") returns the same
	 * ImageNodeUI builder as getBuilder(kIMAGE_NODE_NAME). If the default entry were absent too,
	 * null would come back.
	 */
	public TSNodeBuilder getBuilder(String aBuilderName) {
		// The cast holds for every value initializeBuilders stores, since all five builders are
		// TSNodeBuilder objects.
		TSNodeBuilder builder = (TSNodeBuilder)fBuilders.get(aBuilderName);
		assert(builder != null);
		if (builder == null) {
			builder = (TSNodeBuilder)fBuilders.get(kDEFAULT_NODE_NAME);
		} 
		return builder;
	}

	/**
	 * Creates five builders and stores them under six keys. The constructor calls it once; because
	 * it is public, a second call puts fresh builder, icon and node UI objects under the same
	 * keys, using whatever broker the static field holds at that time. Within a builder several
	 * attributes are set more than once, and the later setAttribute or setResizability call gives
	 * the value that stays.
	 */
	public void initializeBuilders() {
		// Image Node, related icons and tooltips
		ImageNodeUI imageNodeUI = new ImageNodeUI(imageBroker);
		// The image builder, stored under both kIMAGE_NODE_NAME and kDEFAULT_NODE_NAME, uses the
		// client icon as its main image and a rectangle shape.
		TSNodeBuilder imageNodeBuilder = new TSNodeBuilder();		
		imageNodeBuilder.setNodeUI(imageNodeUI);
		// Other builders also start at 3 and some change it later: the web services builder ends
		// at 0, the shape builder at 1, and the placeholder goes 3, 1, 3. This builder keeps 3.
		imageNodeBuilder.setResizability(3);
        // Each builder requests its icons from the broker afresh and wraps each one in a new
        // WilyImage, so an icon name such as DiagramDownAlertIcon yields a separate WilyImage
        // object per builder.
        WilyImage clientImage = new WilyImage(imageBroker.getImage("DiagramClientIcon"));
        WilyImage expandImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationExpandIcon"));
        WilyImage collapseImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationCollapseIcon"));
        WilyImage calledBackendImage = new WilyImage(imageBroker.getImage("CalledBackendIcon"));
        WilyImage disabledClientImage = new WilyImage(imageBroker.getImage("DiagramDisabledClientIcon"));
        
        // Images for the five *_Alert_Image_Path attributes; the image, web services, shape and
        // round builders each set all five, the placeholder builder none.
        WilyImage downAlert = new WilyImage(imageBroker.getImage("DiagramDownAlertIcon"));
        WilyImage grayAlert = new WilyImage(imageBroker.getImage("DiagramGrayAlertIcon"));
        WilyImage greenAlert = new WilyImage(imageBroker.getImage("DiagramGreenAlertIcon"));
        WilyImage yellowAlert = new WilyImage(imageBroker.getImage("DiagramYellowAlertIcon"));
        WilyImage redAlert = new WilyImage(imageBroker.getImage("DiagramRedAlertIcon"));

        // Catalyst status, host and agent icons are set only on this builder; none of the other
        // builders carries these attributes.
        WilyImage catalystStatusIcon_Unknown = new WilyImage(imageBroker.getImage("CatalystStatusUnknownIcon"));
        WilyImage physicalHostIcon = new WilyImage(imageBroker.getImage("PhysicalHostIcon"));
        WilyImage virtualHostIcon = new WilyImage(imageBroker.getImage("VirtualHostIcon"));
        WilyImage agentIcon = new WilyImage(imageBroker.getImage("AgentIcon"));
        WilyImage catalystStatusIcon_Normal = new WilyImage(imageBroker.getImage("CatalystStatusNormalIcon"));
        WilyImage catalystStatusIcon_Info = new WilyImage(imageBroker.getImage("CatalystStatusInfoIcon"));
        WilyImage catalystStatusIcon_Minor = new WilyImage(imageBroker.getImage("CatalystStatusMinorIcon"));
        WilyImage catalystStatusIcon_Major = new WilyImage(imageBroker.getImage("CatalystStatusMajorIcon"));
        WilyImage catalystStatusIcon_Critical = new WilyImage(imageBroker.getImage("CatalystStatusCriticalIcon"));
        WilyImage catalystStatusIcon_Fatal = new WilyImage(imageBroker.getImage("CatalystStatusFatalIcon"));
        
        
        
        // Tooltip text comes from the Messages bundle by key; the same two keys are read again for
        // each builder that shows expand and collapse cues.
        String expandTooltip = Messages.getString("Map.RolledApplication.ExpandCue.Tooltip");
        String collapseTooltip = Messages.getString("Map.RolledApplication.CollapseCue.Tooltip");
        
        imageNodeBuilder.setAttribute("Image_Path", clientImage);
        imageNodeBuilder.setAttribute("Tight_Fit_Image_Percent", new Integer(100));
        imageNodeBuilder.setAttribute("Image_Smoothing", true);
        imageNodeBuilder.setAttribute("SelectionColor", DefaultGraphLookAndFeel.kSelectionColor);
        imageNodeBuilder.setAttribute("Highlighted_Border_Color", DefaultGraphLookAndFeel.kHighlightedBorderColor);
        imageNodeBuilder.setAttribute("Highlighted_Color", DefaultGraphLookAndFeel.kHighlightedColor);
        imageNodeBuilder.setAttribute("Disabled_Image_Path", disabledClientImage);
        imageNodeBuilder.setAttribute("Down_Alert_Image_Path", downAlert);
        imageNodeBuilder.setAttribute("Gray_Alert_Image_Path", grayAlert);
        imageNodeBuilder.setAttribute("Green_Alert_Image_Path", greenAlert);
        imageNodeBuilder.setAttribute("Yellow_Alert_Image_Path", yellowAlert);
        imageNodeBuilder.setAttribute("Red_Alert_Image_Path", redAlert);
        imageNodeBuilder.setAttribute("Highlighted", Boolean.FALSE);
        // Integer.MAX_VALUE is the starting AlertLevel in all five builders, and likewise the
        // starting ResourceAlertLevel and CEAlertLevel where those attributes exist.
        imageNodeBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        imageNodeBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        imageNodeBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        imageNodeBuilder.setAttribute("Aged", Boolean.FALSE);
        imageNodeBuilder.setAttribute("Show_Shadow", Boolean.FALSE);
        imageNodeBuilder.setAttribute("Glossy_Background", Boolean.FALSE);
        imageNodeBuilder.setAttribute("ExpandIcon", expandImage);
        imageNodeBuilder.setAttribute("CollapseIcon", collapseImage);
        imageNodeBuilder.setAttribute("ExpandTooltip", expandTooltip);
        // Resource indicator attributes appear only on this builder and the round builder; the
        // indicator starts hidden, unselected and with an empty tooltip.
        imageNodeBuilder.setAttribute("ShowResourcesIndicator", Boolean.FALSE);
        imageNodeBuilder.setAttribute("ResourcesBackgroundColor", DefaultGraphLookAndFeel.kResourceIndicatorBackgroundColor);
        imageNodeBuilder.setAttribute("AgedResourceBackgroundColor", DefaultGraphLookAndFeel.kAgedBackgroundColor);
        imageNodeBuilder.setAttribute("AgedResourceBorderColor", DefaultGraphLookAndFeel.kAgedBorderColor);
        imageNodeBuilder.setAttribute("ResourceIndicatorSelected", Boolean.FALSE);
        imageNodeBuilder.setAttribute("ResourcesTitle", Messages.getString("Map.Frontend.ResourceIndicator.Title"));
        imageNodeBuilder.setAttribute("Resources_Text_Font", new TSEFont("SansSerif-italic-6"));
        imageNodeBuilder.setAttribute("Resources_Text_Color", DefaultGraphLookAndFeel.kResourceIndicatorTextColor);
        imageNodeBuilder.setAttribute("ResourceAlertLevel", new Integer(Integer.MAX_VALUE));
        imageNodeBuilder.setAttribute("ResourceIndicatorTooltip", "");
        
        // The same Expanded_* group is repeated on the web services and placeholder builders with
        // equal values, except Expanded_Show_Summary, which is false only here; the round builder
        // carries only Expanded_Show_Border, Expanded_Border_Width and Expanded_Text_Font, the
        // shape builder only the first two.
        imageNodeBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        imageNodeBuilder.setAttribute("Expanded_Border_Width" ,new Integer(1));
        imageNodeBuilder.setAttribute("Expanded_Border_Color",new TSEColor("0 0 0"));
        imageNodeBuilder.setAttribute("Expanded_Text_Font",new TSEFont("SansSerif-plain-6"));
        imageNodeBuilder.setAttribute("Expanded_Text_Color",new TSEColor("0 0 0"));
        imageNodeBuilder.setAttribute("Expanded_Transparent_Background",Boolean.FALSE);
        imageNodeBuilder.setAttribute("Expanded_Gradient_Color_Enabled",Boolean.FALSE);
        imageNodeBuilder.setAttribute("Expanded_Background_Color",new TSEColor("229 246 227"));
        imageNodeBuilder.setAttribute("Expanded_Gradient_Start_Color",new TSEColor("255 255 255"));
        imageNodeBuilder.setAttribute("Expanded_Gradient_Finish_Color",new TSEColor("96 96 96"));
        imageNodeBuilder.setAttribute("Expanded_Gradient_Direction", new Integer(1));
        imageNodeBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        imageNodeBuilder.setAttribute("Expanded_Rounded_Border",Boolean.TRUE);
        // Replaces the black Expanded_Border_Color set a few lines earlier, so the expanded border
        // starts in this color; the web services and placeholder builders repeat the same pair
        // with the same outcome.
        imageNodeBuilder.setAttribute("Expanded_Border_Color",new TSEColor("190 207 188"));
        imageNodeBuilder.setAttribute("Expanded_Border_Style", new Integer(0));
        imageNodeBuilder.setAttribute("Expanded_Border_Width", new Integer(1));
        imageNodeBuilder.setAttribute("Expanded_Show_Summary", Boolean.FALSE);
        imageNodeBuilder.setAttribute("Expanded_Text_Orientation" , new Integer(3));
        
        // Set to 120 on all five builders.
        imageNodeBuilder.setAttribute("RecedeFilterIntensity", 120);
        
        imageNodeBuilder.setAttribute("Show_Text",Boolean.TRUE);
        imageNodeBuilder.setAttribute("Text_Orientation", new Integer(2));
        imageNodeBuilder.setAttribute("Text_Truncation_Enabled",Boolean.TRUE);
        // Set again further down to kMapNode_CatalystStatus_None, which is the value this builder
        // keeps.
        imageNodeBuilder.setAttribute("CatalystStatus", KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Critical);
        imageNodeBuilder.setAttribute("Text_Font",new TSEFont("SansSerif-plain-10"));
        imageNodeBuilder.setAttribute("Expanded_Text_Font",new TSEFont("SansSerif-plain-6"));
        imageNodeBuilder.setAttribute("Text_Color",new TSEColor(0,0,0));
        imageNodeBuilder.setAttribute("Transparent_Background",Boolean.FALSE);
        imageNodeBuilder.setAttribute("Background_Color",new TSEColor("198 217 241"));
        // The shadow color is given as four space-separated values, where the other colors here
        // use three.
        imageNodeBuilder.setAttribute("Shadow_Color",new TSEColor("0 13 11 96"));
        imageNodeBuilder.setAttribute("Border_Color",new TSEColor("200 200 200"));
        imageNodeBuilder.setAttribute("Border_Style", new Integer(0));
        imageNodeBuilder.setAttribute("Border_Width",new Integer(1));
        // Repeats Tight_Fit_Image_Percent and AlertLevel with the values already set above, so the
        // stored values do not change.
        imageNodeBuilder.setAttribute("Tight_Fit_Image_Percent", new Integer(100));
        imageNodeBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        imageNodeBuilder.setAttribute("IsRound", Boolean.FALSE);
        imageNodeBuilder.setAttribute("IsBTNode", Boolean.FALSE);
        imageNodeBuilder.setAttribute("ShowCompoundNodeType", Boolean.FALSE);
        imageNodeBuilder.setAttribute("CatalystStatusUnknown", catalystStatusIcon_Unknown);
        imageNodeBuilder.setAttribute("CatalystStatusNormal", catalystStatusIcon_Normal);
        imageNodeBuilder.setAttribute("CatalystStatusInfo", catalystStatusIcon_Info);
        imageNodeBuilder.setAttribute("CatalystStatusMinor", catalystStatusIcon_Minor);
        imageNodeBuilder.setAttribute("CatalystStatusMajor", catalystStatusIcon_Major);
        imageNodeBuilder.setAttribute("CatalystStatusCritical", catalystStatusIcon_Critical);
        imageNodeBuilder.setAttribute("CatalystStatusFatal", catalystStatusIcon_Fatal);
        // Last CatalystStatus assignment, replacing the Critical value set above.
        imageNodeBuilder.setAttribute("CatalystStatus", KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None);
        imageNodeBuilder.setAttribute("PhysicalHostIcon", physicalHostIcon);
        imageNodeBuilder.setAttribute("VirtualHostIcon", virtualHostIcon);
        imageNodeBuilder.setAttribute("AgentIcon", agentIcon);
        
		// Of the five builders, only this one and the shape builder set a shape explicitly.
		imageNodeBuilder.setShape(TSRectShape.getInstance());
		
		// register the builder
		fBuilders.put(NodeBuilderManager.kIMAGE_NODE_NAME, imageNodeBuilder);
		// The same builder object sits under two keys, so changing an attribute on the builder
		// fetched by either name changes it for both.
		fBuilders.put(NodeBuilderManager.kDEFAULT_NODE_NAME, imageNodeBuilder);  // the default
		
		
		// Web services node, drawn by the metric node UI
		MetricNodeUI metricNodeUI = new MetricNodeUI();
        // MetricNodeUI gets no broker; this builder's icons still come from the broker through
        // WilyImage.
        TSNodeBuilder webServicesBuilder = new TSNodeBuilder();        
        webServicesBuilder.setNodeUI(metricNodeUI);
        webServicesBuilder.setResizability(3);
        // CalledBackendIcon is the main image; the selected and highlighted images both come from
        // CBESelectedIcon, fetched twice into separate WilyImage objects.
        WilyImage wsINNormalImage = new WilyImage(imageBroker.getImage("CalledBackendIcon"));
        WilyImage wsINExpandIconImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationExpandIcon"));
        WilyImage wsINCollapseIconImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationCollapseIcon"));   
        WilyImage wsINSelectedImage = new WilyImage(imageBroker.getImage("CBESelectedIcon"));
        WilyImage wsINHighlightedImage = new WilyImage(imageBroker.getImage("CBESelectedIcon"));
        WilyImage wsINDownImage = new WilyImage(imageBroker.getImage("DiagramDownAlertIcon"));
        WilyImage wsINGrayImage = new WilyImage(imageBroker.getImage("DiagramGrayAlertIcon"));
        WilyImage wsINGreenImage = new WilyImage(imageBroker.getImage("DiagramGreenAlertIcon"));
        WilyImage wsINYellowImage = new WilyImage(imageBroker.getImage("DiagramYellowAlertIcon"));
        WilyImage wsINRedImage = new WilyImage(imageBroker.getImage("DiagramRedAlertIcon"));
        
        String wsINExpandTooltip = Messages.getString("Map.RolledApplication.ExpandCue.Tooltip");
        String wsINCollapseTooltip = Messages.getString("Map.RolledApplication.CollapseCue.Tooltip");
        
        webServicesBuilder.setAttribute("Image_Path", wsINNormalImage);
        webServicesBuilder.setAttribute("Image_Smoothing", Boolean.TRUE);
        webServicesBuilder.setAttribute("Selected_Image_Path", wsINSelectedImage);
        webServicesBuilder.setAttribute("SelectionColor", DefaultGraphLookAndFeel.kSelectionColor);
        webServicesBuilder.setAttribute("Highlighted_Image_Path", wsINHighlightedImage);
        webServicesBuilder.setAttribute("Highlighted_Border_Color", DefaultGraphLookAndFeel.kHighlightedBorderColor);
        webServicesBuilder.setAttribute("Highlighted_Color", DefaultGraphLookAndFeel.kHighlightedColor);
        webServicesBuilder.setAttribute("EdgeColor", DefaultGraphLookAndFeel.kEdgeColor);
        webServicesBuilder.setAttribute("Highlighted", Boolean.FALSE);
        webServicesBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        webServicesBuilder.setAttribute("Down_Alert_Image_Path", wsINDownImage);
        webServicesBuilder.setAttribute("Gray_Alert_Image_Path", wsINGrayImage);
        webServicesBuilder.setAttribute("Green_Alert_Image_Path", wsINGreenImage);
        webServicesBuilder.setAttribute("Yellow_Alert_Image_Path", wsINYellowImage);
        webServicesBuilder.setAttribute("Red_Alert_Image_Path", wsINRedImage);
        // True only on this builder; the other four start with interaction disabled.
        webServicesBuilder.setAttribute("IsInteractionEnabled", Boolean.TRUE);
        webServicesBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        webServicesBuilder.setAttribute("Aged", Boolean.FALSE);
        webServicesBuilder.setAttribute("Show_Shadow", Boolean.FALSE);
        webServicesBuilder.setAttribute("Glossy_Background", Boolean.FALSE);
        webServicesBuilder.setAttribute("ExpandIcon", wsINExpandIconImage);
        webServicesBuilder.setAttribute("CollapseIcon", wsINCollapseIconImage);
        webServicesBuilder.setAttribute("ExpandTooltip", wsINExpandTooltip);
        webServicesBuilder.setAttribute("CollapseTooltip", wsINCollapseTooltip);
        // Only this builder sets IsPlaceHolder; the builder stored under kPLACE_HOLDER_NODE_NAME
        // does not set it.
        webServicesBuilder.setAttribute("IsPlaceHolder", Boolean.TRUE);
        webServicesBuilder.setAttribute("RecedeFilterIntensity", 120);
        webServicesBuilder.setAttribute("IsBTNode", Boolean.FALSE);
        
        webServicesBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        webServicesBuilder.setAttribute("Expanded_Border_Width" ,new Integer(1));
        webServicesBuilder.setAttribute("Expanded_Border_Color", new TSEColor("0 0 0"));
        webServicesBuilder.setAttribute("Expanded_Text_Font",new TSEFont("SansSerif-plain-6"));
        webServicesBuilder.setAttribute("Expanded_Text_Color",new TSEColor("0 0 0"));
        webServicesBuilder.setAttribute("Expanded_Transparent_Background",Boolean.FALSE);
        webServicesBuilder.setAttribute("Expanded_Gradient_Color_Enabled",Boolean.FALSE);
        webServicesBuilder.setAttribute("Expanded_Background_Color", new TSEColor("229 246 227"));
        webServicesBuilder.setAttribute("Expanded_Gradient_Start_Color", new TSEColor("255 255 255"));
        webServicesBuilder.setAttribute("Expanded_Gradient_Finish_Color", new TSEColor("96 96 96"));
        webServicesBuilder.setAttribute("Expanded_Gradient_Direction", new Integer(1));
        webServicesBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        webServicesBuilder.setAttribute("Expanded_Rounded_Border",Boolean.TRUE);
        webServicesBuilder.setAttribute("Expanded_Border_Color", new TSEColor("190 207 188"));
        webServicesBuilder.setAttribute("Expanded_Border_Style", new Integer(0));
        webServicesBuilder.setAttribute("Expanded_Border_Width", new Integer(1));
        // The summary starts shown when expanded, as in the placeholder builder and unlike the
        // image builder.
        webServicesBuilder.setAttribute("Expanded_Show_Summary", Boolean.TRUE);
        webServicesBuilder.setAttribute("Expanded_Text_Orientation" , new Integer(3));

        // Replaces the 3 set at the start of this block, so this builder ends with resizability 0,
        // together with a fixed 3 by 3 size.
        webServicesBuilder.setResizability(0);
        webServicesBuilder.setSize(3.0, 3.0);
        
        // register the builder with the manager
		fBuilders.put(NodeBuilderManager.kWEB_SERVICES_NODE_NAME, webServicesBuilder);
        
        // Business Transaction node
        BTNodeUI shapeNodeUI = new BTNodeUI(imageBroker);
        // Named shapeNodeBuilder and stored under kSHAPE_NODE_NAME; its node UI is a BTNodeUI
        // built with the broker.
        TSNodeBuilder shapeNodeBuilder = new TSNodeBuilder();       
        shapeNodeBuilder.setNodeUI(shapeNodeUI);
        shapeNodeBuilder.setResizability(3);
        WilyImage shapeDisabledClientImage = new WilyImage(imageBroker.getImage("DiagramDisabledClientIcon"));
        WilyImage shapeExpandImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationExpandIcon"));
        WilyImage shapeCollapseImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationCollapseIcon"));
        WilyImage shapeDownAlert = new WilyImage(imageBroker.getImage("DiagramDownAlertIcon"));
        WilyImage shapeGrayAlert = new WilyImage(imageBroker.getImage("DiagramGrayAlertIcon"));
        WilyImage shapeGreenAlert = new WilyImage(imageBroker.getImage("DiagramGreenAlertIcon"));
        WilyImage shapeYellowAlert = new WilyImage(imageBroker.getImage("DiagramYellowAlertIcon"));
        WilyImage shapeRedAlert = new WilyImage(imageBroker.getImage("DiagramRedAlertIcon"));
        
        // Six CE indicator variants: plain, selected, shadowed, aged, and the shadowed-aged and
        // shadowed-selected combinations.
        WilyImage ceIndicator = new WilyImage(imageBroker.getImage("CEIndicatorIcon"));
        WilyImage ceIndicatorSelectedIcon = new WilyImage(imageBroker.getImage("CEIndicatorSelectedIcon"));
        WilyImage ceIndicatorShadowedIcon = new WilyImage(imageBroker.getImage("CEIndicatorShadowedIcon"));
        WilyImage ceIndicatorAgedIcon = new WilyImage(imageBroker.getImage("CEIndicatorAgedIcon"));
        WilyImage ceIndicatorShadowedAgedIcon = new WilyImage(imageBroker.getImage("CEIndicatorShadowedAgedIcon"));
        WilyImage ceIndicatorShadowedSelectedIcon = new WilyImage(imageBroker.getImage("CEIndicatorShadowedSelectedIcon"));
        
        shapeNodeBuilder.setAttribute("CEIndicator_Image", ceIndicator);
        shapeNodeBuilder.setAttribute("CEIndicatorSelected_Image", ceIndicatorSelectedIcon);
        shapeNodeBuilder.setAttribute("CEIndicatorShadowed_Image", ceIndicatorShadowedIcon);
        shapeNodeBuilder.setAttribute("CEIndicatorAged_Image", ceIndicatorAgedIcon);
        shapeNodeBuilder.setAttribute("CEIndicatorShadowedAged_Image", ceIndicatorShadowedAgedIcon);
        shapeNodeBuilder.setAttribute("CEIndicatorShadowedSelected_Image", ceIndicatorShadowedSelectedIcon);
        // The disabled variant reuses the plain ceIndicator object, which also becomes
        // ActiveCEIndicator further down, so three attributes share one WilyImage.
        shapeNodeBuilder.setAttribute("CEIndicatorDisabled_Image", ceIndicator);
        shapeNodeBuilder.setAttribute("CEIndicatorSelected",Boolean.FALSE);
        
        String shapeExpandTooltip = Messages.getString("Map.RolledApplication.ExpandCue.Tooltip"); 
        String shapeCollapseTooltip = Messages.getString("Map.RolledApplication.CollapseCue.Tooltip");
        
        shapeNodeBuilder.setAttribute("SelectionColor", DefaultGraphLookAndFeel.kSelectionColor);
        // First of three Background_Color assignments in this builder; only the last one stays.
        shapeNodeBuilder.setAttribute("Background_Color", DefaultGraphLookAndFeel.kBusinessTransactionColor );
        shapeNodeBuilder.setAttribute("Border_Color", DefaultGraphLookAndFeel.kBusinessTransactionBorderColor);
        shapeNodeBuilder.setAttribute("Highlighted_Border_Color", DefaultGraphLookAndFeel.kHighlightedBorderColor);
        shapeNodeBuilder.setAttribute("Highlighted_Color", DefaultGraphLookAndFeel.kHighlightedColor);
        shapeNodeBuilder.setAttribute("Image_Smoothing", Boolean.TRUE);
        shapeNodeBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        shapeNodeBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("Disabled_Image_Path", shapeDisabledClientImage);
        shapeNodeBuilder.setAttribute("Down_Alert_Image_Path", shapeDownAlert);
        shapeNodeBuilder.setAttribute("Gray_Alert_Image_Path", shapeGrayAlert);
        shapeNodeBuilder.setAttribute("Green_Alert_Image_Path", shapeGreenAlert);
        shapeNodeBuilder.setAttribute("Yellow_Alert_Image_Path", shapeYellowAlert);
        shapeNodeBuilder.setAttribute("Red_Alert_Image_Path", shapeRedAlert);
        // Second Background_Color assignment, a java.awt.Color, also replaced further down.
        shapeNodeBuilder.setAttribute("Background_Color", Color.blue);
        shapeNodeBuilder.setAttribute("Highlighted", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        shapeNodeBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("Aged", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("Show_Shadow", Boolean.FALSE);
        // Repeats IsInteractionEnabled and IsPermitted with the same false values already set
        // above.
        shapeNodeBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("ExpandIcon", shapeExpandImage);
        shapeNodeBuilder.setAttribute("CollapseIcon", shapeCollapseImage);
        shapeNodeBuilder.setAttribute("ExpandTooltip", shapeExpandTooltip);
        shapeNodeBuilder.setAttribute("CollapseTooltip", shapeCollapseTooltip);
        shapeNodeBuilder.setAttribute("RecedeFilterIntensity", 120);
        shapeNodeBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        shapeNodeBuilder.setAttribute("Expanded_Border_Width" ,new Integer(1));
        TSEColor bgColor = new TSEColor("198 217 241");
      
        shapeNodeBuilder.setAttribute("Text_Font",new TSEFont("SansSerif-bold-9"));
        shapeNodeBuilder.setAttribute("Text_Color", new TSEColor("0 0 102"));
        shapeNodeBuilder.setAttribute("Text_Truncation_Enabled", Boolean.TRUE);
        // The only builder that sets Gradient_Color_Enabled, with the start and finish colors
        // given below.
        shapeNodeBuilder.setAttribute("Gradient_Color_Enabled", Boolean.TRUE);
        // Final Background_Color for this builder, replacing the look-and-feel business
        // transaction color and Color.blue set earlier; bgColor holds the same values the image
        // and round builders use.
        shapeNodeBuilder.setAttribute("Background_Color", bgColor);
        shapeNodeBuilder.setAttribute("Gradient_Start_Color", new TSEColor("240 211 240"));
        shapeNodeBuilder.setAttribute("Gradient_Finish_Color", new TSEColor("212 240 206"));
        shapeNodeBuilder.setAttribute("Gradient_Direction" , "0");
        shapeNodeBuilder.setAttribute("Glossy_Background", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("Show_Border", Boolean.TRUE);
        // Replaces the kBusinessTransactionBorderColor set near the start of this block.
        shapeNodeBuilder.setAttribute("Border_Color", new TSEColor("204 180 204"));
        shapeNodeBuilder.setAttribute("Border_Style", new Integer(0));
        shapeNodeBuilder.setAttribute("Border_Width",new Integer(1));
        shapeNodeBuilder.setAttribute("Show_Shadow", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("Shadow_Color", new TSEColor("0 13 11 96"));
        shapeNodeBuilder.setAttribute("Image_Smoothing", Boolean.TRUE);
        shapeNodeBuilder.setAttribute("CEAlertLevel", new Integer(Integer.MAX_VALUE));
        // The CE metric indicator starts hidden, with an empty tooltip and CEAlertLevel at
        // Integer.MAX_VALUE.
        shapeNodeBuilder.setAttribute("ShowCEMetricIndicator", Boolean.FALSE);
        shapeNodeBuilder.setAttribute("ActiveCEIndicator", ceIndicator);
        shapeNodeBuilder.setAttribute("CEIndicatorTooltip", "");
        shapeNodeBuilder.setAttribute("IsBTNode", Boolean.TRUE);
        // Fixed 40 by 45 size; setResizability(1) on the next line replaces the 3 set at the start
        // of the block.
        shapeNodeBuilder.setSize(40,45);
        shapeNodeBuilder.setResizability(1);
		shapeNodeBuilder.setShape(TSOvalShape.getInstance());		
		fBuilders.put(NodeBuilderManager.kSHAPE_NODE_NAME, shapeNodeBuilder);
		
		// Round Node, related icons and tooltips
        TSNodeBuilder roundNodeBuilder = new TSNodeBuilder();       
        // A separate ImageNodeUI instance from the one the image builder uses.
        roundNodeBuilder.setNodeUI(new ImageNodeUI(imageBroker));
        roundNodeBuilder.setResizability(3);
        WilyImage rolledApplicationImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationIcon"));
        WilyImage roundExpandImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationExpandIcon"));
        WilyImage roundCollapseImage = new WilyImage(imageBroker.getImage("DiagramRolledApplicationCollapseIcon"));
        // The disabled image is the disabled application icon, where the image builder uses the
        // disabled client icon.
        WilyImage roundDisabledClientImage = new WilyImage(imageBroker.getImage("DiagramDisabledApplicationIcon"));
        WilyImage roundDownAlert = new WilyImage(imageBroker.getImage("DiagramDownAlertIcon"));
        WilyImage roundGrayAlert = new WilyImage(imageBroker.getImage("DiagramGrayAlertIcon"));
        WilyImage roundGreenAlert = new WilyImage(imageBroker.getImage("DiagramGreenAlertIcon"));
        WilyImage roundYellowAlert = new WilyImage(imageBroker.getImage("DiagramYellowAlertIcon"));
        WilyImage roundRedAlert = new WilyImage(imageBroker.getImage("DiagramRedAlertIcon"));
        
        String roundExpandTooltip = Messages.getString("Map.RolledApplication.ExpandCue.Tooltip"); 
        String roundCollapseTooltip = Messages.getString("Map.RolledApplication.CollapseCue.Tooltip");
        
        roundNodeBuilder.setAttribute("Image_Path", rolledApplicationImage);
        roundNodeBuilder.setAttribute("SelectionColor", DefaultGraphLookAndFeel.kSelectionColor);
        roundNodeBuilder.setAttribute("Highlighted_Border_Color", DefaultGraphLookAndFeel.kHighlightedBorderColor);
        roundNodeBuilder.setAttribute("Highlighted_Color", DefaultGraphLookAndFeel.kHighlightedColor);
        roundNodeBuilder.setAttribute("Disabled_Image_Path", roundDisabledClientImage);
        roundNodeBuilder.setAttribute("Down_Alert_Image_Path", roundDownAlert);
        roundNodeBuilder.setAttribute("Gray_Alert_Image_Path", roundGrayAlert);
        roundNodeBuilder.setAttribute("Green_Alert_Image_Path", roundGreenAlert);
        roundNodeBuilder.setAttribute("Yellow_Alert_Image_Path", roundYellowAlert);
        roundNodeBuilder.setAttribute("Red_Alert_Image_Path", roundRedAlert);
        roundNodeBuilder.setAttribute("Image_Smoothing", Boolean.TRUE);
        // Replaced by the TSEColor Background_Color further down in this block.
        roundNodeBuilder.setAttribute("Background_Color", Color.blue);
        roundNodeBuilder.setAttribute("Highlighted", Boolean.FALSE);
        roundNodeBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        roundNodeBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        roundNodeBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        roundNodeBuilder.setAttribute("Aged", Boolean.FALSE);
        roundNodeBuilder.setAttribute("Show_Shadow", Boolean.FALSE);
        // The image builder sets IsRound false; IsRollable is set only on this builder.
        roundNodeBuilder.setAttribute("IsRound", Boolean.TRUE);
        roundNodeBuilder.setAttribute("IsRollable", Boolean.TRUE);
        roundNodeBuilder.setAttribute("Glossy_Background", Boolean.FALSE);
        // Border_Color and Border_Width set here are both replaced further down by a gray TSEColor
        // and a width of 1, so these look-and-feel values do not stay on this builder.
        roundNodeBuilder.setAttribute("Border_Color",DefaultGraphLookAndFeel.kApplicationBorderColor);
        roundNodeBuilder.setAttribute("Border_Width", DefaultGraphLookAndFeel.kRollableApplicationBorderThickness);        
        roundNodeBuilder.setAttribute("IsBTNode", Boolean.FALSE);
        roundNodeBuilder.setAttribute("ShowResourcesIndicator", Boolean.FALSE);
        roundNodeBuilder.setAttribute("ResourcesBackgroundColor", DefaultGraphLookAndFeel.kResourceIndicatorBackgroundColor);
        roundNodeBuilder.setAttribute("AgedResourceBackgroundColor", DefaultGraphLookAndFeel.kAgedBackgroundColor);
        roundNodeBuilder.setAttribute("AgedResourceBorderColor", DefaultGraphLookAndFeel.kAgedBorderColor);
        roundNodeBuilder.setAttribute("ResourceIndicatorSelected", Boolean.FALSE);
        roundNodeBuilder.setAttribute("ResourcesTitle", Messages.getString("Map.Frontend.ResourceIndicator.Title"));
        roundNodeBuilder.setAttribute("Resources_Text_Font", new TSEFont("SansSerif-italic-6"));
        roundNodeBuilder.setAttribute("Resources_Text_Color", DefaultGraphLookAndFeel.kResourceIndicatorTextColor);
        roundNodeBuilder.setAttribute("ResourceAlertLevel", new Integer(Integer.MAX_VALUE));
        roundNodeBuilder.setAttribute("ResourceIndicatorTooltip", "");
        roundNodeBuilder.setAttribute("ExpandIcon", roundExpandImage);
        roundNodeBuilder.setAttribute("CollapseIcon", roundCollapseImage);
        roundNodeBuilder.setAttribute("ExpandTooltip", roundExpandTooltip);
        roundNodeBuilder.setAttribute("CollapseTooltip", roundCollapseTooltip);
        roundNodeBuilder.setAttribute("RecedeFilterIntensity", 120);
        roundNodeBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        roundNodeBuilder.setAttribute("Expanded_Border_Width" ,new Integer(1));
        
        // From here the text, color and border attributes take the same values as in the image
        // builder.
        roundNodeBuilder.setAttribute("Show_Text",new Boolean(true));
        roundNodeBuilder.setAttribute("Text_Orientation", new Integer(2));
        roundNodeBuilder.setAttribute("Text_Truncation_Enabled",new Boolean(true));
        roundNodeBuilder.setAttribute("Text_Font",new TSEFont("SansSerif-plain-10"));
        roundNodeBuilder.setAttribute("Expanded_Text_Font",new TSEFont("SansSerif-plain-6"));
        roundNodeBuilder.setAttribute("Text_Color",new TSEColor(0,0,0));
        roundNodeBuilder.setAttribute("Transparent_Background",new Boolean(false));
        roundNodeBuilder.setAttribute("Background_Color",new TSEColor("198 217 241"));
        roundNodeBuilder.setAttribute("Shadow_Color",new TSEColor("0 13 11 96"));
        roundNodeBuilder.setAttribute("Border_Color",new TSEColor("200 200 200"));
        roundNodeBuilder.setAttribute("Border_Style", new Integer(0));
        roundNodeBuilder.setAttribute("Border_Width",new Integer(1));
        // No setShape or setSize call follows, so this builder keeps the shape and size a new
        // TSNodeBuilder starts with.
        roundNodeBuilder.setAttribute("Tight_Fit_Image_Percent", new Integer(100));
       
        // register the builder with the manager
        fBuilders.put(NodeBuilderManager.kROUND_NODE_NAME, roundNodeBuilder);
                
        // Placeholder node
        TSNodeBuilder placeHolderBuilder = new TSNodeBuilder();        
        // Its own BTNodeUI instance, separate from the shape builder's.
        BTNodeUI placeHolderNodeUI = new BTNodeUI(imageBroker);
        placeHolderBuilder.setNodeUI(placeHolderNodeUI);
        
        // Resizability goes 3, then 1 further down, then 3 again at the end of the block, so 3 is
        // what remains.
        placeHolderBuilder.setResizability(3);
        // Border hidden; unlike the other four builders, this one fetches no icons.
        placeHolderBuilder.setAttribute("Show_Border", Boolean.FALSE);
        placeHolderBuilder.setAttribute("Background_Color", Color.WHITE );
        placeHolderBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        placeHolderBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        placeHolderBuilder.setAttribute("Highlighted_Border_Color", DefaultGraphLookAndFeel.kHighlightedBorderColor);
        placeHolderBuilder.setAttribute("Highlighted_Color", DefaultGraphLookAndFeel.kHighlightedColor);
        placeHolderBuilder.setAttribute("SelectionColor", DefaultGraphLookAndFeel.kSelectionColor);
        // Replaces the Color.WHITE background set above.
        placeHolderBuilder.setAttribute("Background_Color", DefaultGraphLookAndFeel.kPlaceHolderBackgroundColor );
        placeHolderBuilder.setAttribute("Border_Color", DefaultGraphLookAndFeel.kBusinessTransactionBorderColor);
        placeHolderBuilder.setAttribute("Highlighted_Border_Color", DefaultGraphLookAndFeel.kHighlightedBorderColor);
        placeHolderBuilder.setAttribute("Highlighted_Color", DefaultGraphLookAndFeel.kHighlightedColor);
        placeHolderBuilder.setAttribute("Image_Smoothing", Boolean.TRUE);
        placeHolderBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        placeHolderBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        placeHolderBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        placeHolderBuilder.setAttribute("Highlighted", Boolean.FALSE);
        placeHolderBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
        placeHolderBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        placeHolderBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        // Aged starts true only on this builder.
        placeHolderBuilder.setAttribute("Aged", Boolean.TRUE);
        placeHolderBuilder.setAttribute("Show_Shadow", Boolean.FALSE);
        
        placeHolderBuilder.setResizability(1);
        // IsInteractionEnabled and IsPermitted are set to false several times in this block; the
        // value stays false.
        placeHolderBuilder.setAttribute("IsInteractionEnabled", Boolean.FALSE);
        placeHolderBuilder.setAttribute("IsPermitted", Boolean.FALSE);
        placeHolderBuilder.setAttribute("RecedeFilterIntensity", 120);
        placeHolderBuilder.setAttribute("Text_Color", new TSEColor("0 0 0"));
        // Start and finish gradient colors are both white.
        placeHolderBuilder.setAttribute("Gradient_Start_Color", new TSEColor("255 255 255"));
        placeHolderBuilder.setAttribute("Gradient_Finish_Color", new TSEColor("255 255 255"));
        placeHolderBuilder.setAttribute("IsBTNode", Boolean.FALSE);      
        placeHolderBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        placeHolderBuilder.setAttribute("Expanded_Border_Width" ,new Integer(1));
        placeHolderBuilder.setAttribute("Expanded_Border_Color",new TSEColor("0 0 0"));
        placeHolderBuilder.setAttribute("Expanded_Text_Font",new TSEFont("SansSerif-plain-6"));
        placeHolderBuilder.setAttribute("Expanded_Text_Color",new TSEColor("0 0 0"));
        placeHolderBuilder.setAttribute("Expanded_Transparent_Background",Boolean.FALSE);
        placeHolderBuilder.setAttribute("Expanded_Gradient_Color_Enabled",Boolean.FALSE);
        placeHolderBuilder.setAttribute("Expanded_Background_Color", new TSEColor("229 246 227"));
        placeHolderBuilder.setAttribute("Expanded_Gradient_Start_Color", new TSEColor("255 255 255"));
        placeHolderBuilder.setAttribute("Expanded_Gradient_Finish_Color", new TSEColor("96 96 96"));
        placeHolderBuilder.setAttribute("Expanded_Gradient_Direction", new Integer(1));
        placeHolderBuilder.setAttribute("Expanded_Show_Border",Boolean.TRUE);
        placeHolderBuilder.setAttribute("Expanded_Rounded_Border",Boolean.TRUE);
        placeHolderBuilder.setAttribute("Expanded_Border_Color", new TSEColor("190 207 188"));
        placeHolderBuilder.setAttribute("Expanded_Border_Style", new Integer(0));
        placeHolderBuilder.setAttribute("Expanded_Border_Width", new Integer(1));
        placeHolderBuilder.setAttribute("Expanded_Show_Summary", Boolean.TRUE);
        placeHolderBuilder.setAttribute("Expanded_Text_Orientation" , new Integer(3));

        // Final resizability call, restoring 3 after the 1 set above.
        placeHolderBuilder.setResizability(3);
        
        // register the builder with the manager
        fBuilders.put(NodeBuilderManager.kPLACE_HOLDER_NODE_NAME, placeHolderBuilder);
               
	}

	/**
	 * Writes the same static field getInstance writes; it changes no stored builder, takes effect
	 * only on a later initializeBuilders call, and the next getInstance call overwrites it again.
	 */
	public void setImageBroker(ImageBroker imageBroker) {
		NodeBuilderManager.imageBroker = imageBroker;
	}
}
