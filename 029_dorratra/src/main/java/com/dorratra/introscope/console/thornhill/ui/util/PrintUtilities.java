/*
 * Builds a print command for a window and prints it through the standard Java printing API.
 * createPrintAction names the action from the window's printable and a localized format, then
 * wraps it with WilyUIUtilities.makeReportingAction. When triggered, the action shows the page
 * setup dialog and then the print dialog, and prints only if neither was cancelled. Print failures
 * are rethrown as ExtendedActionException with a localized message.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.ui.ExtendedPrintable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

public final class PrintUtilities {

	private PrintUtilities() {
	}	

	public static IExtendedAction createPrintAction(ExtendedJFrame oWindowToPrint, IGenericServices ui) {
		ExtendedPrintable oPrintable = oWindowToPrint.getExtendedPrintable();
		// The localized name is formatted from the printable's name using the
		// PrintCommandWithSpecifier key.
		String sLocalizedName = ui.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
																						PrintCommandWithSpecifier, 
																						oPrintable.getPrintableName());
		PrintAction oPrint = new PrintAction(oWindowToPrint, sLocalizedName);

		return WilyUIUtilities.makeReportingAction(oPrint, ui, oWindowToPrint);
	}

	public static class PrintAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 2914991598600999380L;

		private ExtendedJFrame fWindowToPrint;
		
		public PrintAction(ExtendedJFrame oWindowToPrint, String sLocalizedName) {
			super(sLocalizedName);
			// A null window is rejected at construction, since the printable is fetched from it
			// each time the action is triggered.
			Assertion.wilyAssert(oWindowToPrint != null);
			fWindowToPrint = oWindowToPrint;
		}

		public void doTriggerAction(ActionEvent oActionEvent)
			throws ExtendedActionException {
			PrinterJob oPrinterJob = PrinterJob.getPrinterJob();
			PageFormat oDefaultPageFormat = oPrinterJob.defaultPage();
			// pageDialog returns the very object it was given when the dialog is cancelled, so the
			// identity comparison below detects cancellation.
			PageFormat oPageFormat = oPrinterJob.pageDialog(oDefaultPageFormat);
			// The user canceled the page setup dialog.  Exit.
			if (oPageFormat == oDefaultPageFormat)
				return;

			// The printable is fetched again here instead of reusing the one from
			// createPrintAction, so the window's current printable is the one printed.
			oPrinterJob.setPrintable(fWindowToPrint.getExtendedPrintable(), oPageFormat);
			if (oPrinterJob.printDialog() == false)
				return;
			// User pressed OK, print now.
			try {
				oPrinterJob.print();
			} catch (Exception oException) {
				// The raw exception message goes into the ExtendedActionException and is also
				// inserted into the localized PrintFailedError text.
				throw new ExtendedActionException(this, oException,
					oException.getMessage(), 
					new FormattedLocalizableMessage(PrintFailedError, oException.getMessage()));
			}
		}
	}

	private static final String PrintCommandWithSpecifier = "Print_Command_With_Specifier";
	private static final String PrintFailedError = "Print_Failed_Error";
}
