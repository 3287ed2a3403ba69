/*
 * Stand-in for Tom Sawyer Visualization's TSCanvas (com.tomsawyer, not served by any registry): a surface a graph is drawn on.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas;

import java.util.Map;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;

public interface TSCanvas
{
	TSEGraphManager getGraphManager();

	void setGraphManager(TSEGraphManager graphManager);

	TSEGraph getGraph();

	Map<String, Object> getPreferenceData();

	void setPreferenceData(Map<String, Object> data);
}
