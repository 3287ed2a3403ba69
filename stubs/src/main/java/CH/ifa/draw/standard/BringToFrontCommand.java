/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.FigureEnumeration;

/**
 * Puts the selected figures in front of all others.
 */
public class BringToFrontCommand extends AbstractCommand
{
	public BringToFrontCommand(String name, DrawingEditor newDrawingEditor)
	{
		super(name, newDrawingEditor);
	}

	public void execute()
	{
		super.execute();
		FigureEnumeration fe = view().selectionElements();
		while (fe.hasMoreElements())
		{
			view().drawing().bringToFront(fe.nextFigure());
		}
		view().checkDamage();
	}

	protected boolean isExecutableWithView()
	{
		return view().selectionCount() > 0;
	}
}
