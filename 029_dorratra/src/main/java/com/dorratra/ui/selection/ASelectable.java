package com.dorratra.ui.selection;

import com.dorratra.ui.action.IExtendedAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Something the user selected, as the menus see it: a type name, the selected object, the
 * properties it offers and the commands it supports under action keys. A selectable may hold
 * child selectables (e.g. the items a selected figure shows).
 */
public abstract class ASelectable
{
	private final String fType;

	private final Object fUserObject;

	private final List<ASelectable> fChildSelectables = new ArrayList<ASelectable>();

	protected ASelectable(String type, Object userObject)
	{
		fType = type;
		fUserObject = userObject;
	}

	public String getType()
	{
		return fType;
	}

	public Object getUserObject()
	{
		return fUserObject;
	}

	/**
	 * @return the value of the property, null when the selectable does not offer it
	 */
	public Object getProperty(String propertyName)
	{
		return null;
	}

	public boolean hasProperty(String propertyName)
	{
		return getProperty(propertyName) != null;
	}

	/**
	 * @return whether the selectable supports the command under the key
	 */
	public boolean hasAction(String actionKey)
	{
		return false;
	}

	/**
	 * @return a new action for the command under the key, null when not supported
	 */
	public IExtendedAction getAction(String actionKey)
	{
		return null;
	}

	/**
	 * @return the child selectables, as a selection of their own
	 */
	public Selection getChildSelectables()
	{
		return new Selection(fChildSelectables);
	}

	void addChildSelectable(ASelectable child)
	{
		fChildSelectables.add(child);
	}

	List<ASelectable> getChildSelectableList()
	{
		return fChildSelectables;
	}

	public String toString()
	{
		return fType + "[" + fUserObject + "]";
	}
}
