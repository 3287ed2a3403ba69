/*
 * Stand-in for Tom Sawyer Visualization's TSCircularLayoutInputTailor (com.tomsawyer, not served by any registry): the options of the circular layout of a graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceInputData;

public class TSCircularLayoutInputTailor extends TSGeneralLayoutInputTailor
{
	public TSCircularLayoutInputTailor(TSServiceInputData inputData)
	{
		super(inputData);
	}

	protected String getStyle()
	{
		return CIRCULAR;
	}

	public void setBalance(double value)
	{
		put("balance", value);
	}

	public void setClusterLayoutStyle(int value)
	{
		put("clusterLayoutStyle", value);
	}

	public void setClusterSizeFactor(double value)
	{
		put("clusterSizeFactor", value);
	}

	public void setClusterSpacing(double value)
	{
		put("clusterSpacing", value);
	}

	public void setMaxNumberOfClusters(int value)
	{
		put("maxNumberOfClusters", value);
	}

	public void setMinNumberOfClusters(int value)
	{
		put("minNumberOfClusters", value);
	}

	public void setNodeSpacing(double value)
	{
		put("nodeSpacing", value);
	}

	public void setQuality(int value)
	{
		put("quality", value);
	}
}
