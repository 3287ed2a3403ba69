/*
 * Supplies shared plumbing for dynamic instrumentation actions: a compound action whose first step
 * is a permission check, a progress monitor opened before work starts and closed by a status
 * listener callback, and a helper that turns plain error text into line-wrapped HTML. A caller
 * starts the monitor, hands the listener from creatNewListener to the work it launches, and the
 * listener's statusUpdate closes the monitor and shows an error dialog on failure.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.ui.util.EnforceAnyDomainPermissionsAction;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.swing.WilyJDialog;

import java.awt.Component;
import java.text.BreakIterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class provides:
 * - An action guarded by the dynamic instrumentation permission.
 * - static methods
 */
class ADynamicInstrumentationUtil 
{
	protected DynamicInstrumentationUserInterface fDynamicInstUI;
	
	protected Component fParentComponent;
	
	protected CompoundExtendedAction fAction;
	
	private ProgressMonitor fProgressMonitor;
	
	public ADynamicInstrumentationUtil(String actionName, DynamicInstrumentationUserInterface dynamicInstUI, 
			Component pComplonent)
	{
		fDynamicInstUI = dynamicInstUI;
		fParentComponent = pComplonent;
		
		// Dialogs are parented to the top-level window when the component is already in a
		// hierarchy; otherwise the given component is kept.
		Component root = SwingUtilities.getRoot(fParentComponent);
		if (root != null)
		{
			fParentComponent = root;
		}
		fAction = new CompoundExtendedAction(actionName);
		
		Activity activity = new Activity(Activity.kDynamicInstrumentation,	dynamicInstUI);		
		EnforceAnyDomainPermissionsAction epa = new EnforceAnyDomainPermissionsAction(activity,
				dynamicInstUI.getDynamicInstrumentationManager().getNexusManager());
		
		// The permission enforcement action is added first, so any actions later added to fAction
		// come after the dynamic instrumentation permission check in the compound action.
		fAction.addExtendedAction(epa);
	}

	public CompoundExtendedAction getAction() 
	{
		return fAction;
	}
	
	protected void startProgressMonitor(String pMessage)
	{
		// Each call replaces any monitor held from an earlier start.
		fProgressMonitor = new ProgressMonitor(fParentComponent, 100, true, 10);
		fProgressMonitor.start(pMessage);	
	}
	
	/**
	 * Requires startProgressMonitor to have been called first, since fProgressMonitor is used
	 * without a null check; the criteria list is not read here.
	 */
	protected void closeProgressMonitor(boolean success,String errorMessage, List<DynamicInstrumentationCriteria> criterias)
	{
		try
		{
			// Holds the monitor open for two seconds before done() is called, even when the update
			// arrives at once.
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		fProgressMonitor.done();
		
		if (!success)
		{
			WilyJDialog.showMessageDialog(fDynamicInstUI.getGenericServices(), 
					fParentComponent, 
					wrapMessage(errorMessage, 70),					   				
					Messages.getString("ADynamicInstrumentationUtil.ErrorDialogTitle"), 
					JOptionPane.ERROR_MESSAGE);
		}
		fProgressMonitor = null;
	}
	
	/**
	 * Each listener is an inner instance bound to this object, so its update closes this object's
	 * current progress monitor.
	 */
	protected IDynamicInstrumentationStatusListener creatNewListener()
	{
		return new StatusListener();
	}
	
	private class StatusListener implements IDynamicInstrumentationStatusListener
	{
		public void statusUpdate(boolean success, String errorMessage, List<DynamicInstrumentationCriteria> criterias)
		{
			closeProgressMonitor(success, errorMessage, criterias);
		}
	}
	
	/**
	 * returns an HTML message that wraps the given message input after each 
	 * "maxNumOfCharPerLine" characters (minus one).
	 * @param message : the message to be wrapped
	 * @param maxNumOfCharPerLine : number of characters per line - 1 = max line width
	 * @return the wrapped message
	 */
	public static String wrapMessage(String message, int maxNumOfCharPerLine)
	{
		// Null input is returned as null, and text that already starts with an html tag (ignoring
		// case and surrounding spaces) is returned unchanged.
		String wrappedMessage = message;
		if (message == null || message.trim().toLowerCase().startsWith("<html>"))
		{
			return wrappedMessage;
		}
		BreakIterator boundary = BreakIterator.getWordInstance(Locale.getDefault());
		boundary.setText(message);
		String tempMessage = "";
		wrappedMessage = "<html>";
		int start = boundary.first();
		// Words and the spaces between them are appended to the current line while the total stays
		// below the limit; e.g. "abc def" with limit 5 gives "abc", then "abc " (4), then "def"
		// would make 7, so the result is "<html>abc <br>def</html>". A word longer than the limit
		// is never split.
		for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next())
		{
			String word = message.substring(start,end);
			if (tempMessage.length() + word.length() < maxNumOfCharPerLine)
			{
				tempMessage += word;	
			}
			else
			{
				wrappedMessage += tempMessage + "<br>";
				tempMessage = word;
			}
		}
		wrappedMessage += tempMessage + "</html>";
		return wrappedMessage;
	}
}
