/*
 * Stand-in for Tom Sawyer Visualization's canvases (base of the image and printer canvases) (com.tomsawyer, not served by any registry): a canvas drawn off screen: its graph manager and preference data.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas;

import java.util.HashMap;
import java.util.Map;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;

public abstract class TSBaseCanvas implements TSCanvas
{
	private TSEGraphManager graphManager;
	private Map<String, Object> preferenceData = new HashMap<String, Object>();

	protected TSBaseCanvas(TSEGraphManager graphManager)
	{
		this.graphManager = graphManager;
	}

	public TSEGraphManager getGraphManager()
	{
		return graphManager;
	}

	public void setGraphManager(TSEGraphManager graphManager)
	{
		this.graphManager = graphManager;
	}

	public TSEGraph getGraph()
	{
		return graphManager != null ? graphManager.getMainDisplayGraph() : null;
	}

	public Map<String, Object> getPreferenceData()
	{
		return preferenceData;
	}

	public void setPreferenceData(Map<String, Object> data)
	{
		this.preferenceData = data;
	}
}
