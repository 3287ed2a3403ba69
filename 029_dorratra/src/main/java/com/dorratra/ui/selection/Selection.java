/*
 * Holds an immutable snapshot of the selected top-level selectables and answers queries over it.
 * Each query asks getSelectables for either the top-level list alone or a breadth-first walk that
 * adds every descendant, then filters that list by type, property or action key. Two selections
 * are equal when their top-level lists are equal, in the same order.
 */
package com.dorratra.ui.selection;

import com.dorratra.ui.action.IExtendedAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What is selected: a list of top-level selectables, each with its children. Selections are built
 * with a {@link SelectionFactory} and do not change afterwards.
 */
public class Selection
{
	private final List<ASelectable> fTopLevelSelectables;

	Selection(List<ASelectable> topLevelSelectables)
	{
		// The list is copied, so later additions to the caller's list (such as a factory's) do not
		// reach this selection, and it is wrapped so callers of getTopLevelSelectables cannot
		// change it.
		fTopLevelSelectables = Collections.unmodifiableList(new ArrayList<ASelectable>(topLevelSelectables));
	}

	public List<ASelectable> getTopLevelSelectables()
	{
		return fTopLevelSelectables;
	}

	public boolean isEmpty()
	{
		return fTopLevelSelectables.isEmpty();
	}

	public SelectionEnumeration selectionEnumeration()
	{
		return new SelectionEnumeration(fTopLevelSelectables);
	}

	/**
	 * The top-level selectables, followed (when deep) by all their descendants.
	 */
	private List<ASelectable> getSelectables(boolean deep)
	{
		if (!deep)
		{
			return fTopLevelSelectables;
		}
		// Level by level, breadth first: for A with children B and C, where B has child D, the
		// result is A, B, C, D. The loop ends at the first level whose members have no children.
		List<ASelectable> all = new ArrayList<ASelectable>();
		List<ASelectable> level = fTopLevelSelectables;
		while (!level.isEmpty())
		{
			all.addAll(level);
			List<ASelectable> next = new ArrayList<ASelectable>();
			for (ASelectable selectable : level)
			{
				next.addAll(selectable.getChildSelectableList());
			}
			level = next;
		}
		return all;
	}

	public ASelectable getFirstSelectableByType(String type)
	{
		return getFirstSelectableByType(type, false);
	}

	/**
	 * @param deep whether child selectables are looked at too
	 */
	public ASelectable getFirstSelectableByType(String type, boolean deep)
	{
		for (ASelectable selectable : getSelectables(deep))
		{
			// Calling equals on the type, not on the selectable's type, means a selectable with a
			// null type never matches, while a null type argument throws NullPointerException.
			if (type.equals(selectable.getType()))
			{
				return selectable;
			}
		}
		// Null means no match; hasSelectableOfType depends on this.
		return null;
	}

	public boolean hasSelectableOfType(String type, boolean deep)
	{
		return getFirstSelectableByType(type, deep) != null;
	}

	public int selectableTypeCount(String type, boolean deep)
	{
		int count = 0;
		for (ASelectable selectable : getSelectables(deep))
		{
			if (type.equals(selectable.getType()))
			{
				// A selectable reached more than once by the walk is counted once per occurrence.
				count++;
			}
		}
		return count;
	}

	/**
	 * @return the selectables of the type, children included
	 */
	public List<ASelectable> getAllSelectablesOfType(String type)
	{
		List<ASelectable> result = new ArrayList<ASelectable>();
		for (ASelectable selectable : getSelectables(true))
		{
			if (type.equals(selectable.getType()))
			{
				result.add(selectable);
			}
		}
		return result;
	}

	/**
	 * @return the selectables that offer the property, children included
	 */
	public List<ASelectable> getAllSelectablesWithProperty(String propertyName)
	{
		List<ASelectable> result = new ArrayList<ASelectable>();
		for (ASelectable selectable : getSelectables(true))
		{
			if (selectable.hasProperty(propertyName))
			{
				result.add(selectable);
			}
		}
		return result;
	}

	public boolean atLeastOneSelectableHasProperty(String propertyName)
	{
		for (ASelectable selectable : getSelectables(true))
		{
			if (selectable.hasProperty(propertyName))
			{
				return true;
			}
		}
		return false;
	}

	public boolean atLeastOneSelectableSupportsAction(String actionKey)
	{
		for (ASelectable selectable : getSelectables(true))
		{
			if (selectable.hasAction(actionKey))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return a new action under the key from each selectable that supports it, children included
	 */
	public List<IExtendedAction> getAllExtendedActionsOfKey(String actionKey)
	{
		List<IExtendedAction> result = new ArrayList<IExtendedAction>();
		for (ASelectable selectable : getSelectables(true))
		{
			if (selectable.hasAction(actionKey))
			{
				IExtendedAction action = selectable.getAction(actionKey);
				// A selectable may report the key yet return no action; such selectables add
				// nothing to the result.
				if (action != null)
				{
					result.add(action);
				}
			}
		}
		return result;
	}

	public boolean equals(Object other)
	{
		// Compares the top-level lists element by element in order, so the same selectables in
		// another order make an unequal selection.
		return other instanceof Selection && ((Selection) other).fTopLevelSelectables.equals(fTopLevelSelectables);
	}

	public int hashCode()
	{
		return fTopLevelSelectables.hashCode();
	}

	public String toString()
	{
		return "Selection" + fTopLevelSelectables;
	}
}
