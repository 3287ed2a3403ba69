/*
 * Stand-in for Tom Sawyer Visualization's TSSwingCanvas (com.tomsawyer, not served by any registry): an interactive Swing canvas: its tool manager hands the inner canvas' mouse and key input to the active tool.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing;

import java.awt.event.MouseEvent;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.interactive.tool.TSTool;
import com.tomsawyer.interactive.tool.TSToolManager;

public class TSSwingCanvas extends TSBaseSwingCanvas
{
	/** Where the tooltip text goes in the tooltip format. */
	public static final String TOOLTIP_PLACEHOLDER = "${tooltip}";

	private static String tooltipFormat = TOOLTIP_PLACEHOLDER;

	private final TSToolManager toolManager;

	public static void setTooltipFormat(String format)
	{
		tooltipFormat = format;
	}

	public static String getTooltipFormat()
	{
		return tooltipFormat;
	}

	public TSSwingCanvas()
	{
		this(null);
	}

	public TSSwingCanvas(TSEGraphManager graphManager)
	{
		super(graphManager);
		toolManager = new TSToolManager(this);
	}

	public TSToolManager getToolManager()
	{
		return toolManager;
	}

	public String getToolTipText(MouseEvent event)
	{
		TSTool tool = toolManager.getActiveTool();
		String text = tool != null ? tool.getTooltipText(event) : null;
		return text != null ? tooltipFormat.replace(TOOLTIP_PLACEHOLDER, text) : null;
	}
}
