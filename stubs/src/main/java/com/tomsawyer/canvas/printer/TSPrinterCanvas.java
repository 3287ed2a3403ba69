/*
 * Stand-in for Tom Sawyer Visualization's TSPrinterCanvas (com.tomsawyer, not served by any registry): a canvas printing the whole main graph on one page, through the Java print dialog.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import com.tomsawyer.canvas.TSBaseCanvas;
import com.tomsawyer.canvas.rendering.TSRenderingManager;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSTransform;

public class TSPrinterCanvas extends TSBaseCanvas implements Printable
{

	public TSPrinterCanvas(TSEGraphManager graphManager)
	{
		super(graphManager);
	}

	/** Shows the print dialog and prints when the user agrees. */
	public void print()
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		try
		{
			if (job.printDialog())
			{
				job.print();
			}
		}
		catch (PrinterException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The graph scaled to fit the page's imageable area. */
	public int print(Graphics graphics, PageFormat format, int page)
	{
		if (page > 0 || getGraph() == null)
		{
			return NO_SUCH_PAGE;
		}
		TSConstRect b = getGraph().getFrameBounds();
		double scale = Math.min(1, Math.min(format.getImageableWidth() / Math.max(b.getWidth(), 1),
			format.getImageableHeight() / Math.max(b.getHeight(), 1)));
		Graphics2D g = (Graphics2D) graphics;
		g.translate(format.getImageableX(), format.getImageableY());
		new TSRenderingManager(getGraphManager(), null).draw(g, new TSTransform(b.getLeft(), b.getTop(), scale));
		return PAGE_EXISTS;
	}
}
