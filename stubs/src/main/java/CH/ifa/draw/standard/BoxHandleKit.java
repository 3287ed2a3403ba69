/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;

import java.util.Vector;

/**
 * Adds the handles that resize a figure by its box: on the corners and the sides.
 */
public class BoxHandleKit
{
	private BoxHandleKit()
	{
	}

	public static void addCornerHandles(Figure f, Vector handles)
	{
		handles.addElement(new ResizeHandle(f, 0.0, 0.0));
		handles.addElement(new ResizeHandle(f, 1.0, 0.0));
		handles.addElement(new ResizeHandle(f, 0.0, 1.0));
		handles.addElement(new ResizeHandle(f, 1.0, 1.0));
	}

	public static void addHandles(Figure f, Vector handles)
	{
		addCornerHandles(f, handles);
		handles.addElement(new ResizeHandle(f, 0.5, 0.0));
		handles.addElement(new ResizeHandle(f, 0.5, 1.0));
		handles.addElement(new ResizeHandle(f, 0.0, 0.5));
		handles.addElement(new ResizeHandle(f, 1.0, 0.5));
	}
}
