/*
 * Stand-in for Tom Sawyer Visualization's TSSwitchUIElement (com.tomsawyer, not served by any registry): an element that paints the child registered under the value its expression has for the owner.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIExpression;

public class TSSwitchUIElement extends TSUIElement
{
	private final String expression;
	private final Map<String, TSUIElement> cases = new LinkedHashMap<String, TSUIElement>();
	private TSUIElement defaultElement;

	public TSSwitchUIElement(String name, String expression)
	{
		super(name);
		this.expression = expression;
	}

	public void addChild(String value, TSUIElement element)
	{
		cases.put(value, element);
	}

	public void setDefaultElement(TSUIElement element)
	{
		this.defaultElement = element;
	}

	private TSUIElement chosen(TSUIData data)
	{
		Object value = TSUIExpression.evaluate(expression, data.getOwner(), data.getTransform());
		TSUIElement e = cases.get(String.valueOf(value));
		return e != null ? e : defaultElement;
	}

	public void draw(TSUIData data)
	{
		TSUIElement e = chosen(data);
		if (e != null)
		{
			e.draw(data.enter(this));
		}
	}

	public boolean contains(TSUIData data, TSConstPoint point)
	{
		TSUIElement e = chosen(data);
		return e != null && e.contains(data, point);
	}

	public TSUIElement getActionElementAt(TSUIData data, TSConstPoint point, Class<?> kind)
	{
		TSUIElement e = chosen(data);
		return e != null ? e.getActionElementAt(data, point, kind) : null;
	}
}
