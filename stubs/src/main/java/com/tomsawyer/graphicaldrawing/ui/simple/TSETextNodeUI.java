/*
 * Stand-in for Tom Sawyer Visualization's TSETextNodeUI (com.tomsawyer, not served by any registry): a node painted as its text.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

public class TSETextNodeUI extends TSENodeUI
{
	private double marginWidth = 4;
	private double marginHeight = 4;

	public double getMarginWidth()
	{
		return marginWidth;
	}

	public double getMarginHeight()
	{
		return marginHeight;
	}

	public void setMarginWidth(double marginWidth)
	{
		this.marginWidth = marginWidth;
	}

	public void setMarginHeight(double marginHeight)
	{
		this.marginHeight = marginHeight;
	}

	public void setMargin(double margin)
	{
		setMarginWidth(margin);
		setMarginHeight(margin);
	}

	/** The owner's text as last told (onTextChanged). */
	protected String formattedText;
	private boolean inPlaceEditing;

	public void onTextChanged(String text)
	{
		formattedText = text;
		updateTextWidthAndHeight();
	}

	/** Measures the text again (subclasses keep the measures). */
	protected void updateTextWidthAndHeight()
	{
		updateTextWidthAndHeight(formattedText);
	}

	protected void updateTextWidthAndHeight(String text)
	{
	}

	public boolean isInPlaceEditing()
	{
		return inPlaceEditing;
	}

	public void setInPlaceEditing(boolean editing)
	{
		this.inPlaceEditing = editing;
	}

	public double getTextOffsetX()
	{
		return 0;
	}

	public double getTextOffsetY()
	{
		return 0;
	}

	protected String getOwnerText()
	{
		return formattedText != null ? formattedText : super.getOwnerText();
	}
}
