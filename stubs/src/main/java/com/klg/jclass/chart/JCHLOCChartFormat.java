/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * How a hi-lo-open-close view is drawn: each group of four series (high, low, open, close) gives a
 * vertical bar per point, with ticks for the open and close values when shown.
 */
public class JCHLOCChartFormat
{
	private boolean fShowingOpen = true;

	private boolean fShowingClose = true;

	private boolean fOpenCloseFullWidth = true;

	public boolean isShowingOpen()
	{
		return fShowingOpen;
	}

	public void setShowingOpen(boolean showingOpen)
	{
		fShowingOpen = showingOpen;
	}

	public boolean isShowingClose()
	{
		return fShowingClose;
	}

	public void setShowingClose(boolean showingClose)
	{
		fShowingClose = showingClose;
	}

	public boolean isOpenCloseFullWidth()
	{
		return fOpenCloseFullWidth;
	}

	public void setOpenCloseFullWidth(boolean fullWidth)
	{
		fOpenCloseFullWidth = fullWidth;
	}
}
