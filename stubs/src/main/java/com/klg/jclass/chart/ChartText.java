/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import javax.swing.JLabel;

/**
 * A text of a chart (header, footer, an axis's label).
 */
public class ChartText extends JLabel
{
	private static final long serialVersionUID = 1L;

	public ChartText()
	{
		super("", CENTER);
	}

	public ChartText(String text)
	{
		super(text, CENTER);
	}
}
