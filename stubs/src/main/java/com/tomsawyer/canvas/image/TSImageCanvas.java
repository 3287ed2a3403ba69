/*
 * Stand-in for Tom Sawyer Visualization's TSImageCanvas (com.tomsawyer, not served by any registry): a canvas drawing the whole main graph into a PNG stream.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import com.tomsawyer.canvas.TSBaseCanvas;
import com.tomsawyer.canvas.rendering.TSRenderingManager;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSTransform;

public class TSImageCanvas extends TSBaseCanvas
{
	private static final int MARGIN = 10;

	private final OutputStream out;

	public TSImageCanvas(TSEGraphManager graphManager, OutputStream out)
	{
		super(graphManager);
		this.out = out;
	}

	/** Draws the graph at scale 1 and writes it as PNG. */
	public void paint() throws IOException
	{
		TSConstRect b = getGraph() != null ? getGraph().getFrameBounds() : new TSConstRect(0, 0, 0, 0);
		int w = (int) Math.ceil(b.getWidth()) + 2 * MARGIN;
		int h = (int) Math.ceil(b.getHeight()) + 2 * MARGIN;
		BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, w, h);
		new TSRenderingManager(getGraphManager(), null).draw(g, new TSTransform(b.getLeft() - MARGIN, b.getTop() + MARGIN, 1));
		g.dispose();
		ImageIO.write(image, "png", out);
	}
}
