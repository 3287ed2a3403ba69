/*
 * Supplies the colours and icons the app map graph uses to draw vertices, edges, hosts, agents and
 * alerts. Fixed colours are public constants, and the fill and border colours for known blame
 * point vertex classes go into maps when the class loads. Icons load only after setImageBroker
 * stores a broker and calls initializeImages, which fetches each image by name and fills the icon
 * maps. Each vertex getter first looks up the vertex's exact runtime class name, then asks an
 * ACustomVertex for its own colour or image, and otherwise returns a fallback: white for colours,
 * or an unknown-type icon. getLogicalVertexColor instead chooses by the vertex type's name and
 * asks an ICustomizableGraph last.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.appmap.common.graph.AAppMapGraph;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.appmap.common.graph.BusinessProcessVertex;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.DatabaseVertex;
import com.dorratra.introscope.appmap.common.graph.DefaultBlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.EJBClientVertex;
import com.dorratra.introscope.appmap.common.graph.ExternalVertex;
import com.dorratra.introscope.appmap.common.graph.GenericBackendVertex;
import com.dorratra.introscope.appmap.common.graph.JMSServerVertex;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;
import com.dorratra.introscope.appmap.common.graph.SocketVertex;
import com.dorratra.introscope.appmap.common.graph.WebServiceVertex;

import java.awt.Color;
import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

/**
 * When creating a new backend type, if you want the it to be themed like the other like backends, add it to:
 * 1. fBlamePointVertexBorderColorMap
 * 2. fBlamePointVertexColorMap
 * 3. fBlamePointRecededVertexIconMap (if backend has an "aged" look/feel)
 * 4. fBlamePointDisabledVertexIconMap (if backend has a "disabled" look/feel)
 * 5. fBlamePointVertexDefaultIconMap
 *
 */
public class DefaultGraphLookAndFeel
{
	/**
	 * Assigned only in setImageBroker; initializeImages dereferences it without a null check, so a
	 * broker must be stored here before any image is loaded.
	 */
	private static ImageBroker sImageBroker;

	// Diagram colors 
	
	public static final TSEColor kApplicationColor = 				new TSEColor(222, 242, 218); //"#DEF2DA"
	/**
	 * Has the same RGB values as the two gradient finish colours below, but is a separate TSEColor
	 * object.
	 */
	public static final TSEColor kApplicationProjectionColor = 		new TSEColor(189, 217, 184); 
	public static final TSEColor kAgentColor = 						new TSEColor(235, 225, 183); //"EBE1B7"
	public static final TSEColor kVirtualHostColor =	 			new TSEColor(184, 216, 230); //"B8D8E6"
	public static final TSEColor kPhysicalHostColor = 				new TSEColor(157, 187, 206); //"9DBBCE"
	public static final TSEColor kPhysicalHostBorderColor = 		new TSEColor(76, 103, 121); //"#4C6779"
	public static final TSEColor kBackendGroupBorderColor = 		new TSEColor(210, 240, 204); //#D2F0CC
	public static final TSEColor kBackendFamilyBackgroundColor = 	new TSEColor(245, 241, 228); //#F5F1E4
	public static final TSEColor kAgentBackgroundColor = 			new TSEColor(255, 252, 240); //#FFFCF0
	public static final TSEColor kBackendGroupGradientStartColor = 	new TSEColor(221, 240, 218); //#DDF0DA
	public static final TSEColor kBackendGroupGradientFinishColor = 	new TSEColor(189, 217, 184); //#BDD9B8
	public static final TSEColor kBackendFamilyGradientStartColor = 	new TSEColor(240, 235, 218); //#F0EBDA
	public static final TSEColor kBackendFamilyGradientFinishColor = 	new TSEColor(189, 217, 184); //#BDD9B8

