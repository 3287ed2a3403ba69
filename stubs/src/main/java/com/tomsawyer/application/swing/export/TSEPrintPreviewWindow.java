/*
 * Stand-in for Tom Sawyer Visualization's TSEPrintPreviewWindow (com.tomsawyer, not served by any registry): the print preview: the whole graph scaled into a page-shaped panel.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.application.swing.export;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.JDialog;
import javax.swing.JPanel;

import com.tomsawyer.canvas.printer.TSPrinterCanvas;
import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;

public class TSEPrintPreviewWindow extends JDialog
{
	private static final long serialVersionUID = 1L;

	public TSEPrintPreviewWindow(Frame owner, String title, final TSBaseSwingCanvas canvas)
	{
		super(owner, title, false);
		final PageFormat format = PrinterJob.getPrinterJob().defaultPage();
		final TSPrinterCanvas printer = new TSPrinterCanvas(canvas.getGraphManager());
		JPanel page = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				double scale = Math.min(getWidth() / format.getWidth(), getHeight() / format.getHeight());
				g2.scale(scale, scale);
				g2.setColor(java.awt.Color.white);
				g2.fillRect(0, 0, (int) format.getWidth(), (int) format.getHeight());
				printer.print(g2, format, 0);
				g2.dispose();
			}
		};
		page.setPreferredSize(new java.awt.Dimension((int) format.getWidth(), (int) format.getHeight()));
		getContentPane().add(page);
		pack();
		setLocationRelativeTo(owner);
	}
}
