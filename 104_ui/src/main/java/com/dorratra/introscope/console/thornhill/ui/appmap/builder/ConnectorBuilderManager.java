/*
 * Builds and caches the connector builders used on the map: a plain default connector and an image
 * connector whose attributes hold one image for each display and alert state. getInstance stores
 * the ImageBroker in a static field before the first construction, because the constructor runs
 * initializeBuilders, which reads that field. Builders are created only once, so brokers passed to
 * later getInstance calls or to setImageBroker leave existing images alone unless
 * initializeBuilders is called again. getBuilder looks up by type name and falls back to the
 * default connector.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder;

import com.tomsawyer.drawing.TSRectShape;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.builder.TSConnectorBuilder;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.WilyImage;

import java.awt.Color;

public class ConnectorBuilderManager extends ADiagramObjectBuilderManager
{
	/**
	 * Static so initializeBuilders, called from the private constructor, can read it; each
	 * getInstance call overwrites it.
	 */
	private static ImageBroker imageBroker;

	public static final String kDEFAULT_CONNECTOR_NAME = "kDefaultConnector";
	public static final String kIMAGE_CONNECTOR_NAME = "kImageConnector";
	
	private static final String kIMAGE_CONNECTOR_DEFINITION =  "xml/wilyImageConnector.xml";
	/**
	 * Both names point at the same XML file, so the two builders differ only in the attributes set
	 * after loading.
	 */
	private static final String kDEFAULT_CONNECTOR_DEFINITION =  "xml/wilyImageConnector.xml";

	private static ConnectorBuilderManager sInstance = null;

	private ConnectorBuilderManager()
	{
		super();

		initializeBuilders();
	}

	public synchronized static ConnectorBuilderManager getInstance(ImageBroker imagebroker)
	{
		// Assigned before the null check so the first construction sees this broker.
		ConnectorBuilderManager.imageBroker = imagebroker;
		
		if (sInstance == null)
		{
			sInstance = new ConnectorBuilderManager();
		}

		return sInstance;
	}

	protected Object clone() throws CloneNotSupportedException
	{
		// Always throws, so the single instance cannot be copied by clone.
		throw new CloneNotSupportedException();
	}

	public TSConnectorBuilder getBuilder(String iTypeName)
	{
		TSConnectorBuilder builder = (TSConnectorBuilder) fBuilders.get(iTypeName);
		// The assert only fires when assertions are enabled; otherwise an unknown name returns the
		// default connector builder.
		assert (builder != null);
		
		// fall back to the default builder
		if (builder == null)
			builder = (TSConnectorBuilder) fBuilders.get(kDEFAULT_CONNECTOR_NAME);

		return builder;
	}

	public void initializeBuilders()
	{
		TSConnectorBuilder defaultConnectorBuilder = new TSConnectorBuilder();
		// Loaded first, so the colour attributes below are set after the XML definition is read.
		loadBuilderDefinition(defaultConnectorBuilder, kDEFAULT_CONNECTOR_DEFINITION);

		defaultConnectorBuilder.setAttribute("Background_Color", TSEColor.darkCyan);
		defaultConnectorBuilder.setAttribute("selectionElement.FILL_COLOR", Color.yellow);

		fBuilders.put(kDEFAULT_CONNECTOR_NAME, defaultConnectorBuilder);

		TSConnectorBuilder wilyImageConnectorBuilder = new TSConnectorBuilder();
		loadBuilderDefinition(wilyImageConnectorBuilder, kIMAGE_CONNECTOR_DEFINITION);
		// Each state image is fetched from the broker by key and wrapped in a WilyImage, which is
		// what the image path attributes below receive.
		WilyImage defaultImage = new WilyImage(imageBroker.getImage("CalledBackendIcon"));
		WilyImage agedImage = new WilyImage(imageBroker.getImage("CBERecededIcon"));
		WilyImage unknown = new WilyImage(imageBroker.getImage("CBEDisabledIcon"));
		WilyImage recededUnknown = new WilyImage(imageBroker.getImage("CBERecededDisabledIcon"));
		WilyImage selected = new WilyImage(imageBroker.getImage("CBESelectedIcon"));
	   
	    WilyImage downAlert = new WilyImage(imageBroker.getImage("DiagramDownAlertIcon"));
	    WilyImage alertFalse = new WilyImage(imageBroker.getImage("DiagramGrayAlertIcon"));
	    WilyImage green = new WilyImage(imageBroker.getImage("DiagramGreenAlertIcon"));
	    WilyImage yellow = new WilyImage(imageBroker.getImage("DiagramYellowAlertIcon"));
	    WilyImage red = new WilyImage(imageBroker.getImage("DiagramRedAlertIcon"));

	    WilyImage downAlertReceded = new WilyImage(imageBroker.getImage("DiagramRecededDownAlertIcon"));
	    WilyImage grayAlertReceded = new WilyImage(imageBroker.getImage("DiagramRecededGrayAlertIcon"));
	    WilyImage greenAlertReceded = new WilyImage(imageBroker.getImage("DiagramRecededGreenAlertIcon"));
	    WilyImage yellowAlertReceded = new WilyImage(imageBroker.getImage("DiagramRecededYellowAlertIcon"));
	    WilyImage redAlertReceded = new WilyImage(imageBroker.getImage("DiagramRecededRedAlertIcon"));
	    
	    wilyImageConnectorBuilder.setAttribute("Image_Path", defaultImage);
		wilyImageConnectorBuilder.setAttribute("Aged_Image_Path", agedImage);
		wilyImageConnectorBuilder.setAttribute("Disabled_Image_Path", unknown);
		wilyImageConnectorBuilder.setAttribute("Receded_Disabled_Image_Path", recededUnknown);
		wilyImageConnectorBuilder.setAttribute("Selected_Image_Path", selected);
	    
	    wilyImageConnectorBuilder.setAttribute("Down_Alert_Image_Path", downAlert);
	    wilyImageConnectorBuilder.setAttribute("Gray_Alert_Image_Path", alertFalse); 
	    wilyImageConnectorBuilder.setAttribute("Green_Alert_Image_Path", green);
	    wilyImageConnectorBuilder.setAttribute("Yellow_Alert_Image_Path", yellow);
	    wilyImageConnectorBuilder.setAttribute("Red_Alert_Image_Path", red);
	    
	    wilyImageConnectorBuilder.setAttribute("Down_Alert_Receded_Image_Path", downAlertReceded);
	    wilyImageConnectorBuilder.setAttribute("Gray_Alert_Receded_Image_Path", grayAlertReceded);
	    wilyImageConnectorBuilder.setAttribute("Green_Alert_Receded_Image_Path", greenAlertReceded);
	    wilyImageConnectorBuilder.setAttribute("Yellow_Alert_Receded_Image_Path", yellowAlertReceded);
	    wilyImageConnectorBuilder.setAttribute("Red_Alert_Receded_Image_Path", redAlertReceded);	    

		wilyImageConnectorBuilder.setAttribute("AlertLevel", new Integer(Integer.MAX_VALUE));
		wilyImageConnectorBuilder.setAttribute("AlertColor", TSEColor.green);

		wilyImageConnectorBuilder.setAttribute("Tight_Fit_Image_Percent", new Integer(50));

		wilyImageConnectorBuilder.setSize(12, 12);
		wilyImageConnectorBuilder.setShape(TSRectShape.getInstance());

		// Registered under kIMAGE_CONNECTOR_NAME; callers must ask for that name to get the image
		// connector, since unknown names get the default one.
		fBuilders.put(kIMAGE_CONNECTOR_NAME, wilyImageConnectorBuilder);
	}

	public void setImageBroker(ImageBroker iImageBroker)
	{
		// Only affects builders made by a later initializeBuilders call; builders already in the
		// map keep their images.
		imageBroker = iImageBroker;
	}
}
