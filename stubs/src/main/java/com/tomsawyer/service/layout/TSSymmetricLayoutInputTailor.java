/*
 * Stand-in for Tom Sawyer Visualization's TSSymmetricLayoutInputTailor (com.tomsawyer, not served by any registry): the options of the symmetric layout of a graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceInputData;

public class TSSymmetricLayoutInputTailor extends TSGeneralLayoutInputTailor
{
	public TSSymmetricLayoutInputTailor(TSServiceInputData inputData)
	{
		super(inputData);
	}

	protected String getStyle()
	{
		return SYMMETRIC;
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
