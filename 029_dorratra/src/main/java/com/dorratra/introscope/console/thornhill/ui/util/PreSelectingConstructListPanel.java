/*
 * Provides a construct list panel that can reapply a chosen construct as its selection. The list
 * model is built with two things: the managing console manager for the panel's item type, and a
 * SelectingRunnable that the model decides when to run. setPreSelection stores the construct on
 * the Swing thread. Because the stored construct is never cleared, each run of the runnable
 * selects it again.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.ui.PostRewindTaskableListeningConstructListModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.wilyassert.SwingAssertion;

public class PreSelectingConstructListPanel extends ConstructListPanel {
	
	private static final long serialVersionUID = 2213292945464727278L;
	
	private AThornhillConstruct fPreSelection;
	
	public PreSelectingConstructListPanel(IGenericServices ui, ThornhillUserInterface thornhillUI, ItemType constructType, boolean allowMultipleSelections) {

		super(ui, thornhillUI, constructType, allowMultipleSelections);
	}

	protected IListeningListModel makeListModel() {

		PostRewindTaskableListeningConstructListModel lm = 
				new PostRewindTaskableListeningConstructListModel(
						(AConstructTrackingConsoleManager)getThornhillUI().lookupManagingUserInterface(getItemType()).getThornhillConsoleManager(), new SelectingRunnable());
		
		return lm;
	}
	
	public void setPreSelection(AThornhillConstruct preSelection) {
		SwingAssertion.assertSwingSafe();
		fPreSelection = preSelection;
	}

	private class SelectingRunnable implements Runnable {
		public void run() {
			SwingAssertion.assertSwingSafe();
			// A null pre-selection leaves the current selection as it is.
			if (fPreSelection != null) {
				setSelectedConstruct(fPreSelection);
			}
		}
	}
}
