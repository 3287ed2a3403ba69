/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;

import java.awt.Font;
import java.awt.Rectangle;

/**
 * A figure whose text the user can type.
 */
public interface TextHolder
{
	public Rectangle textDisplayBox();

	public String getText();

	public void setText(String newText);

	public boolean acceptsTyping();

	public int overlayColumns();

	public void connect(Figure connectedFigure);

	public void disconnect(Figure disconnectFigure);

	public Font getFont();

	public Figure getRepresentingFigure();
}
