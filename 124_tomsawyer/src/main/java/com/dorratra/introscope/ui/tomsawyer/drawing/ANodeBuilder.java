/*
 * Base for node builders. buildNode adds a node to the graph and runs the subclass's geometric
 * hook, then the graphical hook this class supplies, which sets the node's tag and user object.
 * assignNodeUIAttributes copies font, color and flag settings from the same kind of map onto a
 * node UI.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

abstract public class ANodeBuilder extends ADrawingObjectBuilder<TSNode>
{

	public ANodeBuilder(String name)
	{
		super("Node", name);
	}

	public TSNode buildNode(TSGraph graph, Map<String, Object> attributeMap)
	{
		return assingGraphicalAttributes(assignGeometricAttributes(graph.addNode(), attributeMap), attributeMap);
	}

	/**
	 * A null map returns the node unchanged. Otherwise TagName becomes the tag, or "WilySample"
	 * when the key is absent or null, and UserObject is set only when present. Any exception is
	 * swallowed and the node is still returned.
	 */
	@Override
	public TSNode assingGraphicalAttributes(TSNode object, Map<String, Object> attributeMap)
	{
		try
		{
			if(attributeMap != null)
			{
				Object defaultTag = attributeMap.get("TagName"); 
				if(defaultTag != null)
				{
					object.setTag(defaultTag);
				}
				else
				{
					object.setTag("WilySample");
				}
				
				Object userObject = attributeMap.get("UserObject"); 
				if(userObject != null)
				{
					object.setUserObject(userObject);
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return object;
	}
	
	/**
	 * Each key is read through the TSUtils getters, so a value of the wrong type counts as absent.
	 * Font and the four color keys change the UI only when present, while BorderDrawn and
	 * TextAntiAliasing fall back to true when absent. A null map leaves the UI untouched, with no
	 * defaults applied.
	 */
	public TSENodeUI assignNodeUIAttributes(TSENodeUI nodeUI, Map<String, Object> attributeMap)
	{
		TSEColor color;
		Boolean booleanf;
		if(attributeMap != null)
		{
			TSEFont font = TSUtils.getTSEFont(attributeMap.get("Font"));
			if(font != null)
			{
				nodeUI.setFont(font);
			}
			
			color = TSUtils.getTSEColor(attributeMap.get("TextColor"));
			if(color != null)
			{
				nodeUI.setTextColor(color);
			}
			
			booleanf = TSUtils.getBoolean(attributeMap.get("BorderDrawn"));
			if(booleanf != null)
			{
				nodeUI.setBorderDrawn(booleanf);
			}
			else
			{
				nodeUI.setBorderDrawn(true);
			}

			color = TSUtils.getTSEColor(attributeMap.get("BorderColor"));
			if(color != null)
			{
				nodeUI.setBorderColor(color);
			}
			
			color = TSUtils.getTSEColor(attributeMap.get("FillColor"));
			if(color != null)
			{
				nodeUI.setFillColor(color);
			}
			
			color = TSUtils.getTSEColor(attributeMap.get("SelectedColor"));
			if(color != null)
			{
				nodeUI.setSelectedColor(color);
			}
			booleanf = TSUtils.getBoolean(attributeMap.get("TextAntiAliasing"));
			if(booleanf != null)
			{
				nodeUI.setTextAntiAliasingEnabled(booleanf);
			}
			else
			{
				nodeUI.setTextAntiAliasingEnabled(true);
			}
		}
		
		return nodeUI;
	}
}
