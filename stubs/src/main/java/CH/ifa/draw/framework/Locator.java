/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.io.Serializable;

/**
 * Finds a point of a figure (e.g. its north-west corner), where a handle is drawn.
 */
public interface Locator extends Serializable, Cloneable
{
	public java.awt.Point locate(Figure owner);
}
