/*
 * Stand-in for Tom Sawyer Visualization's TSObjectBuilder (com.tomsawyer, not served by any registry): a recipe of new objects: the attributes (and UI, size, shape) a graph manager gives each object it creates.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.builder;

import java.util.Map;

import com.tomsawyer.drawing.TSPolygonShape;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.TSEObjectUI;
import com.tomsawyer.util.TSConcreteAttributedObject;

public class TSObjectBuilder extends TSConcreteAttributedObject
{
	private String name;
	protected TSEObjectUI ui;
	protected double width = -1;
	protected double height = -1;
	protected TSPolygonShape shape;
	protected int resizability = -1;

	public TSObjectBuilder()
	{
	}

	public TSObjectBuilder(TSEObjectUI ui)
	{
		this.ui = ui;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TSEObjectUI getUI()
	{
		return ui;
	}

	public void setUI(TSEObjectUI ui)
	{
		this.ui = ui;
	}

	public void setSize(double width, double height)
	{
		this.width = width;
		this.height = height;
	}

	public void setShape(TSPolygonShape shape)
	{
		this.shape = shape;
	}

	public void setResizability(int resizability)
	{
		this.resizability = resizability;
	}

	/** Gives the object a copy of the builder's UI and the builder's attributes. */
	public void apply(TSEObject object)
	{
		for (Map.Entry<String, Object> e : getAttributes().entrySet())
		{
			object.setAttribute(e.getKey(), e.getValue());
		}
	}

	protected TSEObjectUI copyOfUI()
	{
		return ui != null ? (TSEObjectUI) ui.clone() : null;
	}
}
