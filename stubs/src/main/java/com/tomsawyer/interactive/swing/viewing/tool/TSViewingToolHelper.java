/*
 * Stand-in for Tom Sawyer Visualization's TSViewingToolHelper (com.tomsawyer, not served by any registry): the registration of the viewing tools in a tool manager under their names.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import com.tomsawyer.interactive.tool.TSTool;
import com.tomsawyer.interactive.tool.TSToolManager;

public final class TSViewingToolHelper
{
	public static final String SELECT = "select";
	public static final String SELECT_REGION = "selectRegion";
	public static final String ZOOM = "zoom";
	public static final String INTERACTIVE_ZOOM = "interactiveZoom";
	public static final String PAN = "pan";

	private TSViewingToolHelper()
	{
	}

	public static void registerSelectTool(TSToolManager manager, TSTool tool)
	{
		manager.registerTool(SELECT, tool);
	}

	public static void registerSelectRegionTool(TSToolManager manager, TSTool tool)
	{
		manager.registerTool(SELECT_REGION, tool);
	}

	public static void registerZoomTool(TSToolManager manager, TSTool tool)
	{
		manager.registerTool(ZOOM, tool);
	}

	public static void registerInteractiveZoomTool(TSToolManager manager, TSTool tool)
	{
		manager.registerTool(INTERACTIVE_ZOOM, tool);
	}

	public static void registerPanTool(TSToolManager manager, TSTool tool)
	{
		manager.registerTool(PAN, tool);
	}

	public static TSESelectTool getSelectTool(TSToolManager manager)
	{
		return (TSESelectTool) manager.getTool(SELECT);
	}

	public static TSESelectRegionTool getSelectRegionTool(TSToolManager manager)
	{
		return (TSESelectRegionTool) manager.getTool(SELECT_REGION);
	}

	public static TSEZoomTool getZoomTool(TSToolManager manager)
	{
		return (TSEZoomTool) manager.getTool(ZOOM);
	}

	public static TSEInteractiveZoomTool getInteractiveZoomTool(TSToolManager manager)
	{
		return (TSEInteractiveZoomTool) manager.getTool(INTERACTIVE_ZOOM);
	}

	public static TSEPanTool getPanTool(TSToolManager manager)
	{
		return (TSEPanTool) manager.getTool(PAN);
	}
}
