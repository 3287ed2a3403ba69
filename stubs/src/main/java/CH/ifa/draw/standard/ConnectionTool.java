/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.ConnectionFigure;
import CH.ifa.draw.framework.Connector;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.util.UndoableAdapter;

import java.awt.event.MouseEvent;

/**
 * Connects two figures with a connection like its prototype, dragged from one to the other.
 */
public class ConnectionTool extends AbstractTool
{
	private final ConnectionFigure fPrototype;

	private ConnectionFigure fConnection;

	private Connector fStartConnector;

	public ConnectionTool(DrawingEditor newDrawingEditor, ConnectionFigure newPrototype)
	{
		super(newDrawingEditor);
		fPrototype = newPrototype;
	}

	/**
	 * Unlike JHotDraw's ConnectionTool, this stub does not override mouseMove, so hovering over a
	 * figure shows none of its connectors.
	 */
	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		Figure target = findConnectable(x, y, null);
		if (target != null)
		{
			fStartConnector = target.connectorAt(x, y);
			fConnection = (ConnectionFigure) fPrototype.clone();
			fConnection.startPoint(x, y);
			fConnection.endPoint(x, y);
			view().add(fConnection);
		}
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		if (fConnection != null)
		{
			fConnection.endPoint(x, y);
			fConnection.changed();
		}
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		if (fConnection != null)
		{
			Figure end = findConnectable(x, y, fStartConnector.owner());
			if (end != null && fConnection.canConnect(fStartConnector.owner(), end))
			{
				fConnection.connectStart(fStartConnector);
				fConnection.connectEnd(end.connectorAt(x, y));
				fConnection.updateConnection();
				UndoActivity activity = new UndoActivity(view(), fConnection);
				setUndoActivity(activity);
				view().clearSelection();
				view().addToSelection(fConnection);
			}
			else
			{
				view().drawing().orphan(fConnection);
				fConnection.release();
			}
		}
		fConnection = null;
		fStartConnector = null;
		editor().toolDone();
	}

	protected Figure findConnectable(int x, int y, Figure without)
	{
		Figure figure = drawing().findFigureWithout(x, y, fConnection);
		if (figure != null && figure != without && figure.canConnect() && !(figure instanceof ConnectionFigure))
		{
			return figure;
		}
		return null;
	}

	/**
	 * Undoes a connection by taking it out of the drawing, and redoes it by putting it back.
	 */
	public static class UndoActivity extends UndoableAdapter
	{
		private final ConnectionFigure fConnection;

		private final Connector fStartConnector;

		private final Connector fEndConnector;

		public UndoActivity(DrawingView newDrawingView, ConnectionFigure newConnection)
		{
			super(newDrawingView);
			fConnection = newConnection;
			fStartConnector = newConnection.getStartConnector();
			fEndConnector = newConnection.getEndConnector();
			setAffectedFigures(new SingleFigureEnumerator(newConnection));
			setUndoable(true);
			setRedoable(true);
		}

		public boolean undo()
		{
			if (!super.undo())
			{
				return false;
			}
			getDrawingView().removeFromSelection(fConnection);
			fConnection.disconnectStart();
			fConnection.disconnectEnd();
			getDrawingView().drawing().orphan(fConnection);
			return true;
		}

		public boolean redo()
		{
			if (!isRedoable())
			{
				return false;
			}
			getDrawingView().add(fConnection);
			fConnection.connectStart(fStartConnector);
			fConnection.connectEnd(fEndConnector);
			fConnection.updateConnection();
			return true;
		}
	}
}
