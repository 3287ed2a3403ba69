package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.util.TreeDataModel;

// takes a criteria-less node network model and sorts them into some kind of useful structure
// the Generic <T> can be any type of object that the sorter needs to know about
public abstract interface ISorter<T> 
{
	/**
	 * Returns false when no usable structure was found; the model's root is then not set.
	 */
	public abstract boolean sort(TreeDataModel<T> model);
}