	/**
	 * Fill colour for SocketVertex, WebServiceVertex, EJBClientVertex and BackendClientVertex in
	 * fBlamePointVertexColorMap, while getLogicalVertexColor gives a Socket type kBackendColor
	 * instead.
	 */
	public static final TSEColor kFailedCrossProcessCalledBackendColor = 	new TSEColor(245, 241, 225); //"F5F1E1" 
	/**
	 * Fill for DatabaseVertex, JMSServerVertex, DefaultBlamePointVertex and GenericBackendVertex
	 * in the class map, and for the Database and Socket type names in getLogicalVertexColor.
	 */
	public static final TSEColor kBackendColor =	 			new TSEColor(223, 231, 242); //"#DFE7F2"
	public static final TSEColor kApplicationBorderColor = 		new TSEColor(203, 232, 197); //"#CBE8C5"
	public static final TSEColor kApplicationProjectionBorderColor = new TSEColor(102, 102, 102); //"#666666"
	public static final TSEColor kFailedCrossProcessCalledBackendBorderColor = 	new TSEColor(224, 216, 180); //"#E0D8B4"
	public static final TSEColor kBackendBorderColor = 			new TSEColor(202, 216, 235); //"#CAD8EB"
	public static final TSEColor kAgedBorderColor =  			new TSEColor(204, 204, 204); //"#CCCCCC"
	/**
	 * BusinessProcessVertex has a fill entry with this colour but no border entry, so its border
	 * comes from the custom branch or falls back to white.
	 */
	public static final TSEColor kBusinessProcessColor =  		new TSEColor(253, 142, 68); //"#FD8E44"
	public static final TSEColor kBusinessTransactionColor = 	new TSEColor(241, 216, 177); //"#F1D8B1"
	public static final TSEColor kBusinessTransactionBorderColor = new TSEColor(217, 191, 217); //"#D9BFD9"
	
	/**
	 * ExternalVertex likewise has a fill entry but no border entry in
	 * fBlamePointVertexBorderColorMap.
	 */
	public static final TSEColor kExternalColor =  				new TSEColor(237, 243, 254); // "#EDF3FE"
	
	public static final TSEColor kGrayOutColor =				new TSEColor(250, 250, 250); 	// "#FAFAFA" 98% white
	
	// Alert Indicator Colors.
	public static final TSEColor kResourceIndicatorBackgroundColor =	new TSEColor(206, 224, 222);
	public static final TSEColor kResourceIndicatorTextColor =	new TSEColor(106, 115, 114);
	
	/**
	 * The three default icons are the fallbacks returned by the icon getters; they stay null until
	 * initializeImages runs, so a getter called earlier returns null for any vertex without a
	 * mapped or custom image.
	 */
	private static WilyImage	kDefaultIcon;
	private static WilyImage	kDefaultAgedIcon;
	private static WilyImage	kDefaultDisabledIcon;
	
	public static WilyImage	kApplicationIcon;
	/**
	 * Loaded from the same image name as kApplicationIcon, but wrapped in a separate WilyImage.
	 */
	public static WilyImage	kApplicationProjectionIcon;
	
	/**
	 * Shares the image name "CalledBackendIcon" with kWebServiceIcon and kEJBIcon, each held in
	 * its own WilyImage.
	 */
	public static WilyImage		kCBEIcon;
	public static WilyImage		kBackendGroupBackgroundImage;
	public static WilyImage		kAggregateBackendBackgroundImage;
	public static WilyImage		kAggregateBackendUpDogEarIcon;
	public static WilyImage		kAggregateBackendDownDogEarIcon;
	public static WilyImage		kWebServicesMetricIcon;
	public static WilyImage		kWebServicesAgedMetricIcon;
	public static WilyImage		kEJBMetricIcon;
	public static WilyImage		kEJBAgedMetricIcon;
	public static WilyImage		kRolledApplicationIcon;
	
	public static WilyImage		kDatabaseIcon;
	public static WilyImage		kSocketIcon;
	public static WilyImage		kWebServiceIcon;
	public static WilyImage		kEJBIcon;
	public static WilyImage		kJMSServerIcon;
	public static WilyImage		kWebServiceDummyIcon;
	public static WilyImage		kEJBDummyIcon;
	public static WilyImage		kRecededExternalIcon;
	
	/**
	 * The aged icons are fetched under the "Receded" image names and fill
	 * fBlamePointRecededVertexIconMap.
	 */
	public static WilyImage		kAgedApplicationIcon;
	public static WilyImage		kAgedRolledApplicationIcon;
	public static WilyImage		kAgedDatabaseIcon;
	public static WilyImage		kAgedSocketIcon;
	public static WilyImage		kAgedWebServiceIcon;
	public static WilyImage		kAgedDummyWebServiceIcon;
	public static WilyImage		kAgedEJBIcon;
	public static WilyImage		kAgedJMSServerIcon;
	public static WilyImage		kAgedDummyEJBIcon;
	
	public static WilyImage		kDisabledExternalIcon;
	public static WilyImage		kDisabledApplicationIcon;
	public static WilyImage		kDisabledRolledApplicationIcon;
	public static WilyImage		kDisabledDatabaseIcon;
	public static WilyImage		kDisabledSocketIcon;
	public static WilyImage		kDisabledWebServiceIcon;
	
