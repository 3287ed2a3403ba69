/*
 * Stand-in for Tom Sawyer Visualization's TSGroupEventData (com.tomsawyer, not served by any registry): the data of several events fired together.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util.event;

import java.util.ArrayList;
import java.util.List;

public class TSGroupEventData extends TSSingleEventData
{
	private final List<TSSingleEventData> dataList = new ArrayList<TSSingleEventData>();

	public TSGroupEventData(Object source)
	{
		super(source);
	}

	public void add(TSSingleEventData data)
	{
		dataList.add(data);
	}

	public List getDataList()
	{
		return dataList;
	}
}
