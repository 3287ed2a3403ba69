package com.dorratra.ui.swing;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * A split pane whose divider can be kept at a share of its size (the relative size): the share is
 * applied when the pane is laid out, also after it was resized.
 */
public class ExtendedJSplitPane
	extends JSplitPane
{
	private static final long serialVersionUID = -3924281016860318434L;

	private static final double kNoRelativeSize = -1;

	private double fRelativeSize = kNoRelativeSize;

	public ExtendedJSplitPane(int orientation)
	{
		super(orientation);
	}

	public ExtendedJSplitPane(int orientation, Component leftComponent, Component rightComponent)
	{
		super(orientation, leftComponent, rightComponent);
	}

	public ExtendedJSplitPane(int orientation, boolean continuousLayout, Component leftComponent, Component rightComponent)
	{
		super(orientation, continuousLayout, leftComponent, rightComponent);
	}

	/**
	 * @param relativeSize the share of the pane before the divider, from 0 to 1
	 */
	public void setRelativeSize(double relativeSize)
	{
		fRelativeSize = relativeSize;
		if (getWidth() > 0 && getHeight() > 0)
		{
			setDividerLocation(relativeSize);
		}
		revalidate();
	}

	/**
	 * @return the share of the pane before the divider: the one set, else the current one
	 */
	public double getRelativeSize()
	{
		if (fRelativeSize != kNoRelativeSize)
		{
			return fRelativeSize;
		}
		int size = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
		return size > getDividerSize() ? (double) getDividerLocation() / (size - getDividerSize()) : 0.5;
	}

	/**
	 * Lets the divider stay where the user puts it.
	 */
	public void clearRelativeSize()
	{
		fRelativeSize = kNoRelativeSize;
	}

	public void doLayout()
	{
		if (fRelativeSize != kNoRelativeSize && getWidth() > 0 && getHeight() > 0)
		{
			int size = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
			super.setDividerLocation((int) ((size - getDividerSize()) * fRelativeSize));
		}
		super.doLayout();
	}
}
