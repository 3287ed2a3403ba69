package com.dorratra.util.adt;

/**
 * Something done to each object of a collection.
 */
public interface IObjectAction
{
	public void execute(Object object);
}
