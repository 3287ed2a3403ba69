/*
 * Extends the pane contract with Tom Sawyer canvas access, adding and removing map components, and
 * a displayItem variant that also takes a historical query range.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.util.HistoricalQueryRange;

/**
 * Interface implemented by the Location Map Pane
 */
public interface ILocMapMapPane extends ILocMapPane {

	public void addComponent(IThornhillItem thornhillItem);
	
	public void removeComponent(IThornhillItem thornhillItem);
	
	public TSSwingCanvas getCanvas();
	
	public void displayItem(LocMapContext context, IThornhillItem item, HistoricalQueryRange range);	
}
