package com.dorratra.ui.selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a selection: add the top-level selectables and the children of each, then create it.
 */
public class SelectionFactory
{
	private static final Selection kEmptySelection = new Selection(new ArrayList<ASelectable>());

	private final List<ASelectable> fTopLevelSelectables = new ArrayList<ASelectable>();

	public SelectionFactory()
	{
	}

	public static Selection getEmptySelection()
	{
		return kEmptySelection;
	}

	public void addTopLevelSelectable(ASelectable selectable)
	{
		fTopLevelSelectables.add(selectable);
	}

	/**
	 * Adds the child under the parent (the caller names the child first).
	 */
	public void addChildSelectable(ASelectable child, ASelectable parent)
	{
		parent.addChildSelectable(child);
	}

	public Selection createSelection()
	{
		return new Selection(fTopLevelSelectables);
	}
}
