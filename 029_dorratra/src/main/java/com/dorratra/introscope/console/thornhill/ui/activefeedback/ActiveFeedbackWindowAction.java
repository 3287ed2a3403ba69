/*
 * An action that, on each trigger, creates a new ActiveFeedbackWindowUtil, stores it in a static
 * field readable through getActiveFeedbackUtil, and asks it to show a new feedback window. When
 * showNewFeedbackWindow returns false and the util has a feedback UI, a window adapter is attached
 * to that UI.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ActiveFeedbackWindowAction extends AOneWayExtendedAction
{
	
	private IGenericServices fServices;
	private ThornhillUserInterface fThornhillUserInterface;
	/**
	 * This field is static, so it is shared by every instance and holds the util created by the
	 * most recent trigger; it is null before the first trigger.
	 */
	private static ActiveFeedbackWindowUtil util = null; 
	public ActiveFeedbackWindowAction(IGenericServices genericServices, ThornhillUserInterface thornhillUserInterface){
		fServices = genericServices;
		fThornhillUserInterface = thornhillUserInterface;
	}
	/**
	 * Open the Feedback window for that console 
	 */
	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
		util = new ActiveFeedbackWindowUtil(fServices, fThornhillUserInterface);
		boolean windowLaunched = util.showNewFeedbackWindow();
		if(!windowLaunched){
			FeedbackWindowAdapter windowAdapter = new FeedbackWindowAdapter(util);
			if (util.getFeedbackUI() != null) {
				util.getFeedbackUI().addWindowListener(windowAdapter);
			}
		}
	}
	
	public static ActiveFeedbackWindowUtil getActiveFeedbackUtil() {
		return util;
	}
	
	private class FeedbackWindowAdapter extends WindowAdapter {
		private ActiveFeedbackWindowUtil fActiveFeedbackWindowUtil;
		
		/**
		 * @param util
		 */
		public FeedbackWindowAdapter(ActiveFeedbackWindowUtil  util) {
			fActiveFeedbackWindowUtil = util;
		}
		/*
		 * @see WindowListener#windowClosed(WindowEvent)
		 */
		public void windowClosed(WindowEvent e) {
			// This clears only the adapter's own reference; the static util field keeps its value.
			fActiveFeedbackWindowUtil = null;
		}
	}
}
