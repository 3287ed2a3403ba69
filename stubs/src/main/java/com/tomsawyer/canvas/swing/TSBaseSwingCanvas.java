/*
 * Stand-in for Tom Sawyer Visualization's TSBaseSwingCanvas (com.tomsawyer, not served by any registry): a Swing component showing a graph manager's main graph, with zoom, scroll and fit.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.swing;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import com.tomsawyer.canvas.TSCanvas;
import com.tomsawyer.canvas.rendering.TSRenderingManager;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.TSTransform;

public class TSBaseSwingCanvas extends JPanel implements TSCanvas
{
	private static final double MARGIN = 20;

	private TSEGraphManager graphManager;
	private Map<String, Object> preferenceData = new HashMap<String, Object>();
	private final TSTransform transform = new TSTransform();
	private final TSEInnerCanvas innerCanvas;
	private boolean waitCursorShownOnInnerCanvas;

	public TSBaseSwingCanvas()
	{
		this(null);
	}

	public TSBaseSwingCanvas(TSEGraphManager graphManager)
	{
		super(new BorderLayout());
		innerCanvas = new TSEInnerCanvas(this);
		innerCanvas.setToolTipText("");
		add(innerCanvas, BorderLayout.CENTER);
		setGraphManager(graphManager);
	}

	public TSEGraphManager getGraphManager()
	{
		return graphManager;
	}

	public void setGraphManager(TSEGraphManager graphManager)
	{
		this.graphManager = graphManager;
	}

	/** A painter of this canvas' graph on the given graphics. */
	public TSRenderingManager newRenderingManager(com.tomsawyer.graphicaldrawing.awt.TSEGraphics graphics)
	{
		return new TSRenderingManager(graphManager, graphics);
	}

	public TSEGraph getGraph()
	{
		return graphManager != null ? graphManager.getMainDisplayGraph() : null;
	}

	public Map<String, Object> getPreferenceData()
	{
		return preferenceData;
	}

	public void setPreferenceData(Map<String, Object> data)
	{
		this.preferenceData = data;
	}

	public TSEInnerCanvas getInnerCanvas()
	{
		return innerCanvas;
	}

	public TSTransform getTransform()
	{
		return transform;
	}

	/** The world rectangle the inner canvas shows. */
	public TSConstRect getWorldBounds()
	{
		return new TSConstRect(transform.xToWorld(0), transform.yToWorld(innerCanvas.getHeight()),
			transform.xToWorld(innerCanvas.getWidth()), transform.yToWorld(0));
	}

	public double getZoomLevel()
	{
		return transform.getScaleX();
	}

	/** Zooms about the centre of the view. */
	public void setZoomLevel(double zoom, boolean repaint)
	{
		TSConstPoint center = getWorldBounds().getCenter();
		transform.setScale(Math.max(0.01, zoom));
		centerPointInCanvas(center, repaint);
	}

	public void centerPointInCanvas(TSConstPoint center, boolean repaint)
	{
		double w = innerCanvas.getWidth() / transform.getScaleX();
		double h = innerCanvas.getHeight() / transform.getScaleX();
		transform.setWorldOrigin(center.getX() - w / 2, center.getY() + h / 2);
		if (repaint)
		{
			fastRepaint();
		}
	}

	public void centerRectInCanvas(TSConstRect rect, boolean repaint)
	{
		centerPointInCanvas(rect.getCenter(), repaint);
	}

	public void centerGraph(boolean repaint)
	{
		if (getGraph() != null)
		{
			centerRectInCanvas(getGraph().getFrameBounds(), repaint);
		}
	}

	/** Zooms and scrolls so the whole main graph shows, never zooming in past 1. */
	public void fitInCanvas(boolean repaint)
	{
		if (getGraph() == null)
		{
			return;
		}
		TSConstRect b = getGraph().getFrameBounds();
		int w = Math.max(innerCanvas.getWidth(), 1);
		int h = Math.max(innerCanvas.getHeight(), 1);
		double scale = Math.min(w / (b.getWidth() + 2 * MARGIN), h / (b.getHeight() + 2 * MARGIN));
		transform.setScale(Math.min(1.0, Math.max(0.01, scale)));
		centerRectInCanvas(b, repaint);
	}

	/**
	 * Same as fitInCanvas(true) in this stub, with no animation, whereas the library animates the
	 * change of view.
	 */
	public void fitInCanvasAnimated()
	{
		fitInCanvas(true);
	}

	public void fitInCanvasInteractive()
	{
		fitInCanvas(true);
	}

	public void scrollBy(int dx, int dy, boolean repaint)
	{
		transform.setWorldOrigin(transform.getWorldLeft() + dx / transform.getScaleX(),
			transform.getWorldTop() - dy / transform.getScaleX());
		if (repaint)
		{
			fastRepaint();
		}
	}

	/**
	 * This and the next two methods do nothing in this stub, which has no scroll bars or work
	 * bounds; the library canvas recomputes its scrollable work area and its scroll bar positions
	 * here.
	 */
	public void resetWorkBounds()
	{
	}

	public void growWorkBounds()
	{
	}

	public void updateScrollBarValues()
	{
	}

	public boolean isWaitCursorShownOnInnerCanvas()
	{
		return waitCursorShownOnInnerCanvas;
	}

	public void setWaitCursorShownOnInnerCanvas(boolean shown)
	{
		this.waitCursorShownOnInnerCanvas = shown;
	}

	/** Recomputes what is drawn (nothing cached here) and repaints. */
	public void drawGraph()
	{
		innerCanvas.repaint();
	}

	/** Redraws the part of the view that shows the world rectangle. */
	public void drawGraph(TSConstRect rect)
	{
		innerCanvas.repaint(transform.boundsToDevice(rect));
	}

	public void fastRepaint()
	{
		innerCanvas.repaint();
	}

	public void selectObject(TSEObject object, boolean selected)
	{
		if (graphManager != null)
		{
			graphManager.setSelected(object, selected);
		}
	}

	public void deselectAll(boolean repaint)
	{
		if (graphManager != null)
		{
			graphManager.selectAll(false);
		}
		if (repaint)
		{
			fastRepaint();
		}
	}

	/** Paints the graph on the inner canvas' graphics. */
	public void paintGraph(Graphics2D g)
	{
		if (graphManager != null)
		{
			transform.setDeviceBounds(0, 0, innerCanvas.getWidth(), innerCanvas.getHeight());
			newRenderingManager(new com.tomsawyer.canvas.rendering.awt.TSEDefaultGraphics(g, transform)).draw();
		}
	}

	/**
	 * Always null in this stub, so no tooltip shows even though the inner canvas registers for
	 * tooltips; the library returns the tooltip of the object under the mouse when tooltips are
	 * enabled.
	 */
	public String getToolTipText(MouseEvent event)
	{
		return null;
	}
}
