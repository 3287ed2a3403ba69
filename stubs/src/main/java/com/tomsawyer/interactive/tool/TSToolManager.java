/*
 * Stand-in for Tom Sawyer Visualization's TSToolManager (com.tomsawyer, not served by any registry): the tools of a canvas, by name, and the active one that gets the input.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.tool;

import java.util.HashMap;
import java.util.Map;

import com.tomsawyer.interactive.swing.TSSwingCanvas;

public class TSToolManager
{
	private final TSSwingCanvas canvas;
	private final Map<String, TSTool> tools = new HashMap<String, TSTool>();
	private TSTool activeTool;

	public TSToolManager(TSSwingCanvas canvas)
	{
		this.canvas = canvas;
	}

	public TSSwingCanvas getCanvas()
	{
		return canvas;
	}

	public void registerTool(String name, TSTool tool)
	{
		tool.setToolManager(this);
		tools.put(name, tool);
	}

	public TSTool getTool(String name)
	{
		return tools.get(name);
	}

	private TSTool defaultTool;

	public TSTool getDefaultTool()
	{
		return defaultTool;
	}

	/** The tool that is active when no other is; it becomes active now if none is. */
	public void setDefaultTool(TSTool tool)
	{
		tool.setToolManager(this);
		this.defaultTool = tool;
		if (activeTool == null)
		{
			setActiveTool(tool);
		}
	}

	public TSTool getActiveTool()
	{
		return activeTool;
	}

	/** Makes the tool the one the inner canvas hands its input to. */
	public void setActiveTool(TSTool tool)
	{
		javax.swing.JComponent inner = canvas.getInnerCanvas();
		if (activeTool != null)
		{
			activeTool.finalizeTool();
			inner.removeMouseListener(activeTool);
			inner.removeMouseMotionListener(activeTool);
			inner.removeMouseWheelListener(activeTool);
			inner.removeKeyListener(activeTool);
		}
		activeTool = tool;
		if (tool != null)
		{
			tool.setToolManager(this);
			inner.addMouseListener(tool);
			inner.addMouseMotionListener(tool);
			inner.addMouseWheelListener(tool);
			inner.addKeyListener(tool);
			tool.resetTool();
		}
	}
}