	public static WilyImage		kDisabledDummyWebServiceIcon;
	public static WilyImage		kDisabledEJBIcon;
	public static WilyImage		kDisabledJMSServerIcon;
	public static WilyImage		kDisabledDummyEJBIcon;
	public static WilyImage		kExternalIcon;
	
	/**
	 * Host and agent icons, plain and aged, are loaded by initializeImages but put in no map, so
	 * they are reached only through these public fields.
	 */
	public static WilyImage		kPhysicalHostIcon;
	public static WilyImage		kVirtualHostIcon;
	public static WilyImage		kAgentIcon;
	
	public static WilyImage		kAgedPhysicalHostIcon;
	public static WilyImage		kAgedVirtualHostIcon;
	public static WilyImage		kAgedAgentIcon;
	
	
	// Executions colors
	public static final TSEColor kEdgeColor = 					new TSEColor(254, 179, 128);
	public static final TSEColor kPrimaryContextEdgeColor = 	new TSEColor(179, 112, 79); // A darker shade of edge color for the primary execution context.
	public static final TSEColor kRecededEdgeColor = 			new TSEColor(255, 209, 179);
	public static final TSEColor kSelectionColor = 				new TSEColor(255, 204, 102);
	public static final TSEColor kHighlightedColor = 			new TSEColor(250, 250, 205);
	public static final TSEColor kHighlightedBorderColor =		new TSEColor(128, 73, 64);
	/**
	 * Refers to the library's shared red constant rather than a new TSEColor.
	 */
	public static final TSEColor fkEdgeHighlightColor = 		TSEColor.red;
	public static final TSEColor kPlaceHolderBackgroundColor = TSEColor.white ;
	
	// Alert colors
	public static final TSEColor kRedAlertColor = 	new TSEColor(217, 0, 0);
	public static final TSEColor kYellowAlertColor = new TSEColor(237, 207, 0);
	public static final TSEColor kGreenAlertColor = new TSEColor(0, 217, 0);
	public static final TSEColor kGrayAlertColor = new TSEColor(217, 217, 217);
	
	
	//Sizes
	public static final Integer	kRollableApplicationBorderThickness = Integer.valueOf( 2 );
	public static final TSEColor kAggregateBackendBorderColor = new TSEColor(178, 191, 176);

	public static final TSEColor kAgedBackgroundColor = 			new TSEColor(234, 234, 234); //#EAEAEA
	public static final TSEColor kAgedCompoundBackgroundColor =		new TSEColor(255, 255, 255); //#FFFFFF
	
	// Agent message text color and limit color 
	public static final TSEColor kAgentMessageColor =					new TSEColor(0, 0, 0);
	public static final TSEColor kAgentMessageClampHitColor =			new TSEColor(153, 0, 0);
	

