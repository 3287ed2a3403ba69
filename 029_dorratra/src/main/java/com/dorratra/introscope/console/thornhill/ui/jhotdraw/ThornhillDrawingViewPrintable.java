/*
 * Prints a drawing view across as many pages as it needs. The view is scaled so its width fills
 * the page's imageable width. The graphics are then shifted and clipped so that each page index
 * shows the next slice, one page-height tall.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import com.dorratra.ui.ExtendedPrintable;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints the dashboard of a drawing view: scaled to the page's width, split into pages top to bottom.
 */
public class ThornhillDrawingViewPrintable implements ExtendedPrintable
{
	private final AThornhillDrawingView fDrawingView;

	private final IStringLocalizer fStringLocalizer;

	public ThornhillDrawingViewPrintable(AThornhillDrawingView drawingView, IStringLocalizer stringLocalizer)
	{
		fDrawingView = drawingView;
		fStringLocalizer = stringLocalizer;
	}

	public String getPrintableName()
	{
		return fStringLocalizer.IStringLocalizer_getLocalizedString("Dashboard_Noun");
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
	{
		Dimension size = fDrawingView.getSize();
		// An empty view has no pages, and this check also keeps the divisions below from dividing
		// by zero.
		if (size.width <= 0 || size.height <= 0)
		{
			return Printable.NO_SUCH_PAGE;
		}
		double pageHeight = pf.getImageableHeight();
		double pageWidth = pf.getImageableWidth();
		// view height once scaled to the page's width, as painted below
		double heightInPoints = size.getHeight() * pageWidth / size.width;
		// Example: a view of 800 by 2000 on a page 400 wide and 600 high scales to a height of
		// 1000, and ceil(1000 / 600) gives 2 pages.
		int pages = (int) Math.ceil(heightInPoints / pageHeight);
		if (pageIndex >= pages)
		{
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		// Shifting up by pageIndex times the page height moves this page's slice to the imageable
		// origin. The clip that follows uses the shifted, still unscaled coordinates.
		g2.translate(pf.getImageableX(), pf.getImageableY() - pageIndex * pageHeight);
		g2.setClip(0, (int) (pageIndex * pageHeight), (int) pageWidth, (int) pageHeight);
		double scale = pageWidth / size.width;
		g2.scale(scale, scale);
		boolean wasDoubleBuffered = fDrawingView.isDoubleBuffered();
		// Double buffering is turned off so the view paints straight into the printer's graphics.
		// The finally block restores the old setting even if paint throws.
		fDrawingView.setDoubleBuffered(false);
		try
		{
			fDrawingView.paint(g2);
		}
		finally
		{
			fDrawingView.setDoubleBuffered(wasDoubleBuffered);
		}
		return Printable.PAGE_EXISTS;
	}
}
