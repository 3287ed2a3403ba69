/*
 * Node UI for a node that shows a child graph. It supplies defaults (white fill, dark gray text,
 * light gray border, zero margin, justification 2) and replaces a white border color with the gray
 * default. It shifts the label for justification 2 and for the child graph's nested-view spacing,
 * and it paints the selected state by swapping in the selected color as the fill. It also stores a
 * border style code.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEChildGraphUI;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class ChildGraphNodeUI extends TSEChildGraphUI
{
    private static final long serialVersionUID = 4053365030596189939L;
	public static final TSEColor kDefaultBorderColor = new TSEColor(172, 172, 172);
    /**
     * Dashed stroke, 1 unit wide with round caps: 10 units drawn and 8 skipped, starting at dash
     * offset 0.
     */
    public static final Stroke kDsahedBorderStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, 1, 0, new float[]{10, 8}, 0);
    public static final TSEColor kDefaultFillColor = TSEColor.white;

	public static final TSEColor kDefaultTextColor = TSEColor.darkGray;
	public static final int  LINE_BORDER = 1;
	public static final int  DASHED_BORDER = 2;
	  
    /**
     * Holds LINE_BORDER or DASHED_BORDER; the setter accepts any int without checking.
     */
    private int fBorderStyle = LINE_BORDER;

	public double getDefaultMarginSize()
	{
		return 0;
	}

	public TSEColor getDefaultFillColor()
	{
		return kDefaultFillColor;
	}

	
	public TSEColor getDefaultTextColor()
	{
		return kDefaultTextColor;
	}
	
	public TSEColor getDefaultBorderColor()
	{
		return kDefaultBorderColor;
	}

	/**
	 * A white color from the base class is swapped for the gray default (172, 172, 172), and any
	 * other color is returned as is. The base must not return null, since equals is called on its
	 * result.
	 */
	@Override
	public TSEColor getBorderColor()
	{
		TSEColor color = super.getBorderColor();
		
		if(color.equals(TSEColor.white)){
			return kDefaultBorderColor;
		}
		
		return color;
	}
	
	/**
	 * Justification code 2 is the case that getTextOffsetX handles specially.
	 */
	public int getDefaultJustification()
	{
		return 2;
	}
	
	/**
	 * Empty body, so this UI draws no visual cues.
	 */
	public void drawVisualCues(TSEGraphics graphics)
	{

	}
	
	/**
	 * For justification 2 the label is placed relative to the node width and half the left nested
	 * spacing. Example: text width 40, node width 100 and left spacing 10 give 40 + 10 <= 100, so
	 * the offset is 20 - 50 + 5 = -25. A text width of 95 exceeds the width, so only 5 is
	 * returned. A missing child graph counts as zero spacing.
	 */
	@Override
	public double getTextOffsetX() {
        if (getJustification() == 2) {
        	TSDGraph childGraph = (TSDGraph)getOwnerNode().getChildGraph();
            double leftNestedSpace = 0.0;
            if (childGraph != null)
            	leftNestedSpace = childGraph.getTailor().getLeftNestedViewSpacing();
            
            if (getTextWidth() + leftNestedSpace > getOwnerNode().getLocalWidth()) {
                return leftNestedSpace / 2;
            }
            return getTextWidth() / 2.0 - getOwnerNode().getLocalWidth() / 2.0 + leftNestedSpace / 2;
        } else {
            return super.getTextOffsetX();
        }
    }

	/**
	 * Shifts the base offset by half the text height and adds half the bottom nested spacing.
	 * Example: base 0, text height 12 and bottom spacing 8 give -6 + 4 = -2; without a child graph
	 * the spacing is 0.
	 */
	@Override
    public double getTextOffsetY() {
		TSDGraph childGraph = (TSDGraph)getOwnerNode().getChildGraph();
		double bottomNestedSpace = 0.0;
		if (childGraph != null)
			bottomNestedSpace = childGraph.getTailor().getBottomNestedViewSpacing();
		
        return super.getTextOffsetY() - super.getTextHeight()/2 + bottomNestedSpace / 2;
    }
	
	public int getBorderStyle()
	{
		return fBorderStyle;
	}
	
	public void setBorderStyle(int borderStyle)
	{
		fBorderStyle = borderStyle;
	}
	
	/**
	 * The fill is set to the selected color only while the base class draws the selected state,
	 * then restored, so the node keeps its normal fill for later plain draws.
	 */
	public void drawSelected(TSEGraphics graphics) {
		TSEColor currentColor = getFillColor();
		setFillColor(getSelectedColor());
		super.drawSelected(graphics);
		setFillColor(currentColor);
    }

	public void drawGrapples(TSEGraphics g) {
		//Avoid drawing
	}
}
