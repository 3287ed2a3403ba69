package com.dorratra.ui.swing.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;

/**
 * A field and its title, for a panel that lines the titles up in one column and the fields in the
 * next.
 */
public class TitleComponentPair
{
	/**
	 * No fill set: the panel's default applies.
	 */
	static final int kDefaultFill = -1;

	private final String fTitle;

	private final Component fComponent;

	private final int fTitleAnchor;

	private int fComponentFill = kDefaultFill;

	private double fComponentWeightX;

	public TitleComponentPair(String title, Component component)
	{
		this(title, component, GridBagConstraints.WEST);
	}

	/**
	 * @param titleAnchor where the title sits in its cell, as a GridBagConstraints anchor (e.g.
	 *            NORTH to put it level with the top of a tall field)
	 */
	public TitleComponentPair(String title, Component component, int titleAnchor)
	{
		fTitle = title;
		fComponent = component;
		fTitleAnchor = titleAnchor;
	}

	public String getTitle()
	{
		return fTitle;
	}

	public Component getComponent()
	{
		return fComponent;
	}

	public int getTitleAnchor()
	{
		return fTitleAnchor;
	}

	/**
	 * @param fill how the field fills its cell, as a GridBagConstraints fill
	 */
	public void setComponentFill(int fill)
	{
		fComponentFill = fill;
	}

	public int getComponentFill()
	{
		return fComponentFill;
	}

	/**
	 * @param weightX the share of extra width the field takes
	 */
	public void setComponentWeightX(double weightX)
	{
		fComponentWeightX = weightX;
	}

	public double getComponentWeightX()
	{
		return fComponentWeightX;
	}
}
