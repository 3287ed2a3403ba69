/*
 * Provides a draggable handle on a metric viewer figure that sets the figure's
 * "GraphPercentageSize" attribute: the percentage down the graph area, below a top margin, where
 * the graph/legend split sits. locate and displayBox derive the handle position from that
 * attribute, except during a drag, when the last mouse y is used. invokeStart records the old
 * ratio, and invokeStep and invokeEnd turn mouse y into a ratio written between willChange and
 * changed. invokeEnd then registers an UndoActivity holding the old and new ratios. The handle is
 * neither drawn nor hit-testable while the viewer's labels are hidden or the figure has been
 * released.
 */
package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.AbstractHandle;
import CH.ifa.draw.standard.SingleFigureEnumerator;
import CH.ifa.draw.util.UndoableAdapter;

import com.dorratra.ui.jhotdraw.ComponentFigure;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.wilyassert.Assertion;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Handle for dragging the ratio between the graph and the legend.
 *
 */
public class LegendGraphRatioHandle extends AbstractHandle
	implements KFigureAttributeConstants {
  /**
   * While true, locate returns the stored fHandleX and fHandleY instead of recomputing them from
   * the attribute, so the handle tracks the mouse.
   */
  private boolean		fDragging=false;
  private int			fHandleX=kUndef, fHandleY=kUndef;
  private int			fHandleHeight, fHandleWidth=kDefaultHandleWidth;
  private int			fTopBorderWidth, fBottomBorderWidth;
  private int			fTopMarginPct, fTopMarginAbs;
  private int			fPreviousRatio;

  private static final int kDefaultHandleHeight=10, kDefaultHandleWidth=10;
  private static final int kMinRatio=0, kMaxRatio = 100;
  private static final int kDefaultTopBorderWidth=0, kDefaultBottomBorderWidth=0;
  private static final int kUndef=-1;

  public LegendGraphRatioHandle(Figure owner) {
    super(owner);
    fHandleHeight = kDefaultHandleHeight;
    fTopBorderWidth = kDefaultTopBorderWidth;
    fBottomBorderWidth = kDefaultBottomBorderWidth;
    fTopMarginPct = 0;
    fTopMarginAbs = 0;
  }

  /**
   * Combines a share of the height with an absolute offset, rounded half up; for example pct 10,
   * abs 5 and height 200 give 20 + 5 + 0.5, truncated to 25.
   */
  public int getTopMargin(int height) {
	return (int)(getTopMarginPct()*height/100.0+getTopMarginAbs()+0.5); // +0.5: rounding
  }
  public int getTopMarginPct() {
	return fTopMarginPct;
  }
  public int getTopMarginAbs() {
	return fTopMarginAbs;
  }
  public int getTopBorderWidth() {
	return fTopBorderWidth;
  }
  public void setTopBorderWidth(int dy) {
    fTopBorderWidth = dy;
  }
  public int getBottomBorderWidth() {
	return fBottomBorderWidth;
  }
  public void setBottomBorderWidth(int dy) {
    fBottomBorderWidth = dy;
  }
  public void setTopMarginPct(int pct) {
    fTopMarginPct = pct;
  }
  public void setTopMarginAbs(int dy) {
    fTopMarginAbs = dy;
  }

  /**
   * A hit also switches the owner's container to a north-resize cursor; a hidden handle never
   * reports a hit.
   */
  public boolean containsPoint (int x, int y) {
    if (!showHandle())
	  return false;
	boolean insideHandle = super.containsPoint(x, y);
	if (insideHandle)
      ((ComponentFigure)owner()).getContainer().setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
    return insideHandle;
  }
	
  public Point locate() {
	if (!fDragging) {
      Rectangle r = getGraphDisplayBox();
      fHandleX = r.x + r.width/2 + fHandleWidth;
      int ratio = getRatio();
      // For example r.y 50, height 200 and ratio 30 give 50 + 60 + 0.5, truncated to 110.
      fHandleY = (int)(r.y + r.height*ratio/100.0+0.5);
	}
    return new Point(fHandleX, fHandleY);
  }

  public Rectangle displayBox() {
	Point p = locate();
    int handleX = p.x, handleY = p.y;
    Rectangle r = getGraphDisplayBox();
	// Only y is clamped, keeping the drawn handle between the top and bottom borders even while a
	// drag goes past them.
	int minY = r.y + fTopBorderWidth, maxY = r.y + r.height - fBottomBorderWidth;
    if (handleY < minY)
      handleY = minY;
    else if (handleY > maxY)
      handleY = maxY;
    int x = handleX-fHandleWidth/2;
    int y = handleY-fHandleHeight/2;
    int width = fHandleWidth;
    int height = fHandleHeight;
    return new Rectangle(x, y, width, height);
  }

  public void draw(Graphics g) {
	if (!showHandle())
	  return;
 	Rectangle r = displayBox();
 	int leftX = r.x, midX = r.x + r.width/2, rightX = r.x + r.width;
 	int topY = r.y, midY = r.y + r.height/2, bottomY = r.y + r.height;
	g.setColor(Color.yellow);
 	// Two yellow triangles with black outlines, pointing up and down, form a diamond at the
 	// handle.
 	g.fillPolygon(new int[] {leftX,  midX, rightX}, new int[] {midY, topY   , midY}, 3);
	g.setColor(Color.black);
	g.drawPolygon(new int[] {leftX,  midX, rightX}, new int[] {midY, topY   , midY}, 3);
	g.setColor(Color.yellow);
 	g.fillPolygon(new int[] {leftX,  midX, rightX}, new int[] {midY, bottomY, midY}, 3);
	g.setColor(Color.black);
	g.drawPolygon(new int[] {leftX,  midX, rightX}, new int[] {midY, bottomY, midY}, 3);
  }

  public void invokeStart(int x, int y, DrawingView view) {
    super.invokeStart(x, y, view.drawing());
	// The attribute must hold an Integer; the cast and unboxing fail on any other value.
	fPreviousRatio = ((Integer)owner().getAttribute("GraphPercentageSize")).intValue();
  }

  public void invokeStep(int x, int y, int anchorX, int anchorY, DrawingView view) {
    owner().willChange();
	// The attribute is updated from the clamped ratio, while fHandleY keeps the raw mouse y;
	// displayBox clamps it when drawing.
	adjustRatio(y);
	fDragging = true;
	fHandleY = y;
    owner().changed();
  }

  public void invokeEnd(int x, int y, int anchorX, int anchorY, DrawingView view) {
    owner().willChange();
	adjustRatio(y);
	// Reading the attribute back yields the clamped ratio that adjustRatio stored, not the raw
	// mouse position.
	int newRatio = ((Integer)owner().getAttribute("GraphPercentageSize")).intValue();
	setUndoActivity(new UndoActivity(fPreviousRatio, newRatio, view));
    getUndoActivity().setAffectedFigures(new SingleFigureEnumerator(owner()));
	fDragging = false;
    owner().changed();
  }
	
  private Rectangle getGraphDisplayBox() {
	Rectangle r = owner().displayBox();
	int x = r.x, width = r.width;
	int topMargin = getTopMargin(r.height);
	int y = r.y + topMargin, height = r.height - topMargin;
    return new Rectangle(x, y, width, height);
  }

  private void adjustRatio(int y) {
	int ratio = calculateRatio(y);
    owner().setAttribute("GraphPercentageSize", new Integer(ratio));
  }

  private int calculateRatio(int y) {
    Rectangle r = getGraphDisplayBox();
    int topY = r.y, height = r.height, botY = topY + height;
	// For example topY 100, height 200 and y 150 give 25 + 0.5, truncated to 25; y above or below
	// the area is then forced to 0 or 100.
	int ratio = (int)(100 * (double)(y-topY)/height+0.5); // +0.5: rounding
    if (y < topY)
      ratio = kMinRatio;
    else if (y > botY)
      ratio = kMaxRatio;
    return ratio;
  }
 
  private int getRatio() {
    return ((Integer)owner().getAttribute("GraphPercentageSize")).intValue();
  }

  private boolean showHandle() {
    try {
		if (!((AMetricViewerFigure)owner()).getMetricViewer().isLabelsVisible())
 		  return false;
	} catch (FigureAlreadyReleasedException e) {
	  return false;
    }
    return true;
  }

  /**
   * UndoActivity
   */
  public class UndoActivity extends UndoableAdapter {
	private final int fOldRatio, fNewRatio;

	public UndoActivity(int oldRatio, int newRatio, DrawingView view) {
	  super(view);
	  fOldRatio = oldRatio;
	  fNewRatio = newRatio;
	  setUndoable(true);
	  setRedoable(true);	  
    }
	
	public boolean undo() {
      if (!super.undo())
        return false;
	  // The old ratio is applied only if the base class accepts the undo.
	  setRatio(fOldRatio);
	  return true;
	}

	public boolean redo() {
      // Redo checks only isRedoable before reapplying the new ratio.
      if (!isRedoable())
        return false;
	  setRatio(fNewRatio);
	  return true;
	}
	  
	private void setRatio(int ratio) {
      FigureEnumeration figures = getAffectedFigures();
	  // The activity must cover exactly one figure, the owner that invokeEnd set as the affected
	  // figure.
	  Assertion.wilyAssert(figures.hasMoreElements());
	  figures.nextFigure().setAttribute("GraphPercentageSize", new Integer(ratio));
	  Assertion.wilyAssert(!figures.hasMoreElements());
	}
  } // UndoActivity
}
