/*
 * Builds the Swing panel where a user types a transaction-trace query, picks a time range, and
 * runs it, with results landing in the shared TransactionTraceDataModel. Typing updates which
 * controls are enabled; the Go button, or Enter on the top history entry, calls executeQuery. For
 * a server query, executeQuery clears the model, records the text in a per-user persisted history,
 * and hands a runnable to the console event pump; that runnable runs the clamped query and posts
 * the model and status-bar updates back to the Swing thread. Text starting with the file prefix
 * instead loads an exported XML file through a working dialog. Range changes reach
 * setHistoricalRange, which recomputes fTimeRange and runs the query again.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceExportHelper;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeChooser;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.ui.PrettyLabelListCellRenderer;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.ListToComboBoxModelAdapter;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.swing.SearchableComboBox;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.WorkingDialog;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.history.HistoryHelper;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.xml.bind.JAXBException;

import org.osgi.service.prefs.BackingStoreException;

/**
 * Implements the query panel of Transaction Trace.
 * 
 */
public class TransactionTraceQueryPane extends JPanel implements KThornhillConsoleStringsKeys
		                                                       , IHistoricalRangeListener {
	private static final long serialVersionUID = 2834975375384191464L;
	
	/**
	 * Queries starting with this prefix name a file to load rather than a server query;
	 * populateFromFile drops the prefix plus one separator character, so "file:/tmp/a.xml" yields
	 * the path "/tmp/a.xml".
	 */
	public static final String SpecialLoadFileQueryPrefix = "file";
	/**
	 * Appended to the user name to form the history name, so each user keeps a separate query
	 * history.
	 */
	private static final String kQueryHistoryFileName = ".query.history";
	/**
	 * Key under which queries are pushed to and popped from the history helper.
	 */
	private static final String kQueryKey = "query";

	/**
	 * Holds the persisted query list; its stack depth must be set before popStackDepth fills the
	 * combo box.
	 */
	private HistoryHelper fHistoryHelper;
	private TransactionTracerUserInterface fTransactionTracerUserInterface;
	private TransactionTraceDataModel fTransactionTraceDataModel;

	private JComboBox fQueryComboBox;
	private HistoricalRangeChooser fRangeComboBox;
	private JButton fResetTimeRangeButton;
	private JButton fQueryButton;
	private HistoricalRangeStatusPanel fSimpleStatusBar;
	private IGenericServices fGenericServices;
	/**
	 * Range actually sent to the server, which can differ from the chooser selection: a live
	 * selection ends up as the all-time range.
	 */
	private HistoricalQueryRange fTimeRange;
	private JButton fHelpButton;
	/**
	 * Cursor captured at construction and restored after each server query finishes or fails.
	 */
	private final Cursor fDefaultCursor;
	

	/**
	 * Needs the window's status bar to exist already, and may run a query before returning when
	 * aQuery is not null.
	 */
	public TransactionTraceQueryPane(IGenericServices aGenericServices, TransactionTracerUserInterface aTTUI
	                                 , TransactionTraceWindow aWindow
	                                 , TransactionTraceDataModel aTransactionTraceDataModel, String aQuery) {
		fTransactionTracerUserInterface = aTTUI;
		fTransactionTraceDataModel = aTransactionTraceDataModel;
		fSimpleStatusBar = aWindow.getSimpleStatusBar();
		fGenericServices = aGenericServices;
		Frame frame = JOptionPane.getFrameForComponent(this);
		fDefaultCursor = frame.getCursor();
		initUI(aQuery);
	}

	/**
	 * Order matters here: the history helper and its depth come first because popStackDepth
	 * supplies the combo box's initial entries, and the range chooser must exist before the
	 * optional initial query reads it.
	 */
	private void initUI(String aQuery) {
		setBorder(getPanelBorder("ITTTransactionTraceQueryKey"));

		fHistoryHelper = new HistoryHelper(fTransactionTracerUserInterface.getThornhillUser().getUserName()+kQueryHistoryFileName);
		updateHistoryHelperStackDepth();

		// One action instance backs both the Go button and the combo box;
		// QueryAction.doTriggerAction inspects the event source to decide whether to query.
		Action queryAction = new QueryAction(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTGoButton"));

		fQueryComboBox = new SearchableComboBox(new ListToComboBoxModelAdapter(new DefaultComboBoxModel(fHistoryHelper.popStackDepth(kQueryKey))), queryAction);
		fQueryComboBox.setRenderer(new PrettyLabelListCellRenderer());
		fQueryComboBox.setEditable(true);
		fQueryButton = new JButton(queryAction);
		
		Action helpAction = new HelpAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Historical_Query_Usability_Button_Text_Message"));
		
		fHelpButton = new JButton(helpAction);
		
		// After each keystroke, enables Go and the range chooser only for non-empty trimmed text
		// not starting with a wildcard ("*Servlet" disables both). File queries keep Go enabled
		// but disable the range chooser.
		fQueryComboBox.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
			
			public void keyTyped(KeyEvent aEvent) {}
			
			public void keyPressed(KeyEvent aEvent) {}
			
			public void keyReleased(KeyEvent aEvent) {
				String query = ((String)fQueryComboBox.getEditor().getItem()).trim();
				setEnabled(query.length() != 0 && (query.charAt(0) != '*' && query.charAt(0) != '?'));
				if (fRangeComboBox.isEnabled()) {
					fRangeComboBox.setEnabled(!query.startsWith(SpecialLoadFileQueryPrefix));
				}
			}
		});
		// Enter in the editor runs the query only when the selection is the first model entry, the
		// most recent history item.
		fQueryComboBox.getEditor().addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent aEvent) {
				if (fQueryComboBox.getSelectedIndex() == 0) {
					executeQuery();
				}
			}
		});

		// All controls sit on one GridBagLayout row; only the combo box has weightx 1.0, so it
		// absorbs all extra width.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gbl);

        JLabel queryLabel = new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTQueryLabel"));
        gbl.setConstraints(queryLabel, c);
        add(queryLabel);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
		gbl.setConstraints(fQueryComboBox, c);
		add(fQueryComboBox);
		
		fQueryComboBox.setFocusable(true);
		fQueryComboBox.getAccessibleContext().setAccessibleName(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTQueryLabel"));

		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		gbl.setConstraints(fQueryButton, c);
		add(fQueryButton);
		add(Box.createHorizontalStrut(5));
		gbl.setConstraints(fHelpButton, c);
		add(fHelpButton);
		add(Box.createHorizontalStrut(6));


		// Both the status bar and this pane listen to range changes; this pane reacts through
		// setHistoricalRange.
		fRangeComboBox = new HistoricalRangeChooser(fGenericServices, "ITTLimitToAllTimeText", true);
		fRangeComboBox.addHistoricalRangeListener(fSimpleStatusBar);
		fRangeComboBox.addHistoricalRangeListener(this);
		fRangeComboBox.setSelectionFromHistoricalQueryRange(HistoricalQueryRange.getLast1Hour());
		c.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(fRangeComboBox, c);
		add(fRangeComboBox);

		// Seeds fTimeRange from the chooser's initial last-hour selection so the first query has a
		// range.
		fTimeRange = fRangeComboBox.getHistoricalQueryRange();

		add(Box.createHorizontalStrut(5));
		
		//Creating an instance of JButton class
		fResetTimeRangeButton = new JButton() {
			private static final long serialVersionUID = 1L;

			/**
			 * USED HERE <CODE>public Dimension getMinimumSize()</CODE> TO PREVENT from getting SHRINKED to HALF
			 */
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};
		fResetTimeRangeButton.setPreferredSize(new Dimension(23, 23));;
		c.weightx = 0.0;
		gbl.setConstraints(fResetTimeRangeButton, c);
		add(fResetTimeRangeButton);
		fResetTimeRangeButton.setAction(fRangeComboBox.getResetTimeRangeAction());
		
		// disable by default, enable when legal query string entered
		setEnabled(false);

		// A query passed in is shown, the chooser moves to its first entry, and the query runs at
		// once.
		if (aQuery != null) {
			fQueryComboBox.setSelectedItem(aQuery);
			fRangeComboBox.setSelectedIndex(0);
			setEnabled(true);
			executeQuery();
		}

		// Whatever the combo box now shows is pushed into history and selected as the top entry,
		// and the controls are enabled.
		if (fQueryComboBox.getSelectedItem() != null) {
			String query = ((String)fQueryComboBox.getEditor().getItem()).trim();
			updateQueryHistory(query);
			fQueryComboBox.setSelectedIndex(0);
			setEnabled(true);
		}
	}
	
	

	/**
	 * Overrides JPanel.setEnabled without calling super: it toggles only the Go button and range
	 * chooser, so the combo box stays editable.
	 */
	public void setEnabled(boolean aValue) {
		fQueryButton.setEnabled(aValue);
		fRangeComboBox.setEnabled(aValue);
	}

	/**
	 * Runs the query only for a Go-button press. It ignores the "comboBoxEdited" command because
	 * the editor's own listener handles Enter. Any other combo event, such as picking a history
	 * item, just enables the controls.
	 */
	private class QueryAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = -7405610266427952841L;

		public QueryAction(String aName) {
			super(aName);
		}


		protected void doTriggerAction(ActionEvent anEvent) throws ExtendedActionException {
			if (anEvent.getSource() == fQueryButton) {
				executeQuery();
			}
			else if (anEvent.getActionCommand().equalsIgnoreCase("comboBoxEdited")) {
				// do nothing
			}
			else {
				setEnabled(true);
			}
		}
	}

	/**
	 * Runs on the Swing thread and returns without waiting for the server query, which runs later
	 * on the event pump. Empty trimmed text does nothing.
	 */
	private void executeQuery() {
        final String query = ((String)fQueryComboBox.getEditor().getItem()).trim();

        if (query.length() == 0) {
        	return;
		}

        else if (query.startsWith(SpecialLoadFileQueryPrefix)) {
    		// Clears the model first so the file's contents replace the current results.
    		fTransactionTraceDataModel.clearTransactionTraceData();
        	populateFromFile(query);

        	// reset range
    		fRangeComboBox.setSelectedIndex(0);
    		fRangeComboBox.setEnabled(false);
        	return;
        }
        else {
        	// clear existing data
    		fTransactionTraceDataModel.clearTransactionTraceData();

    		// A leading wildcard is rejected with a warning and the text is cleared; the model was
    		// already cleared, so the results empty.
    		if (query.charAt(0) == '*' || query.charAt(0) == '?') {
    			JOptionPane.showMessageDialog(null
   						, getStringLocalizer().IStringLocalizer_getLocalizedString("ITTQueryValidationMessage")
   						, Messages.getString("TransactionTraceQueryPane.AlertDialogTitle")
   						, JOptionPane.WARNING_MESSAGE);
    			fQueryComboBox.setSelectedItem("");
    			return;
    		}

    		// Only text that is not already the top history entry is pushed. updateQueryHistory
    		// rebuilds the model, so the text is selected again afterwards.
    		if (fQueryComboBox.getSelectedIndex() != 0) {
    			updateQueryHistory(query);
    			fQueryComboBox.setSelectedItem(query);
    		}
    		
    		setEnabled(true);
    		
    		// a live range queries over all time
    		if (fRangeComboBox.getHistoricalQueryRange().isLive() && (fTimeRange != HistoricalQueryRange.getAllTime())) {
    			fTimeRange = HistoricalQueryRange.getAllTime();
    		}

    		fSimpleStatusBar.setStatusText(fGenericServices.IGenericServices_getStringLocalizer()
					.IStringLocalizer_getLocalizedString("ITTInitialLoadingStatusBarText"));

    		// Forces the update of the status bar so the status text is updated before the query
    		fSimpleStatusBar.paintImmediately(SwingUtilities.calculateInnerArea(fSimpleStatusBar, null));
    		
    		// turn on cursor
    		Frame frame = JOptionPane.getFrameForComponent(this);
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// Runs on the console event pump thread; fTimeRange and the final query text are read
			// when it runs.
			IEventMarkedRunnable runnable = new IEventMarkedRunnable() {
				public void IEventMarkedRunnable_run(EventMarker aMarker) {
					TransactionTraceData[] data = null;
					int totalResults = -1;
					int dataLength = -1;
					try {
						// Blocking server call using the current session token, the chosen range
						// and the query text.
						data = (TransactionTraceData[]) fTransactionTracerUserInterface.getEventManager().executeClampedEventQuery(fTransactionTracerUserInterface.getThornhillUserInterface().getCurrentSessionToken(), fTimeRange, query);
						totalResults = TransactionTraceData.getClampedTotalResults(data);
						// If the clamped total equals the array length, all elements are kept;
						// otherwise the last one is dropped. For example, 201 elements with a
						// total of 1500 give dataLength 200.
						dataLength = (totalResults == data.length ? data.length : data.length-1);
						
						final TransactionTraceData[] truncatedData;
						if (dataLength < data.length) {
							truncatedData = new TransactionTraceData[dataLength];
							System.arraycopy(data, 0, truncatedData, 0, dataLength);
						}
						else {
							truncatedData = data;
						}
											
						// The model is cleared and refilled on the Swing thread, so it holds only
						// this result set.
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								//clears the existing elements from the model
								fTransactionTraceDataModel.clearTransactionTraceData();
								//adds all new elements into the model
								fTransactionTraceDataModel.addTransactionTraceDataSet(truncatedData);
							}
							
						});
					} catch (QueryException qe) {
						// Query failures show the server's localized message and are logged, and
						// the model stays empty.
						JOptionPane.showMessageDialog(null
          								, qe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(fTransactionTracerUserInterface.getStringLocalizer())
          								, Messages.getString("TransactionTraceQueryPane.AlertDialogTitle")
          								, JOptionPane.WARNING_MESSAGE);
						getModuleFeedback().verbose(qe);
						return;
					} catch (ConnectionException e) {
						getModuleFeedback().verbose(e);
						// A lost connection is logged and the console is told to exit
						// asynchronously.
						fTransactionTracerUserInterface.getThornhillUserInterface().exitAsync();
						return;
					} catch (IllegalSessionException e) {
						getModuleFeedback().verbose(e);
						return;
					}
					finally {
						// Runs on every path, including the early returns in the catch blocks, so
						// the wait cursor is always removed.
						frame.setCursor(fDefaultCursor);

						// update status bar
						final int totalResultsCount = totalResults;
						final int truncatedDataLength = dataLength;
						
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								String status;
								// Equal counts give the plain loaded-count text; otherwise the
								// limited text shows both the server total and the model count.
								// Both tasks are queued through invokeLater in order, so the count
								// is read after the model update.
								if (totalResultsCount == truncatedDataLength) {
									status = fGenericServices.IGenericServices_getStringLocalizer()
											.IStringLocalizer_getFormattedLocalizedString("ITTLoadingStatusBarText", Integer.toString(fTransactionTraceDataModel.getTransactionTraceDataCount()));
								}
								else {
									status = fGenericServices.IGenericServices_getStringLocalizer()
											.IStringLocalizer_getFormattedLocalizedString("ITTLoadingStatusBarTextWithLimit"
															, Integer.toString(totalResultsCount)
															, Integer.toString(fTransactionTraceDataModel.getTransactionTraceDataCount()));
								}
								fSimpleStatusBar.setStatusText(status);
							}
							
						});
					}
				}
			};
			
			// Hands the work to the console event pump so the Swing thread is not blocked during
			// the server call.
			fTransactionTracerUserInterface.getConsole().getEventPumpManager().getEventPump().invokeLater(runnable);
        }
	}

	/**
	 * Range-listener callback: it ignores its argument and reads the chooser. Here a live
	 * selection becomes last 30 days, but executeQuery then sees a live selection with a
	 * non-all-time range and switches it to all time.
	 */
	public void setHistoricalRange(HistoricalQueryRange aHistoryQuery) {
		fTimeRange = HistoricalQueryRange.getLast30Days();
		if(!fRangeComboBox.getHistoricalQueryRange().isLive()){
			fTimeRange = fRangeComboBox.getHistoricalQueryRange();
		}
		// The reset action is enabled only for preset ranges that are neither custom nor live.
		fRangeComboBox.getResetTimeRangeAction()
		.setEnabled(!(((HistoricalQueryRange)fRangeComboBox.getSelectedItem()).isCustomRange()||((HistoricalQueryRange)fRangeComboBox.getSelectedItem()).isLive()));
		// Every range change reruns the current text; empty text is ignored by executeQuery.
		executeQuery();
	}

	/**
	 * Only places the text and enables Go; the query runs when the user or caller triggers it.
	 */
	public void setTextAndRequery(String aText) {
		fQueryComboBox.setSelectedItem(aText);
		fQueryButton.setEnabled(true);
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return fTransactionTracerUserInterface.getGenericServices().IGenericServices_getModuleFeedback();
	}
	
	private IStringLocalizer getStringLocalizer() {
		return fTransactionTracerUserInterface.getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	public JComboBox getQueryTextField() {
		return fQueryComboBox;
	}
	
	/**
	 * Opens an information dialog explaining historical query usage; the no-argument constructor
	 * leaves the action unnamed.
	 */
	private class HelpAction extends AOneWayExtendedAction{
		private static final long serialVersionUID = -8760487861701915641L;

		public HelpAction(){
			
		}
		public HelpAction(String aName) {
			super(aName);
		}
		
		protected void doTriggerAction(ActionEvent anEvent) throws ExtendedActionException {
			
			WilyJDialog.showMessageDialog(fTransactionTracerUserInterface.getGenericServices(), 
												 TransactionTraceQueryPane.this,
												 getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Historical_Query_Usability_Message"),
												 getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Historical_Query_UsabilityDialog_TitleMessage"),
												 JOptionPane.INFORMATION_MESSAGE,
												 WilyUIUtilities.getStandardInformationIcon());
			
		}
		
	}
	
	/**
	 * Strips the prefix and separator, then builds a file URI from the rest. The three-argument
	 * URI constructor quotes illegal characters and File(URI) decodes them, so "file:/tmp/my
	 * traces.xml" becomes the file "/tmp/my traces.xml".
	 */
	private void populateFromFile(final String aUri) {
		final Frame frame = JOptionPane.getFrameForComponent(this);
		final WorkingDialog dialog = new WorkingDialog(frame
                                                     , Messages.getString("TransactionTraceQueryPane.WorkingDialogTitle")
                                                     , Messages.getString("TransactionTraceQueryPane.WorkingDialogMessage")
                                                     , true);
		// Saved so both finally blocks can restore the cursor seen before loading.
		final Cursor cursor = frame.getCursor();

		try {
			String uriPath = null;
			uriPath = aUri.substring(SpecialLoadFileQueryPrefix.length()+1);
			
			URI encodedUri = new URI("file", uriPath, null);
		    final File xmlFile = new File(encodedUri);

			// A missing path or a directory gets the not-found error dialog; the outer finally
			// still hides and disposes the dialog.
			if (!xmlFile.exists() || ! xmlFile.isFile() ) {
				displayOpenErrorDialog(this, "ITTFileDoesNotExistErrorMessage", xmlFile.getAbsolutePath());
				return;
			}

			// Loader run by the working dialog on the console executor. On success the file query
			// is added to history; parse and name errors are logged, mark the dialog done, and
			// show the generic open error.
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						TransactionTraceExportHelper.populateTransactionTraceDataModel(
									fTransactionTracerUserInterface.getGenericServices()
									, xmlFile
									, fTransactionTraceDataModel);
						updateQueryHistory(aUri);
					}
					catch (JAXBException jaxbe) {
						fTransactionTracerUserInterface.getGenericServices().IGenericServices_getModuleFeedback().debug(jaxbe);
						dialog.setDone(true);
						displayOpenErrorDialog(TransactionTraceQueryPane.this, aUri);
						

						return;
					} catch (BadlyFormedNameException bfne) {
						fTransactionTracerUserInterface.getGenericServices().IGenericServices_getModuleFeedback().debug(bfne);
						dialog.setDone(true);
						displayOpenErrorDialog(TransactionTraceQueryPane.this, aUri);
						return;
					}
					finally {
						frame.setCursor(cursor);
					}
				}
			};

			// turn on cursor
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			WilyUIUtilities.centerWindowOnComponent(dialog, frame);
			// The wait cursor is set and the dialog centered before the loader starts.
			dialog.execute(fTransactionTracerUserInterface.getConsole().getExecutor(), runnable);
		} catch (URISyntaxException e) {
			fTransactionTracerUserInterface.getModuleFeedback().verbose(e);
			return;
		}
		finally {
			// Runs on every exit, including the early returns and URI syntax errors, so the dialog
			// never stays open.
			dialog.setVisible(false);
			dialog.dispose();
		    frame.setCursor(cursor);
		}
	}
	
	private void displayOpenErrorDialog(Component aOwnerPane, String aFileName) {
	      // Shortcut using the generic open-error message key.
	      displayOpenErrorDialog(aOwnerPane, "ITTOpenErrorMessage", aFileName);
	}
	
	private void displayOpenErrorDialog(Component aOwnerPane, String aKey, String aFileName) {
		String confirmTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTOpenErrorTitle");
		// The message key is formatted with the file name; the title always uses the same key.
		String confirmMsg = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(aKey, aFileName);
		WilyJDialog.showMessageDialog(fTransactionTracerUserInterface.getGenericServices(),
							  aOwnerPane,
							  confirmMsg,
							  confirmTitle,
							  JOptionPane.ERROR_MESSAGE,
							  WilyUIUtilities.getStandardErrorIcon());
	}
	
	private Border getPanelBorder(String aKey) {
		// Titled border whose text is localized from aKey.
		return BorderFactory.createTitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString(aKey));
	}
	
	/**
	 * Pushes the query onto the history, persists it and reloads the combo box entries
	 * @param aNewQueryString Query string
	 */
	private void updateQueryHistory(String aNewQueryString) {
		// A failed flush is only logged; the entry stays in the in-memory history.
		fHistoryHelper.push(kQueryKey, aNewQueryString);
        try{
        	fHistoryHelper.flush();
        }
        catch (BackingStoreException bse) {
        	getModuleFeedback().debug(bse);
        }

        // save any text already set in the box
		Object selectedItem = fQueryComboBox.getEditor().getItem();
        // The new model holds at most the configured stack depth of entries.
        fQueryComboBox.setModel(new ListToComboBoxModelAdapter(new DefaultComboBoxModel(fHistoryHelper.popStackDepth(kQueryKey))));
        if (selectedItem != null) {
        	// remove listeners so actions won't occur
        	ActionListener[] listeners = fQueryComboBox.getActionListeners();
        	for (int i=0; i<listeners.length; i++) {
        		fQueryComboBox.removeActionListener(listeners[i]);
        	}

        	fQueryComboBox.setSelectedItem(selectedItem);

        	for (int i=0; i<listeners.length; i++) {
        		fQueryComboBox.addActionListener(listeners[i]);
        	}
        	
        }
	}
	
	/**
	 * Same rule the key listener and executeQuery apply: empty text or a leading '*' or '?' is
	 * invalid, so "?foo" gives false.
	 */
	private boolean isValidQuery(String aQuery) {
		boolean valid = true;
		if ((aQuery.length() == 0) || (aQuery.charAt(0) == '*') || (aQuery.charAt(0) == '?')) {
			valid = false;
		}
		return valid;
	}
	
	
	/**
	 * Sets the history stack depth from the persistent preferences,
	 * keeping the default when the configured value is not a positive number.
	 */
	private void updateHistoryHelperStackDepth() {
		// set default value
		fHistoryHelper.setHistoryStackDepth(new Integer("12"));

        // The limit comes from this persistent property, defaulting to "12". A value of "0" or
        // "-3" logs an error and keeps 12; "abc" logs at error, verbose and debug levels and also
        // keeps 12.
        String stackDepth = fTransactionTracerUserInterface.getConsole().getPreferences().getPersistentProperties()
        		.getProperty("introscope.workstation.historical.query.history.limit", "12");
        if (stackDepth != null) {
        	 try {
            	int historyStackDepth = new Integer(stackDepth).intValue();
            	if (historyStackDepth > 0) {
                	fHistoryHelper.setHistoryStackDepth(historyStackDepth);
            	}
            	else {
                	String message = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("HistoricalEventViewerQueryHistoryLimit", stackDepth);
                	getModuleFeedback().error(message);
                }
        	 }
        	 catch (NumberFormatException nfe) {
        		 String message = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("HistoricalEventViewerQueryHistoryLimit", stackDepth);
             	 getModuleFeedback().error(message);
             	 getModuleFeedback().verbose(message + " " + nfe.toString());
             	 getModuleFeedback().debug(message, nfe);
        	 }
        }

	}
}
