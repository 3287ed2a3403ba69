package com.dorratra.ui.swing;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list whose preferred width can be capped at a share of the screen's width.
 */
public class ExtendedJList
	extends JList
{
	private static final long serialVersionUID = -5117306624566567396L;

	private double fMaxPreferredWidthAsScreenPercentage;

	public ExtendedJList()
	{
		super();
	}

	public ExtendedJList(ListModel model)
	{
		super(model);
	}

	/**
	 * @param percentage the share of the screen width, from 0 to 100; 0 for no cap
	 */
	public void setMaxPreferredWidthAsScreenPercentage(double percentage)
	{
		fMaxPreferredWidthAsScreenPercentage = percentage;
		revalidate();
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return cap(super.getPreferredScrollableViewportSize());
	}

	public Dimension getPreferredSize()
	{
		return cap(super.getPreferredSize());
	}

	private Dimension cap(Dimension size)
	{
		if (fMaxPreferredWidthAsScreenPercentage <= 0 || GraphicsEnvironment.isHeadless())
		{
			return size;
		}
		int max = (int) (Toolkit.getDefaultToolkit().getScreenSize().width * fMaxPreferredWidthAsScreenPercentage / 100.0);
		return new Dimension(Math.min(size.width, max), size.height);
	}
}
