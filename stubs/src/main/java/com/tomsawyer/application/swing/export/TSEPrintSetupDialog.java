/*
 * Stand-in for Tom Sawyer Visualization's TSEPrintSetupDialog (com.tomsawyer, not served by any registry): the print setup: the page dialog of the Java print service.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.application.swing.export;

import java.awt.Frame;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.JDialog;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;

public class TSEPrintSetupDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static PageFormat pageFormat;

	public TSEPrintSetupDialog(Frame owner, String title, TSBaseSwingCanvas canvas)
	{
		super(owner, title, true);
	}

	public static PageFormat getPageFormat()
	{
		return pageFormat != null ? pageFormat : PrinterJob.getPrinterJob().defaultPage();
	}

	/** Shows the page setup of the Java print service instead of a window of its own. */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			pageFormat = PrinterJob.getPrinterJob().pageDialog(getPageFormat());
		}
		else
		{
			super.setVisible(false);
		}
	}
}
