/*
 * getProperty asks supportsPropertyHack first, so an unsupported key yields null without reading
 * the figure. The filter is an ordered chain, and the first branch that matches decides. The link
 * keys are always allowed, an invalid figure rejects everything else, and a text figure hides
 * "FrameColor". Any key the figure itself supports is then accepted. Per-type rules for lines,
 * text, images and attribute figures follow, and any other key is accepted by default.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.figures.AttributeFigure;
import CH.ifa.draw.figures.LineConnection;
import CH.ifa.draw.figures.LineFigure;
import CH.ifa.draw.figures.PolyLineFigure;
import CH.ifa.draw.figures.TextFigure;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;

import com.dorratra.ui.jhotdraw.FigureSelectable;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;

/**
 * Wraps a selected figure and limits the properties it exposes according
 * to the kind of figure.
 */
public class IntroscopeFigureSelectable extends FigureSelectable implements KFigureAttributeConstants
{
	public IntroscopeFigureSelectable(Figure figure, DrawingView owningDrawingView)
	{
		super (figure, owningDrawingView);
	}
    
	// Returns the figure's attribute, falling back to the inherited property, for supported properties only.
	@Override
	public Object getProperty(String propertyKey)
	{
		if (supportsPropertyHack(propertyKey))
		{
			Object propertyValue = getFigure().getAttribute(propertyKey);
			if (propertyValue == null)
			{
				propertyValue = super.getProperty(propertyKey);
			}
			return propertyValue;
		}
		else
		{
			return null;
		}
	}
	
	private final boolean supportsPropertyHack(String property)
	{
		// Checked before validity, so the link keys stay available even for a figure that is no
		// longer valid.
		if ("LinkList".equals(property) ||
			"CanHaveLinks".equals(property))
		{
			return true;
		}

		Figure figure = getFigure();
		if (!isValid(figure))
		{
			return false;
		}
		// Tested before isAttributeSupported, so a text figure hides "FrameColor" even if it
		// reports supporting it.
		if ("FrameColor".equals(property) && figure instanceof TextFigure)
		{
			return false;
		}
		if (figure.isAttributeSupported(property))
		{
			return true;
		}
		else if ((figure instanceof LineConnection || figure instanceof LineFigure || figure instanceof PolyLineFigure) &&
				!property.equals("ArrowMode") &&
				!property.equals("FrameColor"))
		{
			return false;
		}
		else if (figure instanceof TextFigure)
		{
			// Because the chain is else-if, this branch settles every remaining text-figure key:
			// only these seven are accepted.
			if (property.equals("FillColor") ||
				property.equals("WrapText") ||
				property.equals("TextColor") ||
				property.equals("FontName") ||
				property.equals("FontSize") ||
				property.equals("FontStyle") ||
				property.equals("TextAlign"))
			{
				return true;
			}
			return false;
		}
		else if (figure instanceof IntroscopeImageFigure &&
				(property.equals("FillColor") ||
				property.equals("TextColor") ||
				property.equals("FontName") ||
				property.equals("FrameColor") ||
				property.equals("FontSize") ||
				property.equals("FontStyle")))
		{
			return false;
		}
		else if (figure instanceof AttributeFigure && !property.equals("FillColor") && !property.equals("FrameColor"))
		{
			return false;
		}
		// Reached by figures of none of the tested types and by the keys that fell through, e.g.
		// "ArrowMode" on a line figure that is not an AttributeFigure.
		return true;
	}
}
