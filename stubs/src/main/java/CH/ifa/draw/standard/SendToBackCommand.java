/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.FigureEnumeration;

import java.util.Vector;

/**
 * Puts the selected figures behind all others, keeping their order.
 */
public class SendToBackCommand extends AbstractCommand
{
	public SendToBackCommand(String name, DrawingEditor newDrawingEditor)
	{
		super(name, newDrawingEditor);
	}

	public void execute()
	{
		super.execute();
		Vector selection = view().selectionZOrdered();
		for (int i = selection.size() - 1; i >= 0; i--)
		{
			view().drawing().sendToBack((CH.ifa.draw.framework.Figure) selection.elementAt(i));
		}
		view().checkDamage();
	}

	protected boolean isExecutableWithView()
	{
		return view().selectionCount() > 0;
	}
}
