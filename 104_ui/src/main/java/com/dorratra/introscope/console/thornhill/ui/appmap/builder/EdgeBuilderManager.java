/*
 * Builds and caches the single edge builder for the map, configured with a custom EdgeUI, arrow
 * and colour settings, and one image per alert level. getInstance stores the ImageBroker in a
 * static field before the first construction, because the constructor calls initializeBuilders,
 * which passes that broker to EdgeUI and loads the images from it. getInitializedInstance returns
 * the cached instance without taking a broker and yields null if getInstance has not yet run. The
 * same builder object is registered under both names, so getBuilder returns it for either name
 * and, as fallback, for any unknown one.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.builder.TSEdgeBuilder;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.edge.EdgeUI;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.WilyImage;

public class EdgeBuilderManager extends ADiagramObjectBuilderManager
{
	public static final String kDEFAULT_EDGE_NAME = "kDefaultEdge";
	public static final String kEDGE_NAME = "kEdge";
	private static EdgeBuilderManager sInstance = null;
	private static ImageBroker imageBroker;

	private EdgeBuilderManager()
	{
		super();

		initializeBuilders();
	}

	/**
	 * The broker is stored on every call, but builders are only built on the first; later brokers
	 * reach them only through a new initializeBuilders call.
	 */
	public synchronized static EdgeBuilderManager getInstance(ImageBroker iImageBroker)
	{
		EdgeBuilderManager.imageBroker = iImageBroker;
		
		if (sInstance == null)
		{
			sInstance = new EdgeBuilderManager();
		}

		return sInstance;
	}

	public synchronized static EdgeBuilderManager getInitializedInstance()
	{
		return sInstance;
	}

	protected Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public TSEdgeBuilder getBuilder(String iTypeName)
	{
		TSEdgeBuilder builder = (TSEdgeBuilder) fBuilders.get(iTypeName);
		// With assertions disabled, an unknown name returns the default entry, which is the same
		// builder as kEdge.
		assert (builder != null);
	
		// should NOT return edge's with null builder
		if (builder == null)
		{
			builder = (TSEdgeBuilder) fBuilders.get(kDEFAULT_EDGE_NAME);
		}

		return builder;
	}

	public void initializeBuilders()
	{
		// Create the custom edge ui
		EdgeUI imageNodeUI = new EdgeUI(imageBroker);

		TSEdgeBuilder wilyEdgeBuilder = new TSEdgeBuilder();
		wilyEdgeBuilder.setEdgeUI(imageNodeUI);

	    WilyImage alertFalse = new WilyImage(imageBroker.getImage("DiagramGrayAlertIcon"));
	    WilyImage down = new WilyImage(imageBroker.getImage("DiagramDownAlertIcon"));
	    WilyImage green = new WilyImage(imageBroker.getImage("DiagramGreenAlertIcon"));
	    WilyImage yellow = new WilyImage(imageBroker.getImage("DiagramYellowAlertIcon"));
	    WilyImage red = new WilyImage(imageBroker.getImage("DiagramRedAlertIcon"));  
	 
	    
		//default settings
	    wilyEdgeBuilder.setAttribute("Color", TSEColor.black);
	   
		wilyEdgeBuilder.setAttribute("Edge_Style", new Integer(0));
		wilyEdgeBuilder.setAttribute("Thickness", new Integer(1));
		wilyEdgeBuilder.setAttribute("Source_Head", new Integer(1));
		wilyEdgeBuilder.setAttribute("Source_Arrow_Color", new TSEColor("217 174 130"));
		wilyEdgeBuilder.setAttribute("Source_Arrow_Width", new Integer(5));
		wilyEdgeBuilder.setAttribute("Source_Arrow_Height", new Integer(5));
		wilyEdgeBuilder.setAttribute("IsInteractionEnabled", true);
		wilyEdgeBuilder.setAttribute("Highlighted", true);
		wilyEdgeBuilder.setAttribute("Highlighted_Color", new TSEColor("128 73 64"));
		wilyEdgeBuilder.setAttribute("AlertColor", new TSEColor("128 73 64"));
		
		 
		wilyEdgeBuilder.setAttribute("Target_Head", new Integer(1));
		wilyEdgeBuilder.setAttribute("Target_Arrow_Color", new TSEColor("194 131 69"));
		wilyEdgeBuilder.setAttribute("Target_Arrow_Width", new Integer(6));
		wilyEdgeBuilder.setAttribute("Target_Arrow_Height", new Integer(8));
		 
		wilyEdgeBuilder.setAttribute("Image_Smoothing", Boolean.TRUE);
		wilyEdgeBuilder.setAttribute("Aged", Boolean.FALSE);
		wilyEdgeBuilder.setAttribute("AgedColor", new TSEColor("204 204 204"));
		wilyEdgeBuilder.setAttribute("IsAlertPathEnabled", true);
		
		// Target_Arrow_Color, Source_Arrow_Color, Color and AgedColor were given literal colours
		// above; these lines set them again from DefaultGraphLookAndFeel, after the earlier calls.
		wilyEdgeBuilder.setAttribute("Target_Arrow_Color",DefaultGraphLookAndFeel.kEdgeColor);
        wilyEdgeBuilder.setAttribute("Source_Arrow_Color",DefaultGraphLookAndFeel.kEdgeColor);
        wilyEdgeBuilder.setAttribute("Color",DefaultGraphLookAndFeel.kEdgeColor);
        wilyEdgeBuilder.setAttribute("AgedColor",DefaultGraphLookAndFeel.kAgedBorderColor);
        wilyEdgeBuilder.setAttribute("RecededColor",DefaultGraphLookAndFeel.kRecededEdgeColor);
        
		// IsInteractionEnabled, Highlighted and Source_Head are likewise set a second time here,
		// after their earlier values.
		wilyEdgeBuilder.setAttribute("IsInteractionEnabled", false);
		wilyEdgeBuilder.setAttribute("IsPermitted", false);
		wilyEdgeBuilder.setAttribute("Receded", false);
		wilyEdgeBuilder.setAttribute("Highlighted", false);
		wilyEdgeBuilder.setAttribute("Source_Head", 0);
		
		wilyEdgeBuilder.setAttribute("Down_Alert_Image_Path", down);
	    wilyEdgeBuilder.setAttribute("Gray_Alert_Image_Path", alertFalse); 
	    wilyEdgeBuilder.setAttribute("Green_Alert_Image_Path", green);
	    wilyEdgeBuilder.setAttribute("Yellow_Alert_Image_Path", yellow);
	    wilyEdgeBuilder.setAttribute("Red_Alert_Image_Path", red);	
	    
	    // New edges start with AlertLevel at Integer.MAX_VALUE and a green AlertColor, set after
	    // the earlier AlertColor value.
	    wilyEdgeBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
	    wilyEdgeBuilder.setAttribute("AlertColor", TSEColor.green);
	    wilyEdgeBuilder.setAttribute("IsAlertPathEnabled", true);
	    wilyEdgeBuilder.setAttribute("InPrimaryContext", false);
	    
		fBuilders.put(kEDGE_NAME, wilyEdgeBuilder);
		// Both names share one builder instance, so a change to it shows under either name.
		fBuilders.put(kDEFAULT_EDGE_NAME, wilyEdgeBuilder);
	}

	public void setImageBroker(ImageBroker iImageBroker)
	{
		// Only builders made by a later initializeBuilders call use this broker.
		imageBroker = iImageBroker;
	}
}
