/*
 * Supplies the Swing actions for a transaction trace window: export through transformation
 * templates, save as XML, opening a query for correlated or similar transactions, and filtering
 * zero-duration components. The constructor loads the export formats first, and the export action
 * exists only if that load succeeded. setRowSelected and setCorrelationKeys switch the actions on
 * and off as the selection changes. Export and save-as pick a file through a chooser loop with
 * overwrite confirmation, open the stream on the calling thread, and write it on the console
 * executor, behind a working dialog when there are more than ten traces. Write failures are
 * reported back on the event dispatch thread.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceExportFormat;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceExportHelper;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.transactiontrace.TransactionTraceTextDump;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.SimpleFileFilter;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.WorkingDialog;
import com.dorratra.ui.swing.filechooser.WilyFileChooser;
import com.dorratra.util.FileUtilities;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.Templates;

public class TransactionTraceSessionActions implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys {

	/**
	 * Caps only the name part of a default file name, which is the last resource segment; the type
	 * and extension are not trimmed.
	 */
	public static final int kMaximumFileNameLength = 100;

	private IGenericServices fGenericServices;
	private IStringLocalizer fLocalizer;
	private TransactionTraceWindow fWindow;
	private TransactionTracerUserInterface fUI;
	/**
	 * Stays null when loading the formats failed, and that null is what isExportEnabled tests; an
	 * empty array still counts as enabled.
	 */
	private TransactionTraceExportFormat[] fTransactionTraceExportFormats;
	private IExtendedAction fExportAction;
	private IExtendedAction fCorrelatedTransactionAction;
	private IExtendedAction fSimilarTransactionAction;
	private IExtendedAction fSaveAsAction;
	private IExtendedAction fFilterTransactionComponentsAction;
	/**
	 * Each element is cast to String when a query is built. setRowSelected clears the field to
	 * null on every selection change.
	 */
	private Collection fCorrelationKeys;

	/**
	 * The formats must be loaded before initActions, because initActions checks isExportEnabled
	 * and the ExportAction constructor reads the array length. A failed load is logged through
	 * error() and leaves the field null, so no export action is created.
	 */
	public TransactionTraceSessionActions(IGenericServices genericServices, TransactionTraceWindow window, TransactionTracerUserInterface ttUI) {
		fGenericServices = genericServices;
		fLocalizer = fGenericServices.IGenericServices_getStringLocalizer();
		fWindow = window;
		fUI = ttUI;

		try {
			fTransactionTraceExportFormats = TransactionTraceExportHelper.getExportFormats(ttUI.getGenericServices());
		} catch (FileNotFoundException e) {
			error(e);
		} catch (MissingResourceException e) {
			error(e);
		}
		initActions();

	}

	private void error(Throwable t) {
		fGenericServices.IGenericServices_getModuleFeedback().error(t);
	}

	private void verbose(Throwable t) {
		fGenericServices.IGenericServices_getModuleFeedback().verbose(t);
	}

	/**
	 * Each action starts disabled except the filter action; the selection methods turn them on
	 * later.
	 */
	private void initActions() {
		if (isExportEnabled()) {
			fExportAction = new ExportAction();
		}
		fSaveAsAction = new SaveAsAction();
		fCorrelatedTransactionAction = new CorrelatedTransactionAction();
		fSimilarTransactionAction = new SimilarTransactionAction();
		fFilterTransactionComponentsAction = new FilterTransactionComponentsAction();
	}

	/**
	 * Only the export and save-as actions get IExtendedAction_tearDown. Export is null-checked
	 * because it is never created when the formats failed to load. After this, getWindow returns
	 * null.
	 */
	public void tearDown() {
		if (fExportAction != null) {
			fExportAction.IExtendedAction_tearDown();
			fExportAction = null;
		}
		fSaveAsAction.IExtendedAction_tearDown();
		fSaveAsAction = null;
		fTransactionTraceExportFormats = null;
		fWindow = null;
	}

	public boolean isExportEnabled() {
		if (fTransactionTraceExportFormats != null) {
			return true;
		}
		return false;
	}

	private String getLocalizedString(String key) {
		return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}

	/**
	 * A null or empty collection disables the correlated action, and any non-empty one enables it;
	 * for example, an empty list leaves it disabled.
	 */
	public void setCorrelationKeys(Collection correlationKeys) {
		fCorrelationKeys = correlationKeys;
		fCorrelatedTransactionAction.setEnabled(correlationKeys != null && correlationKeys.size() > 0);
	}

	public IExtendedAction getCorrelatedTransactionAction() {
		return fCorrelatedTransactionAction;
	}
	
	public IExtendedAction getSimilarTransactionAction() {
		return fSimilarTransactionAction;
	}
	
	public IExtendedAction getFilterTransactionComponentsAction() {
    	return fFilterTransactionComponentsAction;
    }

	public IExtendedAction getExportAction() {
		return fExportAction;
	}

	public IExtendedAction getSaveAsAction() {
		return fSaveAsAction;
	}

	/**
	 * Returns null for an empty array. Otherwise the type defaults to the whole root resource
	 * string and the name to empty. If the resource parses as an agent metric prefix, they become
	 * its first and last segments. The three parts are then filled into the localized
	 * "ITTExportDefaultFileName" pattern.
	 */
	private String getDefaultFileName(TransactionTraceData[] traces, String fileExtension) {
		if (traces.length == 0) {
			return null;
		}

		TransactionTraceData ttd = traces[0];
		TransactionComponentData rootComponent = ttd.getRootComponent();
		String type = rootComponent.getResource();
		String name = "";
		try {
			AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix(rootComponent.getResource());
			type = path.getSegment(0);
			name = path.getLastSegment();
		} catch (Throwable t) {
			// $JL-EXC$ no problem
			verbose(t);
		}
		// A leading dot is stripped, so ".xml" becomes "xml" and the localized pattern alone
		// decides the separator.
		if (fileExtension.charAt(0) == '.') {
			fileExtension = fileExtension.substring(1);
		}
		name = FileUtilities.removeIllegalFileCharacters(name);
		// For example, a 130-character cleaned name keeps only its first 100 characters.
		if (name.length() > kMaximumFileNameLength) {
			name = name.substring(0, kMaximumFileNameLength);
		}

		return fLocalizer.IStringLocalizer_getFormattedLocalizedString("ITTExportDefaultFileName", type, name, fileExtension);
	}

	/**
	 * Carries the format's Templates, so that after the chooser closes, the selected filter tells
	 * which transformation to apply.
	 */
	private class ExportFileFilter extends SimpleFileFilter {
		private Templates fTemplates;

		public ExportFileFilter(String name, String description, Templates templates) {
			super(name, description);
			fTemplates = templates;
		}

		public Templates getTemplates() {
			return fTemplates;
		}
	}

	/**
	 * Disabled until setCorrelationKeys supplies a non-empty collection.
	 */
	class CorrelatedTransactionAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 5129706722768004401L;

		public CorrelatedTransactionAction() {
			super(getLocalizedString("ITTCorrelatedEventsAction"));
			setEnabled(false);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			// Logged and ignored rather than asserted, since keys may be cleared between
			// enablement and triggering.
			if (fCorrelationKeys == null) {
				fGenericServices.IGenericServices_getModuleFeedback().verbose(Messages.getString("TransactionTraceSessionActions.NullCorrelationKey_Log"));
				return;
			}

			StringBuffer query = new StringBuffer();
			
			// Only provide correlation keys not standard fields
			Iterator iter = fCorrelationKeys.iterator();
			// Each key is preceded by a space, so keys "a=1" and "b=2" give the query " a=1 b=2",
			// with a leading space.
			while (iter.hasNext()) {
				query.append(' ');
				String keyValuePair = (String) iter.next();
				query.append(keyValuePair);
			}

			fUI.showQueryTransactionsWindow(query.toString());
		}
	}

	private class SimilarTransactionAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 3736459234496345738L;

		public SimilarTransactionAction() {
			super(getLocalizedString("ITTSimilarEventsAction"));
			setEnabled(false);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			
			TransactionTraceData[] datas = fWindow.getTransactionTraceDataSelectionHeaders();
			if (datas == null || datas.length == 0) {
				// An empty selection breaks the enablement rule kept by setRowSelected; wilyFail
				// reports it and the action returns without querying.
				Assertion.wilyFail();
				return;
			}
			
			String headerID = datas[0].getRootComponent().getParameterValue("Trace ID");
			String query = new StringBuilder("similar://").append(headerID).toString();
			fUI.showQueryTransactionsWindow(query);
		}
	}
	
	/**
	 * Holds one file filter per export format, in format order.
	 */
	private class ExportAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = -3838669859842724520L;
		private FileFilter[] fExportFilters;

		public ExportAction() {
			super(getLocalizedString("ITTExportAction"));
			this.setEnabled(false);
			// The filters are built once, and filter i wraps format i's extension, description and
			// templates.
			fExportFilters = new FileFilter[fTransactionTraceExportFormats.length];
			for (int i = 0; i < fExportFilters.length; i++) {
				fExportFilters[i] = new ExportFileFilter(fTransactionTraceExportFormats[i].getExtension(), fTransactionTraceExportFormats[i].getDescription(), fTransactionTraceExportFormats[i].getTemplates());
			}
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			final TransactionTraceData[] txHeaders = fWindow.getTransactionTraceDataSelectionHeaders();
			Assertion.wilyAssert((txHeaders != null), Messages.getString("TransactionTraceSessionActions.DisableSaveActionMessage_Log"));
			final ThornhillUser user = fUI.getThornhillUser();
			Assertion.wilyAssert((user != null), Messages.getString("TransactionTraceSessionActions.UserNotFoundError_Log"));

			// The first format's extension seeds the default file name; "txt" is used only when
			// the format array is empty.
			String defaultFileExtension = (fTransactionTraceExportFormats.length > 0) ? fTransactionTraceExportFormats[0].getExtension() : "txt";
			String fileName = getDefaultFileName(txHeaders, defaultFileExtension);
			JFileChooser fc = new WilyFileChooser();
			fc.setSelectedFile(new File(fileName));
			// Turning off the accept-all filter keeps the chooser's current filter among
			// fExportFilters, which the cast after the dialog relies on.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setDialogTitle(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTExportConfirmTitle", Integer.toString(txHeaders.length)));
			for (int i = 0; i < fExportFilters.length; i++) {
				fc.addChoosableFileFilter(fExportFilters[i]);
			}

			File outFile = getFileChooserResult(fc, fWindow);
			if (outFile == null) {
				return;
			}

			// The template comes from the filter the user left selected, not from the extension
			// typed in the file name.
			final Templates exportTemplate = ((ExportFileFilter) fc.getFileFilter()).getTemplates();
			try {
				// Opening the stream here, on the calling thread, lets a FileNotFoundException be
				// reported before any background work starts. From then on the runnable owns the
				// stream and closes it in its finally block.
				final OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));

				Runnable runnable = new Runnable() {
					public void run() {
						// The previous cursor is saved so the finally block can restore it after
						// the wait cursor, whether or not the write fails.
						Cursor cursor = fWindow.getCursor();
						fWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						try {
							// The full trace bodies are fetched inside the runnable, so that work
							// runs on the executor; the headers were used only for the name and
							// the count.
							TransactionTraceData[] txBodies = fWindow.getTransactionTraceDataSelections();
							TransactionTraceTextDump.writeTextToStream(exportTemplate, out, user.getUserName(), txBodies);
						} catch (Exception ioe) {
							verbose(ioe);
							reportError("ITTExportErrorMessage");
						} finally {
							fWindow.setCursor(cursor);
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									verbose(e);
								}
							}
						}
					}
				};

				// only show working dialog if >10 transactions being exported
				if (txHeaders.length > 10) {
					// Exactly 10 traces go straight to the executor; 11 or more run through the
					// WorkingDialog, which is handed the same executor.
					WorkingDialog dialog = new WorkingDialog(fWindow, Messages.getString("TransactionTraceSessionActions.WorkingDialogTitle"),
							Messages.getString("TransactionTraceSessionActions.WorkingDialogMessage", outFile.getName()), true);
					WilyUIUtilities.centerWindowOnComponent(dialog, fWindow);
					dialog.execute(fUI.getConsole().getExecutor(), runnable);
				} else {
					fUI.getConsole().getExecutor().execute(runnable);
				}
			} catch (FileNotFoundException ex) {
				verbose(ex);
				reportError("ITTExportErrorMessage");
			}
		}

		/**
		 * Shows the save dialog until the user approves a file that does not exist or confirms
		 * overwriting one. Answering No, which is the default button, reopens the chooser, and
		 * cancel returns null.
		 */
		private File getFileChooserResult(JFileChooser fc, Component parent) {
			int result = 0;
			int yesNoResult = JOptionPane.NO_OPTION;
			File outFile = null;

			boolean finished = false;
			while (!finished) {
				result = fc.showSaveDialog(parent);
				if (result != JFileChooser.APPROVE_OPTION) {
					// User selected cancel
					return null;
				}
				outFile = fc.getSelectedFile();
				if (outFile.exists()) {
					// Show confirm dialog
					String confirmTitle = getLocalizedString("Confirm_File_Overwrite_Dialog_Title");
					String confirmMsg = fLocalizer.IStringLocalizer_getFormattedLocalizedString("ITTExportConfirmMessage", outFile.getPath());
					String yesText = getLocalizedString("Yes");
					String noText = getLocalizedString("No");
					yesNoResult = WilyJDialog.showOptionDialog(fGenericServices, fc, confirmMsg, confirmTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
							WilyUIUtilities.getStandardWarningIcon(), new String[] { yesText, noText }, noText);
					// Show dialog and test to see if the user wishes to overwrite a file
					if (yesNoResult == JOptionPane.YES_OPTION) {
						finished = true;
					}
				} else {
					// Accept file selection
					finished = true;
				}
			}
			return outFile;
		}
	}

	/**
	 * Always writes XML, using the localized extension and a single filter, with the encoding
	 * taken from the console's persistent properties.
	 */
	private class SaveAsAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = 1648968530340518258L;

		public SaveAsAction() {
			super(getLocalizedString("ITTSaveAsAction"));
			this.setEnabled(false);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			final TransactionTraceData[] txHeaders = fWindow.getTransactionTraceDataSelectionHeaders();
			Assertion.wilyAssert((txHeaders != null), Messages.getString("TransactionTraceSessionActions.DisableSaveActionMessage_Log"));
			final ThornhillUser user = fUI.getThornhillUser();
			Assertion.wilyAssert((user != null), Messages.getString("TransactionTraceSessionActions.UserNotFoundError_Log"));

			// The same localized extension names the default file and the only filter, so the two
			// stay in step.
			String fileExtension = getLocalizedString("XMLFileFilterExtension");
			String fileName = getDefaultFileName(txHeaders, fileExtension);
			JFileChooser fc = new WilyFileChooser();
			fc.setSelectedFile(new File(fileName));
			fc.setAcceptAllFileFilterUsed(false);
			fc.setDialogTitle(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTSaveAsConfirmTitle", Integer.toString(txHeaders.length)));
			FileFilter xmlFilter = new SimpleFileFilter(fileExtension, getLocalizedString("XMLFileFilterDescription"));
			fc.addChoosableFileFilter(xmlFilter);

			File outFile = getFileChooserResult(fc, fWindow);
			if (outFile == null) {
				return;
			}

			// Read on the calling thread and captured as final for the runnable.
			final String xmlEncoding = (String) fUI.getConsole().getPreferences().getPersistentProperties().get("introscope.workstation.xml.encoding");

			try {
				final OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));

				Runnable runnable = new Runnable() {
					public void run() {
						Cursor cursor = fWindow.getCursor();
						fWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						try {
							TransactionTraceData[] data = fWindow.getTransactionTraceDataSelections();
							TransactionTraceTextDump.writeXMLToStream(fGenericServices.IGenericServices_getModuleFeedback(), out, user.getUserName(), data, xmlEncoding);
						} catch (IOException ioe) {
							verbose(ioe);
							reportError("ITTSaveAsErrorMessage");
						} finally {
							fWindow.setCursor(cursor);
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									verbose(e);
								}
							}
						}
					}
				};

				// only show working dialog if >10 transactions being saved
				if (txHeaders.length > 10) {
					// The message shows the absolute path, where export shows only the file name.
					WorkingDialog dialog = new WorkingDialog(fWindow, Messages.getString("TransactionTraceSessionActions.WorkingDialogTitle"),
							Messages.getString("TransactionTraceSessionActions.SavingTransactionsMessage", outFile.getAbsolutePath()), true);
					WilyUIUtilities.centerWindowOnComponent(dialog, fWindow);
					dialog.execute(fUI.getConsole().getExecutor(), runnable);
				} else {
					fUI.getConsole().getExecutor().execute(runnable);
				}
			} catch (FileNotFoundException ex) {
				verbose(ex);
				reportError("ITTSaveAsErrorMessage");
			}
		}

		/**
		 * The same loop as in ExportAction, differing only in the "ITTSaveAsConfirmMessage" key
		 * used for the overwrite prompt.
		 */
		private File getFileChooserResult(JFileChooser fc, Component parent) {
			int result = 0;
			int yesNoResult = JOptionPane.NO_OPTION;
			File outFile = null;

			boolean finished = false;
			while (!finished) {
				result = fc.showSaveDialog(parent);
				if (result != JFileChooser.APPROVE_OPTION) {
					// User selected cancel
					return null;
				}
				outFile = fc.getSelectedFile();
				if (outFile.exists()) {
					// Show confirm dialog
					String confirmTitle = getLocalizedString("Confirm_File_Overwrite_Dialog_Title");
					String confirmMsg = fLocalizer.IStringLocalizer_getFormattedLocalizedString("ITTSaveAsConfirmMessage", outFile.getPath());
					String yesText = getLocalizedString("Yes");
					String noText = getLocalizedString("No");
					yesNoResult = WilyJDialog.showOptionDialog(fGenericServices, fc, confirmMsg, confirmTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
							WilyUIUtilities.getStandardWarningIcon(), new String[] { yesText, noText }, noText);
					// Show dialog and test to see if the user wishes to overwrite a file
					if (yesNoResult == JOptionPane.YES_OPTION) {
						finished = true;
					}
				} else {
					// Accept file selection
					finished = true;
				}
			}
			return outFile;
		}
	}


	/**
	 * The only action enabled from the start. Its trigger must come from a JCheckBoxMenuItem,
	 * whose checked state becomes the filter flag.
	 */
	private class FilterTransactionComponentsAction extends AOneWayExtendedAction {

    	private static final long serialVersionUID = 1234300910124442895L;

    	public FilterTransactionComponentsAction() {
		    super(getLocalizedString("ITTTransactionFilter"));
		    this.setEnabled(true);
	    }

	    @Override
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
	    	
	    	// Error content has no view controller to filter, so the toggle is ignored.
	    	if (fWindow.getVisualizationWindow() instanceof ErrorVisualizationWindowContent) {
	    		return;
	    	}

	    	final TransactionTraceViewController viewController = fWindow.getVisualizationWindow().getViewController();
	    	if (viewController != null) {
	    		// The cast throws ClassCastException if the action is bound to any other kind of
	    		// source.
	    		boolean filterComponents = ((JCheckBoxMenuItem) actionEvent.getSource()).isSelected();
	    		viewController.setFilterZeroDurationComponents(filterComponents);
	    	}
	    }
    }

	/**
	 * Clearing the correlation keys first disables the correlated action on each selection change.
	 * A caller must therefore call setCorrelationKeys after this method, or the keys are lost. The
	 * similar action additionally needs a header whose root carries a "Trace ID".
	 */
	public void setRowSelected(boolean isRowSelected, TransactionTraceData selectedHeader) {
		setCorrelationKeys(null);
		if (isExportEnabled()) {
			getExportAction().setEnabled(isRowSelected);
		}
		getSaveAsAction().setEnabled(isRowSelected);
		getSimilarTransactionAction().setEnabled(isRowSelected && selectedHeader != null && 
										selectedHeader.getRootComponent().getParameterValue("Trace ID") != null);
	}

	/**
	 * Called from the executor runnables with a localization key; invokeLater moves the report to
	 * the event dispatch thread.
	 */
	public void reportError(final String errorMessage) {
		// reported later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fUI.getThornhillUserInterface().reportError(fGenericServices, fWindow.getRootPane(), errorMessage);
			}
		});
	}

	/**
	 * Package-private access to the owning window; it returns null after tearDown.
	 */
	TransactionTraceWindow getWindow() {
		return fWindow;
	}
}
