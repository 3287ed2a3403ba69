/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import CH.ifa.draw.util.UndoManager;

/**
 * The editor of drawings: its views, its current tool and its undo history.
 */
public interface DrawingEditor
{
	public DrawingView view();

	public DrawingView[] views();

	public Tool tool();

	public void toolDone();

	public void figureSelectionChanged(DrawingView view);

	public void addViewChangeListener(ViewChangeListener vsl);

	public void removeViewChangeListener(ViewChangeListener vsl);

	public void showStatus(String string);

	public UndoManager getUndoManager();
}
