/*
 * Shows the transaction trace status bar: a status label with the traced-transaction count and the
 * current filter text, a label with the session time remaining, and Stop/Continue buttons wired to
 * the shared controller actions. The data-model callbacks (insert, remove, clamping) rebuild the
 * status text from the model's current count. The controller callbacks (running, stopped, expired)
 * rewrite the expiration label. The constructor must store the controller and actions before
 * building the widgets, because layout and the first status update read both.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceDataModelListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.MinimumSizeButton;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Semi-generic status bar for transaction trace UI.
 */

class StatusBar extends JPanel implements KThornhillConsoleStringsKeys, KThornhillUserInterfaceConstants,
		ITransactionTraceControllerListener, ITransactionTraceDataModelListener
{
	private static final long serialVersionUID = 7081276266206229929L;
	
	private JButton fStopButton;
	private JButton fResetButton;
	private JLabel fStatusLabel;
	private JLabel fExpirationStatusLabel;

	private IGenericServices fGenericServices;
	private IStringLocalizer fLocalizer;

	private TransactionTraceControllerActions fActions;
	private TransactionTraceController fController;
	private static final Border sEmptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	/**
	 * Chooses how the east side is laid out in initUI; it is read only there, after the labels
	 * exist.
	 */
	private boolean initUI = true;
	
	/**
	 * Creates a statusbar with no traced transaction data
	 */
	public StatusBar(IGenericServices genericServices, TransactionTraceController controller, TransactionTraceControllerActions actions)
	{
		fGenericServices = genericServices;
		fLocalizer = fGenericServices.IGenericServices_getStringLocalizer();
		fController = controller;
		fActions = actions;
		
		// Must come after the field assignments above: initUI binds fActions to the buttons and
		// updateStatus(0) calls fController.getFilter().
		initUI();
	}
	
	
	private void initUI()
	{
		fStopButton = new MinimumSizeButton(getLocalizedString("ITTStopButtonLabel"));
		WilyUIUtilities.setActionForButton(fActions.getStopAction(), fStopButton);
		fResetButton = new MinimumSizeButton(getLocalizedString("ITTContinueButtonLabel"));
		WilyUIUtilities.setActionForButton(fActions.getResetAction(), fResetButton);
		fStatusLabel = new ExtendedJLabel();
		fStatusLabel.setFont(kStatusBarFont);
		fExpirationStatusLabel = new ExtendedJLabel();
		fExpirationStatusLabel.setFont(kStatusBarFont);
		
		fStatusLabel.setBorder(BorderFactory.createEmptyBorder());
		fExpirationStatusLabel.setBorder(BorderFactory.createEmptyBorder());
		
		setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		// Holds the expiration label in its own bevelled section, matching the status label's
		// section.
		JPanel panel2 = new JPanel();
		panel.setBorder(getSectionBorder());
		panel.setLayout(new BorderLayout());
		panel.add(fStatusLabel, BorderLayout.CENTER);
		
		add(panel, BorderLayout.CENTER);

		// Reuses the variable for a fresh east-side container; the first panel is already added at
		// CENTER.
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel2.setLayout(new BorderLayout());
		panel2.setBorder(getSectionBorder());
		panel2.add(fExpirationStatusLabel, BorderLayout.CENTER);
		
		fStatusLabel.setBorder(sEmptyBorder);
		fExpirationStatusLabel.setBorder(sEmptyBorder);
	
		// Lets keyboard users tab onto the read-only labels; the listener shows focus by swapping
		// the border.
		makeFocusableLabel(fStatusLabel);
		makeFocusableLabel(fExpirationStatusLabel);
		if ( initUI )
		{
			// Builds the east side: expiration section on the left, then a sub-panel with Stop on
			// its west and Continue on its east.
			panel.add(panel2, BorderLayout.WEST);
			panel2 = new JPanel();	
			panel2.setLayout(new BorderLayout());
			panel2.add(fStopButton, BorderLayout.WEST);
			panel2.add(fResetButton, BorderLayout.EAST);	
			panel.add(panel2, BorderLayout.EAST);
			add(panel, BorderLayout.EAST);
		}
		else
		{
			add(panel2, BorderLayout.EAST);
		}
		
		// Shows a zero count together with the filter description before any trace data arrives.
		updateStatus(0);
	}
	
	private Border getSectionBorder()
	{
		// A lowered bevel plus 3 pixels of left and right padding, so the label text does not
		// touch the bevel.
		return BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3));
	}
	
	private String getLocalizedString(String key)
	{
		return fLocalizer.IStringLocalizer_getLocalizedString(key);
	}
	
	private void makeFocusableLabel(final JLabel aLabel)
	{
		aLabel.setFocusable(true);
		aLabel.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
						aLabel.setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
					}

					public void focusLost(FocusEvent e)
					{
						// Restores the same 1-pixel empty border set on both labels during initUI.
						aLabel.setBorder(sEmptyBorder);
					}
				});
	}
	
	/**
	 * Updates the status message for transactions traced
	 * 
	 * @param tracedTransactionCount the number of transactions traced so far 
	 */
	private void updateStatus(int tracedTransactionCount)
	{
		// The filter is re-read on every update, so the text follows the controller's current
		// filter.
		ITransactionTraceFilter filter = fController.getFilter();

		String filterText = filter.ITransactionTraceFilter_getLocalizedStatusMessage(fLocalizer);
		String text = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Message",
						Integer.toString(tracedTransactionCount), filterText);
		// Escaping comes before wrapping, so characters such as < or & in the localized text or
		// filter description show literally inside the HTML-wrapped label text (wrap width 100).
		text = StringUtils.escapeHTMLSpecialCharacters(text);
		String wrappedText = StringUtils.htmlWordWrap(text, 100);
		fStatusLabel.setText(wrappedText);
		fStatusLabel.repaint();
	}
	
	/**
	 * Updates the status message for the case when the number of transactions received was limited (clamped) in order 
	 * to protect computer performance.
	 * @param tracedTransactionCount the number of transactions displayed (a limited number)
	 * @param clampingLimit the limit on the number of transactions that will be displayed
	 */
	private void updateClampedStatus(int tracedTransactionCount, int clampingLimit)
	{
		ITransactionTraceFilter filter = fController.getFilter();

		String filterText = filter.ITransactionTraceFilter_getLocalizedStatusMessage(fLocalizer);
		String text = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Message",
						Integer.toString(tracedTransactionCount), filterText);

		String clampedText = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Clamping_Message",
				Integer.toString(clampingLimit));
		// The base message and the clamping notice are joined with ". " and wrapped together at
		// width 100.
		String wrappedText = StringUtils.htmlWordWrap(text + ". " + clampedText, 100);
		fStatusLabel.setText(wrappedText);
		fStatusLabel.repaint();
	}
	
	private void updateExpirationStatus(long timeRemainingMillis)
	{
		// Splits milliseconds into zero-padded seconds and minutes and unpadded hours. Example:
		// 3725400 ms gives 3725 s; 3725 % 60 = 5 becomes "05"; 3725 / 60 = 62 minutes, and 62 % 60
		// = 2 becomes "02"; 62 / 60 = 1 hour, giving "1".
		long secondsRemaining = timeRemainingMillis / 1000;
		String secondsString = Long.toString(secondsRemaining % 60);
		if (secondsString.length() == 1)
		{
			secondsString = "0" + secondsString;
		}

		long minutesRemaining = (long)Math.floor(secondsRemaining / 60);
		String minutesString = Long.toString(minutesRemaining % 60);
		if (minutesString.length() == 1)
		{
			minutesString = "0" + minutesString;
		}

		long hoursRemaining = (long)Math.floor(minutesRemaining / 60);
		String hoursString = Long.toString(hoursRemaining);
		fExpirationStatusLabel.setText(fLocalizer.IStringLocalizer_getFormattedLocalizedString("ITTSessionTimeRemaining",
				hoursString, minutesString, secondsString));
	}


	public void ITransactionTraceDataListener_clampingThresholdExceeded(TransactionTraceDataModel dataModel, int clampingThreshold)
	{
		// Uses the model's count at the moment the threshold was hit, shown together with the
		// limit.
		int size = dataModel.getTransactionTraceDataCount();
		updateClampedStatus(size, clampingThreshold);
		
	}


	/**
	 * The index range is ignored; the status is recounted from the whole model.
	 */
	public void ITransactionTraceDataListener_newDataInserted(TransactionTraceDataModel dataModel, int startIndex, int endIndex)
	{
		updateStatus(dataModel.getTransactionTraceDataCount());
	}

	public void ITransactionTraceDataListener_dataRemoved(TransactionTraceDataModel dataModel, int start, int end)
	{
		// Removal is handled like insertion: the whole model is recounted.
		updateStatus(dataModel.getTransactionTraceDataCount());
	}


	public void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController controller) 
	{
		// Controller callbacks must arrive on the Swing event thread, because they touch the label
		// directly.
		SwingAssertion.assertSwingSafe();
		fExpirationStatusLabel.setText(getLocalizedString("ITTSessionExpired"));
	}


	public void ITransactionTraceControllerListener_sessionRunning(TransactionTraceController controller, long timeRemainingMillis) 
	{
		SwingAssertion.assertSwingSafe();
		updateExpirationStatus(timeRemainingMillis);
	}


	public void ITransactionTraceControllerListener_sessionStopped(TransactionTraceController controller) 
	{
		SwingAssertion.assertSwingSafe();
		fExpirationStatusLabel.setText(getLocalizedString("ITTSessionStopped"));
	}

	public void ITransactionTraceControllerListener_sessionStarted(TransactionTraceController controller) 
	{
		// Only checks the thread; the expiration label keeps its previous text until the first
		// sessionRunning update.
		SwingAssertion.assertSwingSafe();		
	}
}
