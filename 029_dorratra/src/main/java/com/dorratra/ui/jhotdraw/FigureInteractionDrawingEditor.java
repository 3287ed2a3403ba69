package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Tool;
import CH.ifa.draw.framework.ViewChangeListener;
import CH.ifa.draw.util.UndoManager;

import com.dorratra.ui.IGenericServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The editor of a view that only shows a drawing (a dashboard viewer, a preview): one view, the
 * {@link FigureInteractionTool} as its only tool, and status text sent to the module feedback.
 */
public class FigureInteractionDrawingEditor implements DrawingEditor
{
	private final IGenericServices fGenericServices;

	private DrawingView fView;

	private Tool fTool;

	private final UndoManager fUndoManager = new UndoManager();

	private final List<ViewChangeListener> fViewChangeListeners = new CopyOnWriteArrayList<ViewChangeListener>();

	public FigureInteractionDrawingEditor(IGenericServices genericServices)
	{
		fGenericServices = genericServices;
		fTool = new FigureInteractionTool(this);
	}

	public void setView(DrawingView view)
	{
		DrawingView oldView = fView;
		fView = view;
		if (fView != null)
		{
			fView.setEditor(this);
		}
		for (ViewChangeListener listener : fViewChangeListeners)
		{
			listener.viewSelectionChanged(oldView, view);
		}
	}

	public DrawingView view()
	{
		return fView;
	}

	public DrawingView[] views()
	{
		return (fView == null) ? new DrawingView[0] : new DrawingView[] { fView };
	}

	public Tool tool()
	{
		return fTool;
	}

	/**
	 * The interaction tool stays active.
	 */
	public void toolDone()
	{
	}

	public void figureSelectionChanged(DrawingView view)
	{
	}

	public void addViewChangeListener(ViewChangeListener listener)
	{
		fViewChangeListeners.add(listener);
	}

	public void removeViewChangeListener(ViewChangeListener listener)
	{
		fViewChangeListeners.remove(listener);
	}

	public void showStatus(String string)
	{
		if ((fGenericServices != null) && (fGenericServices.IGenericServices_getModuleFeedback() != null))
		{
			fGenericServices.IGenericServices_getModuleFeedback().verbose(string);
		}
	}

	public UndoManager getUndoManager()
	{
		return fUndoManager;
	}

	/**
	 * Lets go of the view and the tool.
	 */
	public void teardown()
	{
		if (fTool instanceof FigureInteractionTool)
		{
			((FigureInteractionTool)fTool).reset();
		}
		fViewChangeListeners.clear();
		fView = null;
	}
}
