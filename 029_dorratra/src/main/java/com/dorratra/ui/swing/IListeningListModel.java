package com.dorratra.ui.swing;

import javax.swing.ListModel;

/**
 * A list model that keeps itself up to date by listening to something; it must be torn down so
 * that it stops listening.
 */
public interface IListeningListModel
	extends ListModel
{
	public void teardown();
}
