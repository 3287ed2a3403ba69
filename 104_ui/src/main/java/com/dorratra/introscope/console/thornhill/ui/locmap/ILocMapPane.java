package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

/**
 * Every pane also receives data model change events through dataModelChanged.
 */
public interface ILocMapPane extends ILocMapDataModelListener {
	
	public void displayItem(LocMapContext context, IThornhillItem item);
	
	/**
	 * Associates a Tom Sawyer map with this instance of the workspace pane.
	 */
	public void setMapContext(TSEObject mapContext);
	
	public void tearDown();
}
