/*
 * Lays out a container as one column: the size calculation adds up the visible children's heights
 * plus a gap between each pair and takes the widest width, and layoutContainer places each visible
 * child below the last. Every child is stretched to the container's inner width less the
 * horizontal inset on both sides. Hidden children take no space and add no gap. The layout keeps
 * no per-component state, so the add and remove callbacks do nothing.
 */
package com.dorratra.ui.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from top to bottom at their preferred heights, each as wide as the
 * container, with a gap between them.
 */
public class SimpleVerticalLayout
	implements LayoutManager
{
	private final int fVerticalGap;

	private final int fHorizontalInset;

	public SimpleVerticalLayout()
	{
		this(5);
	}

	public SimpleVerticalLayout(int verticalGap)
	{
		this(verticalGap, 0);
	}

	/**
	 * @param horizontalInset the space left on both sides of the children
	 */
	public SimpleVerticalLayout(int verticalGap, int horizontalInset)
	{
		fVerticalGap = verticalGap;
		fHorizontalInset = horizontalInset;
	}

	public void addLayoutComponent(String name, Component component)
	{
	}

	public void removeLayoutComponent(Component component)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return layoutSize(parent, false);
	}

	/**
	 * Shared by the preferred and minimum sizes and differs only in which child size it sums.
	 * Example: visible heights 20, 30 and 10 with gap 5 give 60 + 2 * 5 = 70, plus the top and
	 * bottom insets.
	 */
	private Dimension layoutSize(Container parent, boolean preferred)
	{
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		int count = 0;
		for (Component child : parent.getComponents())
		{
			if (!child.isVisible())
			{
				continue;
			}
			Dimension size = preferred ? child.getPreferredSize() : child.getMinimumSize();
			width = Math.max(width, size.width);
			height += size.height;
			count++;
		}
		// A gap goes only between children, so one child or none adds no gap.
		if (count > 1)
		{
			height += (count - 1) * fVerticalGap;
		}
		return new Dimension(width + insets.left + insets.right + 2 * fHorizontalInset, height + insets.top + insets.bottom);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		int x = insets.left + fHorizontalInset;
		// Children are as wide as the container allows, not as wide as they ask; a container
		// narrower than its insets gives them a negative width.
		int width = parent.getWidth() - insets.left - insets.right - 2 * fHorizontalInset;
		int y = insets.top;
		for (Component child : parent.getComponents())
		{
			if (!child.isVisible())
			{
				continue;
			}
			// Preferred heights are always used here, even when the container is smaller, so the
			// lowest children can fall outside it.
			int height = child.getPreferredSize().height;
			child.setBounds(x, y, width, height);
			y += height + fVerticalGap;
		}
	}
}
