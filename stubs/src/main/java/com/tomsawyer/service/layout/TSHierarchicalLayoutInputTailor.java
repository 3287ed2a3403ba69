/*
 * Stand-in for Tom Sawyer Visualization's TSHierarchicalLayoutInputTailor (com.tomsawyer, not served by any registry): the options of the hierarchical layout of a graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceInputData;

public class TSHierarchicalLayoutInputTailor extends TSGeneralLayoutInputTailor
{
	public TSHierarchicalLayoutInputTailor(TSServiceInputData inputData)
	{
		super(inputData);
	}

	protected String getStyle()
	{
		return HIERARCHICAL;
	}

	public void setBackwardEdgeMode(int value)
	{
		put("backwardEdgeMode", value);
	}

	public void setComponentAspectRatio(double value)
	{
		put("componentAspectRatio", value);
	}

	public void setConstantHorizontalSpacingBetweenNodes(double value)
	{
		put("constantHorizontalSpacingBetweenNodes", value);
	}

	public void setConstantVerticalSpacingBetweenNodes(double value)
	{
		put("constantVerticalSpacingBetweenNodes", value);
	}

	public void setEdgeSpacing(double value)
	{
		put("edgeSpacing", value);
	}

	public void setHorizontalSpacingBetweenEdges(double value)
	{
		put("horizontalSpacingBetweenEdges", value);
	}

	public void setKeepNodeSizes(boolean value)
	{
		put("keepNodeSizes", value);
	}

	public void setLevelAlignment(int value)
	{
		put("levelAlignment", value);
	}

	public void setLevelDirection(int value)
	{
		put("levelDirection", value);
	}

	public void setOrthogonalRouting(boolean value)
	{
		put("orthogonalRouting", value);
	}

	public void setProportionalHorizontalSpacingBetweenNodes(double value)
	{
		put("proportionalHorizontalSpacingBetweenNodes", value);
	}

	public void setProportionalVerticalSpacingBetweenNodes(double value)
	{
		put("proportionalVerticalSpacingBetweenNodes", value);
	}

	public void setQuality(int value)
	{
		put("quality", value);
	}

	public void setVariableLevelSpacing(boolean value)
	{
		put("variableLevelSpacing", value);
	}

	public void setVerticalSpacingBetweenEdges(double value)
	{
		put("verticalSpacingBetweenEdges", value);
	}
}
