package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;

import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;

/**
 * A selected figure, as the menus see it (type "FigureSelectable", the figure as user object): it
 * offers the figure's attributes as properties and, under "ChangeFigurePropertyAction", an action
 * that sets one attribute of the figure.
 */
public class FigureSelectable extends ASelectable
{
	public static final String kSelectableType = "FigureSelectable";

	public static final String kChangeFigurePropertyActionKey = "ChangeFigurePropertyAction";

	private DrawingView fOwningDrawingView;

	public FigureSelectable(Figure figure, DrawingView owningDrawingView)
	{
		super(kSelectableType, figure);
		fOwningDrawingView = owningDrawingView;
	}

	public Figure getFigure()
	{
		return (Figure)getUserObject();
	}

	public DrawingView getOwningDrawingView()
	{
		return fOwningDrawingView;
	}

	public void setOwningDrawingView(DrawingView owningDrawingView)
	{
		fOwningDrawingView = owningDrawingView;
	}

	/**
	 * @return whether the figure is still in the drawing of the owning view (any figure when the
	 *         selectable has no view)
	 */
	protected boolean isValid(Figure figure)
	{
		if (figure == null)
		{
			return false;
		}
		if ((fOwningDrawingView == null) || (fOwningDrawingView.drawing() == null))
		{
			return true;
		}
		return fOwningDrawingView.drawing().includes(figure);
	}

	public Object getProperty(String propertyName)
	{
		return isValid(getFigure()) ? getFigure().getAttribute(propertyName) : null;
	}

	public boolean hasAction(String actionKey)
	{
		return kChangeFigurePropertyActionKey.equals(actionKey) && isValid(getFigure());
	}

	public IExtendedAction getAction(String actionKey)
	{
		if (hasAction(actionKey))
		{
			return new ChangeFigureAttributeAction(getFigure(), fOwningDrawingView);
		}
		return null;
	}
}
