/*
 * Lets the user pick one or more constructs of a given ItemType from a searchable
 * ConstructTablePanel and hands back the choice. The constructor combines the caller's filter with
 * an InvalidConstructExclusionFilter and builds the UI. On each key release the search field
 * drives the table's TableSearcher, and a selection listener enables Choose and remembers
 * selections the user made in the list. Accept, cancel and reject all tear down the table panel
 * before delegating, and getProduction and the static prompt helpers read the selection once the
 * dialog is closed. An optional New button clears the search, creates a construct, then waits for
 * the table and selects it.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.org.apache.lucene.swing.models.TableSearcher;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.ui.swing.event.ExtendedMouseAdapter;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.lucene.queryParser.ParseException;

/**
 * This dialog presents the user with a search string TextField, a ConstructTablePanel
 *	that is populated with constructs of a particular ItemType, and "choose" and "cancel" 
 * 	buttons.  If the user cancels, this dialog produces null, otherwise it produces
 *  the selected constructs (as a Vector when multiple selection is allowed, else the
 * 	first selected construct).
 */
public class ConstructDialog extends AValidatableProducingModalDialog implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys, KWilyUserInterfaceConstants, KThornhillUserInterfaceConstants {

	private ThornhillUserInterface fThornhillUserInterface;
	private ConstructTablePanel fConstructTablePanel;
	private JButton fAcceptButton;
	/**
	 * Last non-empty selection made while a JList had focus; null until the user selects
	 * something, and used to restore the selection after the New button is pressed.
	 */
	private AThornhillConstruct[] fPreviouslySelectedConstructs;
	private IConstructFilter fConstructFilter;
	/**
	 * Chooses between a Vector and a single construct in getProduction; the same flag also sets
	 * the table panel's selection mode in buildUI.
	 */
	private boolean fAllowMultipleSelection;
	private String fConstructTypeName;
	private JTextField fSearchField;
	

	public ConstructDialog(IGenericServices aGenericServices, ThornhillUserInterface aThornhillUserInterface, Component aParentComponent, IConstructFilter aConstructFilter, ItemType aConstructType, String aLozalizedSubTitle, Boolean anAllowMultipleSelection, Boolean anAllowNewConstructCreation) {
		super(aGenericServices, aParentComponent);
		fThornhillUserInterface = aThornhillUserInterface;
		// The table applies both the caller's filter and an InvalidConstructExclusionFilter,
		// through one CompoundConstructFilter.
		fConstructFilter = new CompoundConstructFilter(aConstructFilter, new InvalidConstructExclusionFilter());
		fAllowMultipleSelection = anAllowMultipleSelection.booleanValue();
		fConstructTypeName = this.getThornhillUserInterface().getItemTypeName(aConstructType);
		String title = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("FormattedConstructDialogTitle", fConstructTypeName);		
		this.setTitle(title);
		
		// Must run after fConstructFilter and fConstructTypeName are set, because buildUI passes
		// the filter to the table panel and puts the type name in a label. Unboxing the Boolean
		// arguments throws NullPointerException if either is null.
		this.buildUI(aConstructType, aLozalizedSubTitle, anAllowMultipleSelection.booleanValue(), anAllowNewConstructCreation.booleanValue());
		fPreviouslySelectedConstructs = null;
	}


	private ThornhillUserInterface getThornhillUserInterface() {
		return fThornhillUserInterface;
	}

