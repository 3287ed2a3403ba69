/*
 * Provides a construct table panel that can reapply a chosen construct as its selection, in the
 * same way as the list variant. getNewTableModel builds the table model from three things: the
 * managing console manager for the panel's item type, the panel's construct filter, and a
 * SelectingRunnable that the model runs. The stored pre-selection is never cleared, so each run
 * selects it again.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.ui.DataSourceTableModel;
import com.dorratra.introscope.console.thornhill.ui.PostRewindTaskableListeningConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.wilyassert.SwingAssertion;

public class PreSelectingConstructTablePanel extends ConstructTablePanel {
	private static final long serialVersionUID = -4625957883212553623L;
	
	private AThornhillConstruct fPreSelection;
	
	public PreSelectingConstructTablePanel(IGenericServices ui, 
 			 ThornhillUserInterface thornhillUI, 
			 IConstructFilter filter,
			 ItemType descendantType,
			 boolean allowMultipleSelection,
			 boolean showDomain,
			 boolean allowSearch) {

		super(ui, thornhillUI, filter, descendantType, allowMultipleSelection, showDomain, allowSearch);
	}
	
	protected DataSourceTableModel getNewTableModel( boolean showDomain, boolean showBundle ) {
		// The model takes showBundle before showDomain. The cast requires the manager found for
		// getItemType() to be an AConstructTrackingConsoleManager.
		return new PostRewindTaskableListeningConstructTableModel(getGenericServices(),							 								
				(AConstructTrackingConsoleManager)getThornhillUI().lookupManagingUserInterface(getItemType()).getThornhillConsoleManager(), getConstructFilter(), showBundle, showDomain, new SelectingRunnable());
	}
	
	public void setPreSelection(AThornhillConstruct preSelection) {
	    // Must be called on the Swing thread, the same thread the runnable asserts, so the field
	    // is only touched from one thread.
	    SwingAssertion.assertSwingSafe();
		fPreSelection = preSelection;
	}
	
	private class SelectingRunnable implements Runnable {
		public void run() {
			SwingAssertion.assertSwingSafe();
			// A null pre-selection leaves the current selection unchanged.
			if (fPreSelection != null) {
				setSelectedConstruct(fPreSelection);
			}
		}
	}		
}
