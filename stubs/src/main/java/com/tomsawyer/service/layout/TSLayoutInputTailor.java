/*
 * Stand-in for Tom Sawyer Visualization's TSLayoutInputTailor (com.tomsawyer, not served by any registry): the general layout options of an input data: the graph manager, the current operation, per graph the layout style.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout;

import com.tomsawyer.service.TSServiceInputData;

public class TSLayoutInputTailor
{
	public static final String LAYOUT_STYLE = "layout:style";
	public static final String OPERATION = "layout:operation";
	public static final String GRAPH_MANAGER = "layout:graphManager";
	public static final String HIERARCHICAL = "hierarchical";
	public static final String CIRCULAR = "circular";
	public static final String ORTHOGONAL = "orthogonal";
	public static final String SYMMETRIC = "symmetric";

	protected final TSServiceInputData inputData;
	private Object graph;

	public TSLayoutInputTailor(TSServiceInputData inputData)
	{
		this.inputData = inputData;
	}

	public TSServiceInputData getInputData()
	{
		return inputData;
	}

	public Object getGraph()
	{
		return graph;
	}

	public void setGraph(Object graph)
	{
		this.graph = graph;
	}

	public void setGraphManager(Object graphManager)
	{
		inputData.setOption(null, GRAPH_MANAGER, graphManager);
	}

	/** Asks the next run to lay out (rather than only route or label). */
	public void setAsCurrentOperation()
	{
		inputData.setOption(null, OPERATION, "layout");
	}

	/** The style of this tailor becomes the one the tailor's graph is laid out in. */
	public void setAsCurrentLayoutStyle()
	{
		inputData.setOption(graph, LAYOUT_STYLE, getStyle());
	}

	/** The layout style this tailor sets the options of. */
	protected String getStyle()
	{
		return HIERARCHICAL;
	}

	protected void put(String name, Object value)
	{
		inputData.setOption(graph, getStyle() + ":" + name, value);
	}

	protected void putGlobal(String name, Object value)
	{
		inputData.setOption(null, name, value);
	}

	public void setIncrementalLayout(boolean incremental)
	{
		putGlobal("layout:incremental", incremental);
	}

	public void setPerformLabeling(boolean labeling)
	{
		putGlobal("layout:labeling", labeling);
	}

	public void setMargin(double margin)
	{
		putGlobal("layout:margin", margin);
	}

	/** Asks that the nodes be placed in line (orientation: 0 horizontal, 1 vertical). */
	public void addAlignmentConstraint(java.util.List<?> nodes, int orientation, int alignment, int priority)
	{
		constraints().add(new Object[] { "alignment", nodes, orientation, alignment, priority });
	}

	/** Asks that the first nodes be kept the gap away from the second ones, in the orientation. */
	public void addSeparationConstraint(java.util.List<?> first, java.util.List<?> second, int orientation, double gap, int priority)
	{
		constraints().add(new Object[] { "separation", first, second, orientation, gap, priority });
	}

	public void removeAllConstraints()
	{
		constraints().clear();
	}

	@SuppressWarnings("unchecked")
	protected java.util.List<Object[]> constraints()
	{
		Object list = inputData.getOption(graph, "layout:constraints");
		if (list == null)
		{
			list = new java.util.ArrayList<Object[]>();
			inputData.setOption(graph, "layout:constraints", list);
		}
		return (java.util.List<Object[]>) list;
	}
}
