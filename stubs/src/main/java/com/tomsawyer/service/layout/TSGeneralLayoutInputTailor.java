/*
 * Stand-in for Tom Sawyer Visualization's TSGeneralLayoutInputTailor (com.tomsawyer, not served by any registry): the options of laying out a graph's disconnected components.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceInputData;

public class TSGeneralLayoutInputTailor extends TSLayoutInputTailor
{
	public TSGeneralLayoutInputTailor(TSServiceInputData inputData)
	{
		super(inputData);
	}

	public TSGeneralLayoutInputTailor(TSServiceInputData inputData, Object graph)
	{
		super(inputData);
		setGraph(graph);
	}

	protected String getStyle()
	{
		return "general";
	}

	public void setComponentAspectRatio(double value)
	{
		put("componentAspectRatio", value);
	}

	public void setComponentConstantSpacing(double value)
	{
		put("componentConstantSpacing", value);
	}

	public void setComponentProportionalSpacing(double value)
	{
		put("componentProportionalSpacing", value);
	}

	public void setDisconnectedNodeConstantSpacing(double value)
	{
		put("disconnectedNodeConstantSpacing", value);
	}

	public void setDisconnectedNodeProportionalSpacing(double value)
	{
		put("disconnectedNodeProportionalSpacing", value);
	}

	/** Whether the layout may move the connector (a fixed one keeps its place on the node). */
	public void setMovable(Object connector, boolean movable)
	{
		inputData.setOption(connector, "layout:movable", movable);
	}
}