	/**
	 * Cancel, accept and reject each release the table panel before the superclass closes the
	 * dialog, so the panel is torn down on all three exit paths.
	 */
	protected void cancel() {
		this.tearDownMyself();
		super.cancel();
	}
	
	
	protected void accept() {
		this.tearDownMyself();
		super.accept();
	}
	
	
	protected void reject() {
		this.tearDownMyself();
		super.reject();
	}

	
	private void tearDownMyself() {
		fConstructTablePanel.tearDownConstructTablePanel();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Object getProduction() {
		// If the dialog was not accepted, or the selection is null, the result is null. With
		// multiple selection, three selected constructs become a Vector of three. Otherwise the
		// first construct is returned, or null if the array is empty.
		Object production = null;
		Object[] selectedConstructs = null;
		if (this.accepted()) {
			selectedConstructs = this.getSelectedConstructs();
			if (selectedConstructs != null) {
				if (fAllowMultipleSelection) {
					Vector selectedObjects = new Vector();
					for ( int i = 0; i < selectedConstructs.length; i++ )
					{
						selectedObjects.add( selectedConstructs[i] );
					}
					production = selectedObjects;
				} 
				else {
					if (selectedConstructs.length > 0) {
						production = selectedConstructs[0];
					}
				}
			}
		}
		return production;
	}

	
	private void buildUI(ItemType aConstructType, String aLozalizedSubTitle, boolean anAllowMultipleSelection, boolean anAllowNewConstructCreation) {
		// The domain column follows the nexus manager's shouldShowDomains setting.
		boolean showDomainColumn = this.getThornhillUserInterface().getAllManagersHandle().getNexusManager().shouldShowDomains();
		fConstructTablePanel = new ConstructTablePanel(getGenericServices(), this.getThornhillUserInterface(), fConstructFilter, aConstructType, anAllowMultipleSelection, showDomainColumn, true);
		fConstructTablePanel.setPreferredSize(new Dimension(400, 150));
		fConstructTablePanel.setMinimumSize(new Dimension(200, 75));
		// A double click accepts only when something is selected; see handleDoubleClick.
		fConstructTablePanel.addMouseListener(new ExtendedMouseAdapter() {
										public void mouseDoubleClicked(MouseEvent evt) {
											handleDoubleClick();
										}
									});
		// A click key, as KeyboardAccessDefinitions defines it, acts like a double click on press.
		// Press, release and typed events for that key are all consumed, so the same keystroke is
		// marked handled at every stage.
		fConstructTablePanel.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (KeyboardAccessDefinitions.isClickKey(e)) {
					handleDoubleClick();
					e.consume();
				}
			}

			public void keyReleased(KeyEvent e) {
				if (KeyboardAccessDefinitions.isClickKey(e)) {
					e.consume();
				}
			}

			public void keyTyped(KeyEvent e) {
				if (KeyboardAccessDefinitions.isClickKey(e)) {
					e.consume();
				}
			}
		});
		
		JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent evt) {
											cancel();
										}
									});
		fAcceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Choose"));
		fAcceptButton.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent evt) {
											accept();
										}
									});

		// Enter triggers Choose as the root pane's default button, but Choose starts disabled
		// until the selection listener sees a non-empty selection.
		this.getRootPane().setDefaultButton(fAcceptButton);
		
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		
		// If any Throwable occurs while finding the managing UI or building the creation action,
		// including a failed cast, it is logged verbosely and the dialog carries on without a New
		// button.
		if(anAllowNewConstructCreation)
		{
			try
			{
				AConstructManagerUserInterface uiToUse = (AConstructManagerUserInterface)getThornhillUserInterface().findManagingUserInterface(aConstructType);				
			
				IExtendedAction newConstructAction = uiToUse.getPromptAndCreateNewConstructAction(getSurrogateDialog(), aConstructType);															
				// The steps run in order: clear the search field and search state, prompt for and
				// create the construct, then wait for the table panel and select the new
				// construct.
				CompoundExtendedAction createAndSelectAction = new CompoundExtendedAction();
				createAndSelectAction.addExtendedAction(new ClearSearchAction());
				createAndSelectAction.addExtendedAction(newConstructAction);
				//The idea here is that a new construct was created.  So, now, once the manager is done creating a construct,
				//the system will make it's way back to the ConstructTablePanel, where the panel will update itself.  Once the
				//panel has done so, they construct will get selected.
				createAndSelectAction.addExtendedAction(this.fConstructTablePanel.getWaitAndSelectRConstructAction(new StateHelper(getContentPane(), 1)));
				// The compound button shows the same label as the underlying creation action.
				createAndSelectAction.IExtendedAction_setName(newConstructAction.IExtendedAction_getName());
				// The error-reporting wrapper reports failures of the compound action against the
				// surrogate dialog.
				ErrorReportingExtendedActionWrapper reporter = new ErrorReportingExtendedActionWrapper(this.getGenericServices(), this.getSurrogateDialog(), createAndSelectAction);
				JButton button = new JButton(reporter);
				toolBar.add(button);
				
				//Restore the previous construct selection once the table panel regains focus.
				button.addActionListener( new RestoreConstructListSelectionActionListener() );
				
				// The last toolbar component here is the New button just added, because Choose and
				// Cancel are added only afterwards.
				WilyUIUtilities.setLocalizedMnemonic(
					(AbstractButton) toolBar.getComponent(toolBar.getComponentCount() - 1),
					"ConstructDialogNewButtonMnemonic",
					getStringLocalizer() );				
				
			}
			catch(Throwable aThrowable)
			{
				getModuleFeedback().verbose(aThrowable);
			}
		}

		toolBar.add(fAcceptButton);
		toolBar.add(cancelButton);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(toolBar, BorderLayout.EAST);
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.setBorder( kStandardDialogBorder );
		
		// A read-only, unfocusable red text area that blends with the background and shows
		// search-expression parse errors.
		final JTextArea errorFeedback = new JTextArea();
		errorFeedback.setLineWrap(true);
		errorFeedback.setEditable(false);
		errorFeedback.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		errorFeedback.setBackground(contentPane.getBackground());
		errorFeedback.setForeground(Color.RED);
		errorFeedback.setFocusable(false);
		
		// The subtitle becomes a titled border on the table only when it is non-null and
		// non-empty.
		if((aLozalizedSubTitle != null) && (aLozalizedSubTitle.length() > 0)){
			fConstructTablePanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEmptyBorder(), aLozalizedSubTitle));		
		}
		
		JLabel searchLabel = 
			addLabel(contentPane, getStringLocalizer().IStringLocalizer_getLocalizedString("ConstructDialogSearchLabel"));
		contentPane.add(Box.createRigidArea(new Dimension(0,5)));
		
		final TableSearcher tableSearcher = fConstructTablePanel.getTableSearcher();		
		fSearchField = new JTextField();
		// Every key release re-runs the search with the trimmed text plus '*', so "abc " becomes
		// the query "abc*". Blank text calls search(null), and any successful call clears the
		// error text.
		fSearchField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				String search = fSearchField.getText().trim();
				try {
					if (search.length() > 0) {
						tableSearcher.search(search + '*');
					} else {
						tableSearcher.search(null);
					}
					errorFeedback.setText(null);
				} catch (ParseException ex) {
					// If the query cannot be parsed, the error is logged, the system beeps and a
					// localized message appears in the feedback area, while the table keeps its
					// previous results.
					getModuleFeedback().error(Messages.getString("ConstructDialog.ExpressionParsingError_Log")); //$NON-NLS-1$
					getModuleFeedback().debug(ex);
					Toolkit.getDefaultToolkit().beep();
					errorFeedback.setText(getStringLocalizer().IStringLocalizer_getLocalizedString("LuceneTableSearcherParseError"));					
				} 				
			}
		});
		// Linking each label to its component gives the field and the table an accessible name.
		searchLabel.setLabelFor(fSearchField);
		contentPane.add(fSearchField);
		contentPane.add(Box.createRigidArea(new Dimension(0,5)));
			
		JLabel matchingLabel = 
			addLabel(contentPane, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("FormattedConstructDialogMatchingLabel", fConstructTypeName));
		matchingLabel.setLabelFor(fConstructTablePanel);
		contentPane.add(Box.createRigidArea(new Dimension(0,5)));
		contentPane.add(fConstructTablePanel);
		contentPane.add(Box.createRigidArea(new Dimension(0,5)));
		contentPane.add(errorFeedback);		
		contentPane.add(Box.createRigidArea(new Dimension(0,5)));
		contentPane.add(buttonPanel);

		getContentPane().add(contentPane);
		
		// Choose stays disabled until SelectionListener reports a non-empty selection.
		fAcceptButton.setEnabled(false);
		fConstructTablePanel.addListSelectionListener(new SelectionListener());

	}
	
	
	/**
	 * Keeps the Choose button enabled exactly when the selection is non-empty. It records the
	 * selection as the one to restore only when a JList owns focus.
	 */
	private class SelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent event) {
			// Intermediate events during a drag are skipped; only the settled selection counts.
			if (event.getValueIsAdjusting()) {
				return;
			}
			
			//If the focus is on the list, then this event was caused by a user interaction, otherwise it was 
			//triggered because the selection is being restored, but isn't really up to date.  So, if the
			//construct list doesn't have focus, leave the restored selection intact.
			AThornhillConstruct[] selection = fConstructTablePanel.getSelectedConstructs();
			if(selection != null && selection.length != 0)
			{
				if(SwingUtilities.findFocusOwner(getContentPane()) instanceof JList)
				{
					fPreviouslySelectedConstructs = selection;
				}
			}
			if(selection.length != 0)
			{
				fAcceptButton.setEnabled(true);
			}
			else
			{
				fAcceptButton.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * The label sits on the west side of its own BorderLayout panel, so it stays left-aligned in
	 * the vertical stack. The label is returned so the caller can call setLabelFor.
	 */
	private JLabel addLabel(JPanel panel, String labelText) {
		JLabel label = new JLabel(labelText, JLabel.LEFT);
		JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(label, BorderLayout.WEST);
		panel.add(labelPanel);
		return label;
	}
	
	
	/**
	 * Accepting goes through accept(), so the table panel is torn down as on the Choose path;
	 * nothing happens when the selection is empty.
	 */
	private void handleDoubleClick() {
		AThornhillConstruct[] current = this.getSelectedConstructs();
		if (current.length != 0) {
			this.accept();
		}
	}

	
	/**
	 * First step of the New button's compound action: it empties the search field and resets the
	 * searcher's state.
	 */
	private class ClearSearchAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 8116156074939356630L;

		protected void doTriggerAction(ActionEvent actionEvent)
				throws ExtendedActionException {
			// Clear search field
			fSearchField.setText(null);
			// clear search results
			fConstructTablePanel.getTableSearcher().clearSearchingState();
		}
	}
	
	
	/**
	 * Selects the construct that was selected before the user interacted with a button in the 
	 * 	prompt/create/select construct ui.
	 *
	 */
	private class RestoreConstructListSelectionActionListener implements java.awt.event.ActionListener
	{

		/**
		 * Attached to the New button. When a selection has been recorded, it arranges for that
		 * selection to be put back the next time the table panel gains focus.
		 */
		public RestoreConstructListSelectionActionListener(){}

		public void actionPerformed(ActionEvent e) {
			
			//If there's never been a selection, then we can't do this.
			if(ConstructDialog.this.fPreviouslySelectedConstructs == null)
			{
				return;
			}

			// Each press adds a new one-shot focus listener, and each one removes itself after its
			// first focus gain.
			ConstructDialog.this.fConstructTablePanel.addFocusListener(
				new FocusRestoredToPanel(ConstructDialog.this.fConstructTablePanel) );
		}
		
		private class FocusRestoredToPanel extends FocusAdapter
		{
			private JPanel fPanel;
			
			public FocusRestoredToPanel(JPanel aPanel)
			{
				this.fPanel = aPanel;
			}
			
			/**
			 * Restores the remembered selection, then unregisters itself, so the restore happens
			 * once per button press.
			 */
			public void focusGained(FocusEvent e)
			{
				ConstructDialog.this.fConstructTablePanel.setSelectedConstructs(
						ConstructDialog.this.fPreviouslySelectedConstructs);
				this.fPanel.removeFocusListener(this);
			}
		}//end class FocusRestoredToPanel
	}//end class RestoreConstructListSelectionActionListener	
	

	/**
	 * Delegates to the table panel; the static helpers call this after the dialog has closed.
	 */
	public AThornhillConstruct[] getSelectedConstructs() {
		return fConstructTablePanel.getSelectedConstructs();
	}

	
	/**
	 * Answer the single construct "chosen" by the user in a dialog anchored at aComponent, or null
	 * if nothing was chosen.  aConstructFilter is used for further refining the choice of constructs.
	 * aConstructType specifies the type of construct that the constructs being chosen must comply with.
	 */
	public static AThornhillConstruct promptUserForSingleConstruct(IGenericServices aGenericServices, ThornhillUserInterface aThornhillUserInterface, JComponent aComponent, IConstructFilter aConstructFilter, ItemType aConstructType, String aLozalizedSubTitle, boolean anAllowNewConstructCreation) {
		
		// Multiple selection is turned off. The dialog is shown, and once packAndShow returns, its
		// accepted state decides whether the selection is read.
		ConstructDialog dialog = new ConstructDialog(aGenericServices, aThornhillUserInterface, aComponent, aConstructFilter, aConstructType, aLozalizedSubTitle, Boolean.FALSE, new Boolean(anAllowNewConstructCreation));
		dialog.packAndShow();
		
		AThornhillConstruct[] constructs = null;
		if (dialog.accepted()) {
			constructs = dialog.getSelectedConstructs();
		}
		
		// Returns the first selected construct, or null when the dialog was not accepted or
		// nothing was selected.
		if ((constructs != null) && (constructs.length > 0)) {
			return constructs[0];
		}
		
		return null;
	}


	/**
	 * Convenience overload with no subtitle and new-construct creation allowed.
	 */
	public static  AThornhillConstruct promptUserForSingleConstruct(IGenericServices aGenericServices, ThornhillUserInterface aThornhillUserInterface, JComponent aComponent, IConstructFilter aConstructFilter, ItemType aConstructType) {
		return promptUserForSingleConstruct(aGenericServices, aThornhillUserInterface, aComponent, aConstructFilter, aConstructType, "", true);
	}
	
	
	/**
	 * Answer the multiple constructs "chosen" by the user in a dialog anchored at aComponent.
	 * aConstructFilter is used for further refining the choice of constructs.  aConstructType
	 * specifies the type the constructs being chosen must comply with.
	 */
	public static AThornhillConstruct[] promptUserForMultipleConstructs(IGenericServices aGenericServices, ThornhillUserInterface aThornhillUserInterface, IConstructFilter aConstructFilter, JComponent aComponent, ItemType aConstructType) {
		// Multiple selection and new-construct creation are both on. The whole selection array is
		// returned when the dialog is accepted, otherwise null.
		ConstructDialog dialog = new ConstructDialog(aGenericServices, aThornhillUserInterface, aComponent, aConstructFilter, aConstructType, "", Boolean.TRUE, Boolean.TRUE);
		dialog.packAndShow();
		
		AThornhillConstruct[] constructs = null;
		if (dialog.accepted()) {
			constructs = dialog.getSelectedConstructs();
		}

		if (constructs != null) {
			return constructs;
		}
		
		return null;
	}

}