	//  when adding a new system type - also add the color to fBlamePointVertexColorMap 
	//  List of default BlamePointVertex
	private static Map<String, TSEColor> fBlamePointVertexColorMap = new HashMap<String, TSEColor>();
	/**
	 * Border colours keyed by class name; BusinessProcessVertex and ExternalVertex have no entry
	 * here, so their border lookups fall to the ACustomVertex branch or to white.
	 */
	private static Map<String, TSEColor> fBlamePointVertexBorderColorMap = new HashMap<String, TSEColor>();
	/**
	 * Filled by initializeImages rather than the static block, because its values need the broker;
	 * ExternalVertex has no entry, so it gets kDefaultAgedIcon unless it is an ACustomVertex with
	 * an aged image.
	 */
	private static Map<String, WilyImage> fBlamePointRecededVertexIconMap = new HashMap<String, WilyImage>();
	/**
	 * Also filled by initializeImages; like the receded map, it has no ExternalVertex entry, so
	 * that class falls back to kDefaultDisabledIcon.
	 */
	private static Map<String, WilyImage> fBlamePointDisabledVertexIconMap = new HashMap<String, WilyImage>();
	/**
	 * Has no entries for DefaultBlamePointVertex, GenericBackendVertex or the two business vertex
	 * classes, which therefore get kDefaultIcon unless they supply a custom image.
	 */
	private static Map<String, WilyImage> fBlamePointVertexDefaultIconMap = new HashMap<String, WilyImage>();
	/**
	 * Holds the same eight class-to-icon pairs as fBlamePointVertexDefaultIconMap and is read only
	 * by getLogicalVertexDefaultIcon.
	 */
	private static Map<String, WilyImage> fLogicalVertexDefaultIconMap  = new HashMap<String, WilyImage>();
	static{
		// Normal
		fBlamePointVertexColorMap.put(ApplicationVertex.class.getName(), 		kApplicationColor);
		// These puts run once at class load, so colour lookups work before any broker is set; keys
		// come from Class.getName, so a subclass of a listed vertex does not match its parent's
		// entry.
		fBlamePointVertexColorMap.put(DatabaseVertex.class.getName(), 			kBackendColor);
		fBlamePointVertexColorMap.put(SocketVertex.class.getName(), 			kFailedCrossProcessCalledBackendColor);
		fBlamePointVertexColorMap.put(WebServiceVertex.class.getName(), 		kFailedCrossProcessCalledBackendColor);
		fBlamePointVertexColorMap.put(EJBClientVertex.class.getName(), 			kFailedCrossProcessCalledBackendColor);
		fBlamePointVertexColorMap.put(BackendClientVertex.class.getName(), 		kFailedCrossProcessCalledBackendColor);
		fBlamePointVertexColorMap.put(JMSServerVertex.class.getName(), 			kBackendColor);
		fBlamePointVertexColorMap.put(DefaultBlamePointVertex.class.getName(), 	kBackendColor);
		fBlamePointVertexColorMap.put(GenericBackendVertex.class.getName(), 	kBackendColor);
		fBlamePointVertexColorMap.put(BusinessProcessVertex.class.getName(), 	kBusinessProcessColor);
		fBlamePointVertexColorMap.put(BusinessTransactionVertex.class.getName(),kBusinessTransactionColor);
		fBlamePointVertexColorMap.put(ExternalVertex.class.getName(), 			kExternalColor);

		// Border entries mirror the fill entries above except that BusinessProcessVertex and
		// ExternalVertex are absent.
		fBlamePointVertexBorderColorMap.put(ApplicationVertex.class.getName(), 			kApplicationBorderColor);
		fBlamePointVertexBorderColorMap.put(DatabaseVertex.class.getName(), 			kBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(SocketVertex.class.getName(), 				kFailedCrossProcessCalledBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(WebServiceVertex.class.getName(), 			kFailedCrossProcessCalledBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(EJBClientVertex.class.getName(), 			kFailedCrossProcessCalledBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(BackendClientVertex.class.getName(), 		kFailedCrossProcessCalledBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(JMSServerVertex.class.getName(), 			kBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(DefaultBlamePointVertex.class.getName(), 	kBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(GenericBackendVertex.class.getName(), 		kBackendBorderColor);
		fBlamePointVertexBorderColorMap.put(BusinessTransactionVertex.class.getName(), 	kBusinessTransactionBorderColor);
	}
	
	/**
	 * Fetches every image from sImageBroker by name, wraps each in a new WilyImage and then fills
	 * the four icon maps. Map puts replace entries with the same key, so calling it again swaps in
	 * fresh images without duplicates. Throws NullPointerException when no broker has been stored.
	 */
	public static void initializeImages()
	{
		kDefaultIcon				= new WilyImage(sImageBroker.getImage( "DiagramUnknownIcon" ));
		kApplicationIcon			= new WilyImage(sImageBroker.getImage( "DiagramApplicationIcon" ));
		kApplicationProjectionIcon  = new WilyImage(sImageBroker.getImage( "DiagramApplicationIcon" ));
		kCBEIcon					= new WilyImage(sImageBroker.getImage( "CalledBackendIcon" ));
		kBackendGroupBackgroundImage = new WilyImage(sImageBroker.getImage( "BackendGroupBackgroundImage" ));
		kAggregateBackendBackgroundImage = new WilyImage(sImageBroker.getImage( "AggregateBackendBackgroundImage" ));
		kAggregateBackendDownDogEarIcon = new WilyImage(sImageBroker.getImage( "AggregateBackendDownDogEarIcon" ));
		kAggregateBackendUpDogEarIcon = new WilyImage(sImageBroker.getImage( "AggregateBackendUpDogEarIcon" ));
		kEJBAgedMetricIcon 			= new WilyImage(sImageBroker.getImage( "EJBAgedMetricIcon" ));
		kEJBMetricIcon 				= new WilyImage(sImageBroker.getImage( "EJBMetricIcon" ));
		kWebServicesAgedMetricIcon	= new WilyImage(sImageBroker.getImage( "WebServicesAgedMetricIcon" ));
		kWebServicesMetricIcon		= new WilyImage(sImageBroker.getImage( "WebServicesMetricIcon"));
		kRolledApplicationIcon		= new WilyImage(sImageBroker.getImage( "DiagramRolledApplicationIcon" ));
		kDatabaseIcon				= new WilyImage(sImageBroker.getImage( "DiagramDatabaseIcon" ));
		kSocketIcon					= new WilyImage(sImageBroker.getImage( "DiagramSocketIcon" ));
		// kWebServiceIcon and kEJBIcon both wrap "CalledBackendIcon", so web service and EJB
		// client vertices draw the same default image.
		kWebServiceIcon				= new WilyImage(sImageBroker.getImage( "CalledBackendIcon" ));
		kEJBIcon					= new WilyImage(sImageBroker.getImage( "CalledBackendIcon" ));
		kJMSServerIcon				= new WilyImage(sImageBroker.getImage( "DiagramJMSServerIcon" ));
		kWebServiceDummyIcon		= new WilyImage(sImageBroker.getImage( "DiagramWebServicesIcon" ));
		kEJBDummyIcon				= new WilyImage(sImageBroker.getImage( "DiagramEJBIcon" ));
		kExternalIcon				= new WilyImage(sImageBroker.getImage( "DiagramClientIcon" ));
		
		kPhysicalHostIcon			= new WilyImage(sImageBroker.getImage( "PhysicalHostIcon" ));
		kVirtualHostIcon			= new WilyImage(sImageBroker.getImage( "VirtualHostIcon" ));
		kAgentIcon					= new WilyImage(sImageBroker.getImage( "AgentIcon" ));

		// These puts must follow the field assignments above, because each stores the field's
		// current object; moving them earlier would store null on the first call or stale images
		// on a later call.
		fBlamePointVertexDefaultIconMap.put(ApplicationVertex.class.getName(), 		kApplicationIcon);
		fBlamePointVertexDefaultIconMap.put(DatabaseVertex.class.getName(), 		kDatabaseIcon);
		fBlamePointVertexDefaultIconMap.put(SocketVertex.class.getName(), 			kSocketIcon);
		fBlamePointVertexDefaultIconMap.put(WebServiceVertex.class.getName(), 		kWebServiceIcon);
		fBlamePointVertexDefaultIconMap.put(JMSServerVertex.class.getName(), 		kJMSServerIcon);
		fBlamePointVertexDefaultIconMap.put(EJBClientVertex.class.getName(), 		kEJBIcon);
		// BackendClientVertex reuses the EJB icon in both default maps and, through kAgedEJBIcon
		// and kDisabledEJBIcon, in the receded and disabled maps too.
		fBlamePointVertexDefaultIconMap.put(BackendClientVertex.class.getName(), 	kEJBIcon);
		fBlamePointVertexDefaultIconMap.put(ExternalVertex.class.getName(), 		kExternalIcon);

		fLogicalVertexDefaultIconMap.put(ApplicationVertex.class.getName(), 		kApplicationIcon);
		fLogicalVertexDefaultIconMap.put(DatabaseVertex.class.getName(), 			kDatabaseIcon);
		fLogicalVertexDefaultIconMap.put(SocketVertex.class.getName(), 				kSocketIcon);
		fLogicalVertexDefaultIconMap.put(WebServiceVertex.class.getName(), 			kWebServiceIcon);
		fLogicalVertexDefaultIconMap.put(JMSServerVertex.class.getName(), 			kJMSServerIcon);
		fLogicalVertexDefaultIconMap.put(BackendClientVertex.class.getName(), 		kEJBIcon);
		fLogicalVertexDefaultIconMap.put(EJBClientVertex.class.getName(), 			kEJBIcon);
		fLogicalVertexDefaultIconMap.put(ExternalVertex.class.getName(), 			kExternalIcon);
		
		// Receded
		kDefaultAgedIcon 					= new WilyImage(sImageBroker.getImage( "DiagramRecededUnknownIcon" ));
		kAgedApplicationIcon 				= new WilyImage(sImageBroker.getImage( "DiagramRecededApplicationIcon" ));
		kAgedRolledApplicationIcon 			= new WilyImage(sImageBroker.getImage( "DiagramRecededRolledApplicationIcon" ));
		kAgedDatabaseIcon 					= new WilyImage(sImageBroker.getImage( "DiagramRecededDatabaseIcon" ));
		kAgedSocketIcon 					= new WilyImage(sImageBroker.getImage( "DiagramRecededSocketIcon" ));
		kAgedDummyWebServiceIcon			= new WilyImage(sImageBroker.getImage( "DiagramRecededWebServicesIcon" ));
		// kAgedWebServiceIcon and kAgedEJBIcon both wrap "CBERecededIcon", matching their shared
		// plain image.
		kAgedWebServiceIcon 				= new WilyImage(sImageBroker.getImage( "CBERecededIcon" ));
		kAgedDummyEJBIcon 					= new WilyImage(sImageBroker.getImage( "DiagramRecededEJBIcon" ));
		kAgedEJBIcon 						= new WilyImage(sImageBroker.getImage( "CBERecededIcon" ));
		kAgedJMSServerIcon 					= new WilyImage(sImageBroker.getImage( "DiagramRecededJMSServerIcon" ));
		
		// The aged host and agent icons, like the plain ones, are placed in no map.
		kAgedPhysicalHostIcon			= new WilyImage(sImageBroker.getImage( "AgedPhysicalHostIcon" ));
		kAgedVirtualHostIcon			= new WilyImage(sImageBroker.getImage( "AgedVirtualHostIcon" ));
		kAgedAgentIcon					= new WilyImage(sImageBroker.getImage( "AgedAgentIcon" ));

	
		// As with the default map, these puts come after the aged fields are assigned so they
		// store the newly loaded images.
		fBlamePointRecededVertexIconMap.put(ApplicationVertex.class.getName(), 		kAgedApplicationIcon);
		fBlamePointRecededVertexIconMap.put(DatabaseVertex.class.getName(), 		kAgedDatabaseIcon);
		fBlamePointRecededVertexIconMap.put(SocketVertex.class.getName(), 			kAgedSocketIcon);
		fBlamePointRecededVertexIconMap.put(WebServiceVertex.class.getName(), 		kAgedWebServiceIcon);
		fBlamePointRecededVertexIconMap.put(EJBClientVertex.class.getName(), 		kAgedEJBIcon);
		fBlamePointRecededVertexIconMap.put(BackendClientVertex.class.getName(), 	kAgedEJBIcon);
		fBlamePointRecededVertexIconMap.put(JMSServerVertex.class.getName(), 		kAgedJMSServerIcon);

		// Disabled
		kDefaultDisabledIcon 					= new WilyImage(sImageBroker.getImage( "DiagramDisabledUnknownIcon" ));
		kDisabledApplicationIcon 				= new WilyImage(sImageBroker.getImage( "DiagramDisabledApplicationIcon" ));
		kDisabledRolledApplicationIcon 			= new WilyImage(sImageBroker.getImage( "DiagramDisabledRolledApplicationIcon" ));
		kDisabledDatabaseIcon 					= new WilyImage(sImageBroker.getImage( "DiagramDisabledDatabaseIcon" ));
		kDisabledSocketIcon 					= new WilyImage(sImageBroker.getImage( "DiagramDisabledSocketIcon" ));
		kDisabledWebServiceIcon 				= new WilyImage(sImageBroker.getImage( "DiagramDisabledWebServicesIcon" ));
		// Loaded from the same image name as kDisabledWebServiceIcon, so the dummy and real web
		// service icons look alike when disabled.
		kDisabledDummyWebServiceIcon 			= new WilyImage(sImageBroker.getImage( "DiagramDisabledWebServicesIcon" ));
		kDisabledEJBIcon 						= new WilyImage(sImageBroker.getImage( "DiagramDisabledEJBIcon" ));
		kDisabledJMSServerIcon 					= new WilyImage(sImageBroker.getImage( "DiagramDisabledJMSServerIcon" ));
		kDisabledDummyEJBIcon 					= new WilyImage(sImageBroker.getImage( "DiagramDisabledEJBIcon" ));
	
		// BackendClientVertex at the end of this list again maps to the EJB variant, here
		// kDisabledEJBIcon.
		fBlamePointDisabledVertexIconMap.put(ApplicationVertex.class.getName(), 		kDisabledApplicationIcon);
		fBlamePointDisabledVertexIconMap.put(DatabaseVertex.class.getName(), 			kDisabledDatabaseIcon);
		fBlamePointDisabledVertexIconMap.put(SocketVertex.class.getName(), 				kDisabledSocketIcon);
		fBlamePointDisabledVertexIconMap.put(WebServiceVertex.class.getName(), 			kDisabledWebServiceIcon);
		fBlamePointDisabledVertexIconMap.put(EJBClientVertex.class.getName(), 			kDisabledEJBIcon);
		fBlamePointDisabledVertexIconMap.put(JMSServerVertex.class.getName(), 			kDisabledJMSServerIcon);
		fBlamePointDisabledVertexIconMap.put(BackendClientVertex.class.getName(), 		kDisabledEJBIcon);
	}


	/**
	 * Returns the border colour for a blame point vertex: the mapped colour for its exact class,
	 * else the border colour an ACustomVertex reports, else white. A null vertex, or a custom
	 * vertex that returns null, yields white.
	 */
	public static TSEColor getBlamePointVertexDefaultBorderColor(ABlamePointVertex v){
		TSEColor defaultColor = TSEColor.white;
		if(v != null){
			
			// A class with a map entry never reaches the custom branch, even if it is also an
			// ACustomVertex.
			if(fBlamePointVertexBorderColorMap.containsKey(v.getClass().getName())){
				defaultColor = fBlamePointVertexBorderColorMap.get(v.getClass().getName());
			}else if(v instanceof ACustomVertex){
				ACustomVertex customV = (ACustomVertex)v;
				Color customColor = customV.getVertexBorderColor();
				if(customColor != null){
					// Only the red, green and blue channels are copied, so any alpha in the custom
					// colour is dropped; a Color with RGBA (10, 20, 30, 128) becomes a TSEColor
					// built from (10, 20, 30).
					defaultColor = new TSEColor(customColor.getRed(), customColor.getGreen(), customColor.getBlue());
				}
			}
		}
		return defaultColor;
	}
	
	/**
	 * Returns the fill colour by the same three steps as the border getter: exact class entry,
	 * then the ACustomVertex's getVertexColor, then white. For example, a DatabaseVertex gets
	 * kBackendColor and a SocketVertex gets kFailedCrossProcessCalledBackendColor.
	 */
	public static TSEColor getBlamePointVertexColor(ABlamePointVertex v){
		TSEColor defaultColor = TSEColor.white;
		if(v != null){
			if(fBlamePointVertexColorMap.containsKey(v.getClass().getName())){
				defaultColor = fBlamePointVertexColorMap.get(v.getClass().getName());
			}else if(v instanceof ACustomVertex){
				ACustomVertex customV = (ACustomVertex)v;
				Color customColor = customV.getVertexColor();
				if(customColor != null){
					defaultColor = new TSEColor(customColor.getRed(), customColor.getGreen(), customColor.getBlue());
				}
			}
		}
		return defaultColor;
	}
	
	/**
	 * Returns the receded image for a vertex: the mapped aged icon for its class, else the custom
	 * vertex's aged image, else kDefaultAgedIcon, which is null before initializeImages has run.
	 */
	public static WilyImage getBlamePointVertexAgedIcon(ABlamePointVertex v){
		WilyImage defaultIcon = kDefaultAgedIcon;
		if(v != null){
			if(fBlamePointRecededVertexIconMap.containsKey(v.getClass().getName())){
				defaultIcon = fBlamePointRecededVertexIconMap.get(v.getClass().getName());
			}else if(v instanceof ACustomVertex){
				ACustomVertex customV = (ACustomVertex)v;
				Image customIcon = customV.getVertexAgedImage();
				if(customIcon != null){
					// A new WilyImage wraps the custom image on every call, while mapped classes
					// share one object from the map.
					defaultIcon = new WilyImage(customIcon);
				}
			}
		}
					
			
		return defaultIcon;
	}
	
	/**
	 * Returns the disabled image by class entry, then the custom vertex's disabled image, then
	 * kDefaultDisabledIcon; classes absent from the map, such as ExternalVertex, take the last two
	 * steps.
	 */
	public static WilyImage getBlamePointVertexDisabledIcon(ABlamePointVertex v){
		WilyImage defaultIcon = kDefaultDisabledIcon;
		if(v != null){
			if(fBlamePointDisabledVertexIconMap.containsKey(v.getClass().getName())){
				defaultIcon = fBlamePointDisabledVertexIconMap.get(v.getClass().getName());
			}else if(v instanceof ACustomVertex){
				ACustomVertex customV = (ACustomVertex)v;
				Image customIcon = customV.getVertexDisabledImage();
				if(customIcon != null){
					defaultIcon = new WilyImage(customIcon);
				}
			}
		}
					
			
		return defaultIcon;
	}
	
	/**
	 * Returns the normal image by class entry, then the custom vertex's default image, then
	 * kDefaultIcon; a GenericBackendVertex that is not an ACustomVertex, for example, gets
	 * kDefaultIcon.
	 */
	public static WilyImage getBlamePointVertexDefaultIcon(ABlamePointVertex v){
		WilyImage defaultIcon = kDefaultIcon;
		if(v != null){
			if(fBlamePointVertexDefaultIconMap.containsKey(v.getClass().getName())){
				defaultIcon = fBlamePointVertexDefaultIconMap.get(v.getClass().getName());
			}else if(v instanceof ACustomVertex){
				ACustomVertex customV = (ACustomVertex)v;
				Image customIcon = customV.getVertexDefaultImage();
				if(customIcon != null){
					defaultIcon = new WilyImage(customIcon);
				}
			}
		}
					
			
		return defaultIcon;
	}
	
	/**
	 * Works like getBlamePointVertexDefaultIcon but reads fLogicalVertexDefaultIconMap; its custom
	 * branch also calls getVertexDefaultImage, so a custom vertex gets the same image from both
	 * methods.
	 */
	public static WilyImage getLogicalVertexDefaultIcon(ABlamePointVertex v){
		WilyImage defaultIcon = kDefaultIcon;
		if(v != null){
			if(fLogicalVertexDefaultIconMap.containsKey(v.getClass().getName())){
				defaultIcon = fLogicalVertexDefaultIconMap.get(v.getClass().getName());
			}else if(v instanceof ACustomVertex){
				ACustomVertex customV = (ACustomVertex)v;
				Image customIcon = customV.getVertexDefaultImage();
				if(customIcon != null){
					defaultIcon = new WilyImage(customIcon);
				}
			}
		}
					
			
		return defaultIcon;
	}
	
	/**
	 * Must be called before any icon is used. The field is stored first because initializeImages
	 * reads it; a null broker is stored and then makes initializeImages throw
	 * NullPointerException.
	 */
	public static void setImageBroker(ImageBroker imageBroker)
	{
		sImageBroker = imageBroker;
		initializeImages();
	}
	
	/**
	 * Picks a fill colour from the vertex type's name rather than the vertex class, compared
	 * without regard to case, and asks the graph only for names not handled here. Socket types get
	 * kBackendColor here, unlike SocketVertex in the class map.
	 */
	public static TSEColor getLogicalVertexColor(LogicalVertex v, AAppMapGraph appMapGraph){
		TSEColor defaultColor = TSEColor.white;
		// A null vertex or a vertex with no type returns white without consulting the graph.
		if(v != null && v.getVertexType() != null){			
			// Matching ignores case, so "servlet" or "SERVLET" also yields kApplicationColor.
			if("Servlet".equalsIgnoreCase( v.getVertexType().getName() )){
				defaultColor = kApplicationColor;
			} else if("EJB".equalsIgnoreCase( v.getVertexType().getName() ) || "EJB-CLIENT".equalsIgnoreCase( v.getVertexType().getName() )){
				// EJB vertices keep the default color
			} else if("Database".equalsIgnoreCase( v.getVertexType().getName() )){
				defaultColor = kBackendColor;
			} else if("Socket".equalsIgnoreCase( v.getVertexType().getName() )){
				defaultColor = kBackendColor;
			} else if("External".equalsIgnoreCase( v.getVertexType().getName() )){
				defaultColor = kExternalColor;
			} else if("BusinessProcess".equalsIgnoreCase( v.getVertexType().getName() )){
				defaultColor = kBusinessProcessColor;
			} else if("BusinessTransaction".equalsIgnoreCase( v.getVertexType().getName() )){
				defaultColor = kBusinessTransactionColor;
			} else if(appMapGraph instanceof ICustomizableGraph) {
				ICustomizableGraph customizableAppMapGraph = (ICustomizableGraph) appMapGraph;
				java.awt.Color customColor =  customizableAppMapGraph.getLogicalVertexColor(v.getVertexType().getName());
				if(customColor != null){
					// As in the vertex getters, only the red, green and blue channels of the
					// custom colour are kept.
					defaultColor = new TSEColor(customColor.getRed(), customColor.getGreen(), customColor.getBlue());
				}
			}
			
		}
		return defaultColor;
	}


}
