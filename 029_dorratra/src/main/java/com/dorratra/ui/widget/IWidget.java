package com.dorratra.ui.widget;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Something that draws itself into a given size (a traffic light, a dial, a bar), hosted by a
 * component such as {@link WidgetComponent}.
 */
public interface IWidget
{
	public void draw(Graphics g, Dimension size);

	public Dimension getPreferredSize();
}
