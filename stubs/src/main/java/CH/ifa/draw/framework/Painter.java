/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Graphics;
import java.io.Serializable;

/**
 * Paints a drawing view (its background, its drawing).
 */
public interface Painter extends Serializable
{
	public void draw(Graphics g, DrawingView view);
}
