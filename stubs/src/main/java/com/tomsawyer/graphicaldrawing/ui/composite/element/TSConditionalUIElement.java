/*
 * Stand-in for Tom Sawyer Visualization's TSConditionalUIElement (com.tomsawyer, not served by any registry): an element that paints its "if" element when its condition holds for the owner, else its "else" element.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIExpression;

public class TSConditionalUIElement extends TSUIElement
{
	private String condition;
	private TSUIElement ifElement;
	private TSUIElement elseElement;

	public TSConditionalUIElement(String name, String condition)
	{
		super(name);
		this.condition = condition;
	}

	public TSConditionalUIElement(String name, String condition, TSUIElement ifElement, TSUIElement elseElement)
	{
		this(name, condition);
		this.ifElement = ifElement;
		this.elseElement = elseElement;
	}

	public String getCondition()
	{
		return condition;
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
	}

	public TSUIElement getIfElement()
	{
		return ifElement;
	}

	public void setIfElement(TSUIElement element)
	{
		this.ifElement = element;
	}

	public TSUIElement getElseElement()
	{
		return elseElement;
	}

	public void setElseElement(TSUIElement element)
	{
		this.elseElement = element;
	}

	private TSUIElement chosen(TSUIData data)
	{
		Object value = TSUIExpression.evaluate(condition, data.getOwner(), data.getTransform());
		return TSUIExpression.toBoolean(value) ? ifElement : elseElement;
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
