/*
 * Stand-in for Tom Sawyer Visualization's TSApplyLayoutResults (com.tomsawyer, not served by any registry): the applying of layout results: nodes are moved and sized, edges straightened.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout.client;

import java.util.List;
import java.util.Map;

import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;

public class TSApplyLayoutResults
{
	@SuppressWarnings("unchecked")
	public void apply(TSServiceInputData input, TSServiceOutputData output)
	{
		for (Map.Entry<Object, Object> e : output.getResults().entrySet())
		{
			if (e.getKey() instanceof TSDNode && e.getValue() instanceof double[])
			{
				double[] p = (double[]) e.getValue();
				TSDNode node = (TSDNode) e.getKey();
				node.setCenter(p[0], p[1]);
				node.setSize(p[2], p[3]);
			}
			else if (e.getKey() instanceof TSDEdge && e.getValue() instanceof List)
			{
				((TSDEdge) e.getKey()).setBendPoints((List<TSConstPoint>) e.getValue());
			}
		}
	}
}
