/*
 * Builds the Swing panel shown in the login dialog: editable combo boxes for host, port and user,
 * a password field, Connect, Defaults and Exit buttons, a wrapping status area and a logo.
 * Starting values come from the NexusLocator, are replaced by any defaults saved in an Eclipse
 * preferences node, and, when autofill is on, the combo lists are filled from a HistoryHelper.
 * Pressing Connect validates the fields on the event thread, disables the button and starts a
 * LoginHandler thread. That thread records the entries in history, calls the NexusManager login
 * and, on failure, posts a message and re-enables Connect. A connection listener registered with
 * the manager reports progress in the status area, and teardown unregisters it and flushes the
 * history.
 */
package com.dorratra.introscope.console.thornhill.ui.nexus;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.manager.nexus.ConnectionFailedException;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.WorkstationNexusManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.LoginDialog;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.ui.WilyLogoAndIntroscopeTitlePanel;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJComboBox;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.IntegerExtendedJComboBox;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.ui.swing.layout.YAlignedTitleComponentPairsPanel;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.history.HistoryHelper;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This class is the main panel appearing in the dialog used to either connect
 * to the EM server for the first time, after a disconnect or after a failed
 * login attempt.
 * 
 */
class NexusLoginPanel extends JPanel implements KThornhillConsoleStringsKeys, 
                                                KThornhillUserInterfaceConstants, KValidationConstants
{

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -7393723879911212990L;

    private final static String kLoginHistoryFileName = "login.history";
    /**
     * Used as the name of a preferences node under "configuration" (see the constructor), not
     * opened as a file path in this class.
     */
    private final static String kLoginDefaultsFileName = "login.defaults";
    
    /**
     * The same key strings index both the HistoryHelper lists and the saved defaults node, so a
     * key's history and its default always refer to the same field.
     */
    private final static String kHostKey = "host";
    private final static String kPortKey = "port";
    private final static String kUserPrefix = "user";

	/**
	 * Values moved to the top of each list when autofill is on. Host and port are first taken from
	 * the NexusLocator and then replaced by any saved defaults in loadDefaults. The user has no
	 * locator source, so it stays null unless a user default was saved.
	 */
	private String fDefaultHost;
	private String fDefaultPort;
	private String fDefaultUser;

	private HistoryHelper            fHistoryHelper;
    private IEclipsePreferences    fLoginDefaultPreferences;	
		
    private ExtendedJComboBox           fServerNameBox;
    private IntegerExtendedJComboBox    fPortNumberBox;
    private JPasswordField              fPasswordField;
    private JButton                     fConnectButton;
    private JButton                     fExitButton;
    private JButton                     fDefaultsButton;
    /**
     * Parsed with Boolean.parseBoolean, so any value other than "true" (case ignored), including
     * null, turns autofill off. The combos then start empty and are never reloaded from history.
     */
    private boolean                     fAutoFillEnable;
    private WilyLogoAndIntroscopeTitlePanel fLogoPanel;
    
    private BorderedStatusPanel         fStatusPanel;
    
    /**
     * Declared as ExtendedJFrame but always assigned the NexusLoginDialog passed to the
     * constructor, which BorderedStatusPanel relies on when it casts it back.
     */
    private ExtendedJFrame              fLoginDialog;
 
    private IGenericServices            fGenericServices;
    private NexusUserInterface          fNexusUI;

    
    /**
     * Holds the registration returned by addConnectionListener, so teardown can close it.
     */
    private final CloseableTracker      fCloseableTracker;    
       
	/**
	 * Failed-login throttle. From the third failure onward, the worker waits 3 seconds before
	 * re-enabling Connect. The counter is reset only when the panel is constructed.
	 */
	private final int  kMaximumNumberOfFailedLogin                    = 3;
	private final int  kNumberOfSecondsToSleepAfterManyFailedLogin    = 3;
	private       int  fNumberOfFailedLogin                           = 0;
 
    // ==========
    // Constructor
    // ==========
    public NexusLoginPanel( IGenericServices genericServices, NexusLocator nexusLocator, NexusUserInterface nexusUI,PreferencesManager manager, NexusLoginDialog loginDialog) {
    	super();
    	
    	fGenericServices = genericServices;
    	fCloseableTracker = new CloseableTracker(genericServices.IGenericServices_getModuleFeedback());
    	fNexusUI = nexusUI;
    	fLoginDialog = loginDialog;
    	
    	fDefaultHost = nexusLocator.getNexusHostName();
    	fDefaultPort = nexusLocator.getNexusPortString();
    	fAutoFillEnable = Boolean.parseBoolean(nexusLocator.getNexusAutofillEnabled());
    	fNumberOfFailedLogin                = 0;  // No failed login yet
        fHistoryHelper = new HistoryHelper(kLoginHistoryFileName); 	 
        // Saved defaults live in the node configuration/login.defaults of the Eclipse preferences
        // service. saveDefaults flushes this node.
        fLoginDefaultPreferences = (IEclipsePreferences) Platform.getPreferencesService().getRootNode().node("configuration").node(kLoginDefaultsFileName);
        	        
        // The listener's status updates are posted to the event thread through setStatusTextAsync.
        fCloseableTracker.addCloseable(nexusUI.getNexusManager().addConnectionListener(new LoginDialogConnectionListener()));
        
        try {
        	// A failure while building the UI is only logged at verbose level, and construction
        	// continues.
        	initUI();
            
	    } catch( Exception e) {
	    	fNexusUI.getModuleFeedback().verbose(e);
	    }
        
        // now, load the saved login defaults
        loadDefaults();
    	
        // remove the default entries from the history
    	// so they don't appear twice
    	fServerNameBox.removeItem(fDefaultHost);
    	fPortNumberBox.removeItem(fDefaultPort);
    	fNameComboBox.removeItem(fDefaultUser);
    	
        // reset them to be at the top with the defaults...
        // taking into account whether autofill is enabled
        if (fAutoFillEnable) {
        	// A null or empty host or user is skipped so the list gets no blank first entry. The
        	// port is inserted without this check.
        	if (fDefaultHost != null) {
        		if (!fDefaultHost.equals("")) {
        			fServerNameBox.insertItemAt(fDefaultHost, 0);
        		}
        	}            	
        	fPortNumberBox.insertItemAt(fDefaultPort, 0);
        	if (fDefaultUser != null) {
        		if (!fDefaultUser.equals("")) {
        			fNameComboBox.insertItemAt(fDefaultUser, 0);
        		}
        	}
        	
        	// make the first items be selected by default.
        	if ( fServerNameBox.getItemCount() > 0) {
        	  fServerNameBox.setSelectedIndex(0);
        	}
        	if ( fPortNumberBox.getItemCount() > 0) {
        	  fPortNumberBox.setSelectedIndex(0);
        	}        	
        	if ( fNameComboBox.getItemCount() > 0) {
        	  fNameComboBox.setSelectedIndex(0);
        	}
        }
    }
    
    /**
     * a helper method
     */
	private void loadDefaults() {
					
		String host = fLoginDefaultPreferences.get(kHostKey, null);
		String port = fLoginDefaultPreferences.get(kPortKey, null);
		String user = fLoginDefaultPreferences.get(kUserPrefix,null);
		
		if (host != null) {
			fDefaultHost = host;
		} 
		if (port != null) {
			fDefaultPort = port;
		}
		if (user != null) {
			fDefaultUser = user;
		}
	}
    
    /**
     * A helper method
     */
	private void saveDefaults() {
		fLoginDefaultPreferences.put (kHostKey, String.valueOf(
				fServerNameBox.getSelectedItem()).trim());
		fLoginDefaultPreferences.put (kPortKey, String.valueOf(
				fPortNumberBox.getSelectedItem()).trim());
		fLoginDefaultPreferences.put(kUserPrefix, String.valueOf(
				fNameComboBox.getSelectedItem()).trim());
		
		try {
			fLoginDefaultPreferences.flush();
		} catch (BackingStoreException bse) {
			getModuleFeedback().debug(bse);
		}
	}
	
    /**
     * Status changes requested by the connection listener go through here so the label is only
     * touched on the event thread.
     */
    private void setStatusTextAsync(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
            	fStatusPanel.setStatusText(text);
            }
        });
    }
 
    // ======================
    // Private Access Methods
    // ======================

    private NexusUserInterface getNexusUserInterface() {
        return fNexusUI;
    }
    
    private IGenericServices getGenericServices() {
        return fGenericServices;
    }
    
    private NexusManager getNexusManager() {
        return (getNexusUserInterface().getNexusManager());
    }

    private ThornhillUserInterface getThornhillUserInterface() {
        return (getNexusUserInterface().getThornhillUserInterface());
    }
    
    private IModuleFeedbackChannel getModuleFeedback() {
        return (getGenericServices().IGenericServices_getModuleFeedback());
    }    

    public IStringLocalizer getStringLocalizer() {
        return (getGenericServices().IGenericServices_getStringLocalizer());
    }
    
    /**
     * @return JButton which is the default one for this panel.
     */
    public JButton getDefaultButton() {
    	return (fConnectButton);
    }

	/**
	 * Fixed pixel height of the status scroll area and its vertical scroll step, used by the
	 * scroll pane overrides in initUI.
	 */
	private final int HEIGHT_STATUS_PANEL = 70;
	private final int SCROLL_INCREMENT_STATUS_PANEL = 25;

    // ==========================
    // Instance Attributes
    // ==========================
    
    /**
     * The component which handles the login request
     */
    private LoginHandler fLoginHandler;
    
    /**
     * The JComboBox box for the name, derives from JComboBox
     */
    private ExtendedJComboBox fNameComboBox;
    
    /**
	 * This is the setup dimensions for the login screen.
	 */
	public static final Dimension kLoginScreenDimensions = new Dimension( 540, 300);
    
    
	/**
	 * This method controls the creation of the main login UI.
	 */
	private void initUI() {
		
	    // Minimum, maximum and preferred size are all 540x300, so the panel keeps a fixed size
	    // under any layout.
	    setMaximumSize(kLoginScreenDimensions);
  		setPreferredSize(kLoginScreenDimensions);
		setMinimumSize(kLoginScreenDimensions);
		
		final IStringLocalizer local = getStringLocalizer();

		
        final TitleComponentPair[] pairs = new TitleComponentPair[4];
        
        fPasswordField = new JPasswordField(12);
        
        // Depends on fAutoFillEnable and fHistoryHelper, which the constructor sets before calling
        // initUI.
        initComboBoxes();
        
        final String serverNameTitle = local.IStringLocalizer_getLocalizedString("Login_Server_Name_Prompt");
        pairs[0] = new TitleComponentPair(serverNameTitle, fServerNameBox); 
        
        final String portNumberTitle = local.IStringLocalizer_getLocalizedString("Login_Port_Number_Prompt");
        pairs[1] = new TitleComponentPair(portNumberTitle, fPortNumberBox); 
        
        final String usernameTitle = local.IStringLocalizer_getLocalizedString("Login_User_Name_Prompt");
        pairs[2] = new TitleComponentPair(usernameTitle, fNameComboBox);
        // Only the user and password rows are stretched horizontally; host and port keep their
        // preferred width.
        pairs[2].setComponentFill(GridBagConstraints.HORIZONTAL);
        
        final String passwordPrompt = local.IStringLocalizer_getLocalizedString("Login_Password_Prompt");
        pairs[3] = new TitleComponentPair(passwordPrompt, fPasswordField);
        pairs[3].setComponentFill(GridBagConstraints.HORIZONTAL);
		
		fDefaultsButton = new JButton(local.IStringLocalizer_getLocalizedString("Login_Defaults_Button_Name"));
		WilyUIUtilities.setLocalizedMnemonic(fDefaultsButton, "Login_Defaults_Button_Mnemonic", local);
	  	// The Defaults button asks for confirmation before overwriting the saved host, port and
	  	// user.
	  	fDefaultsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e) {
				
				// pop up a dialog...
	        	SwingAssertion.assertSwingSafe();
	        	
	        	
	    		final String dialogTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Confirm_Host_Port_Title");
	    		final String dialogPrompt = getStringLocalizer().IStringLocalizer_getLocalizedString ("Login_Confirm_Host_Port_Prompt");
	        	
	    		String okLbl = getStringLocalizer().IStringLocalizer_getLocalizedString("Confirm_OK");
	    		String cancelLbl = getStringLocalizer().IStringLocalizer_getLocalizedString("Confirm_Cancel");
	    		String[] options = new String[] {okLbl, cancelLbl};

	    		// Cancel is passed as the initial option. OK_OPTION equals 0, the index of the OK
	    		// label in options, so choosing OK is what triggers saveDefaults.
	    		int answer = WilyJDialog.showOptionDialog( getGenericServices(),NexusLoginPanel.this, dialogPrompt, dialogTitle,
	                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
	                     WilyUIUtilities.getStandardInformationIcon(),
	                     options, options[1]);
	    		
				  if (answer == JOptionPane.OK_OPTION) {
					  saveDefaults();
				  } 
				}   	
	  		});
		
		final YAlignedTitleComponentPairsPanel connectionInfoPanel = 
            (YAlignedTitleComponentPairsPanel)TitleComponentPairsPanelFactory.getYAlignedTitleComponentPairsPanel(
                    pairs, getStringLocalizer());
        
		
		final JPanel buttonsPanel = new JPanel();
		
		fConnectButton = new JButton(local.IStringLocalizer_getLocalizedString("Login_Connect_Button_Name"));
    	WilyUIUtilities.setLocalizedMnemonic(fConnectButton, "Login_Connect_Button_Mnemonic", local);
    	// Connect delegates to logInPressed. It is also what getDefaultButton returns, so the
    	// dialog's default-button key leads to the same checks.
    	fConnectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logInPressed(e);
			}
    	});
    	
    	fExitButton = new JButton(local.IStringLocalizer_getLocalizedString("Login_Exit_Button_Name"));
    	WilyUIUtilities.setLocalizedMnemonic(fExitButton, "Login_Exit_Button_Mnemonic", local);
    	// Exit uses the confirming exit action, extended with a history flush and a bounded wait
    	// for the login worker.
    	WilyUIUtilities.setActionForButton(getExitAndFlushHistoryAction(), fExitButton); 
    	
    	// buttonsPanel keeps JPanel's default FlowLayout, so the buttons are laid out in the order
    	// added: Connect, Defaults, Exit.
    	buttonsPanel.add(fConnectButton, BorderLayout.EAST);
    	buttonsPanel.add(fDefaultsButton, BorderLayout.CENTER);
    	buttonsPanel.add(fExitButton, BorderLayout.WEST);

        // This subclass scrolls back to the top after every text change, so the start of a long
        // message is what shows in the two-row area.
        fStatusPanel = new BorderedStatusPanel(local.IStringLocalizer_getLocalizedString("Login_Please_Connect_Status_Message")) {
            /**
			 * serial version UID
			 */
			private static final long serialVersionUID = -4010608732699312902L;

			@Override
			public void setStatusText(final String text) {
                super.setStatusText(text);
                setSelectionToTop();
            }
        };

		// add a scroller
		final JScrollPane statusScrollPane = new JScrollPane(fStatusPanel) {
				/**
				 * Serial version UID
				 */
				private static final long serialVersionUID = -6305184661256123153L;

				// The maximum and preferred heights are pinned to HEIGHT_STATUS_PANEL, and the
				// preferred width follows the status panel. The area therefore never grows
				// vertically and scrolls instead when the text is long.
				@Override
				public Dimension getMaximumSize() {
					final Dimension maximumSize = super.getMaximumSize();
					maximumSize.height = HEIGHT_STATUS_PANEL;
					return maximumSize;
				}
				
				@Override
				public Dimension getPreferredSize() {
					final Dimension preferredSize = super.getPreferredSize();
					preferredSize.height = HEIGHT_STATUS_PANEL;
					preferredSize.width = fStatusPanel.getPreferredSize().width;
					return preferredSize;
				}
			};
			
			// set increment
			statusScrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_INCREMENT_STATUS_PANEL);
			statusScrollPane.setBorder(null);
			
		fLogoPanel = new WilyLogoAndIntroscopeTitlePanel(getGenericServices());
		// Shows the release and build string of the running console under the logo.
		fLogoPanel.addTextToCopyrightPanel(getThornhillUserInterface().getVersion().IVersion_getReleaseAndBuildString(getStringLocalizer()));
		 
		final JPanel rightSidePanel = new JPanel();
		
		rightSidePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		final JPanel connectionPanelInner = new JPanel();
		
		connectionPanelInner.setLayout(new BorderLayout());
		connectionPanelInner.add(connectionInfoPanel, BorderLayout.NORTH);
		connectionPanelInner.add(Box.createVerticalGlue(), BorderLayout.CENTER);
		
		final JPanel connectionPanel = new JPanel();
		
		connectionPanel.setLayout(new BorderLayout());
		connectionPanel.add(Box.createVerticalStrut(20), BorderLayout.NORTH);
		connectionPanel.add(connectionPanelInner, BorderLayout.CENTER);
		
		// On the right side, the status area is on top, the fields are in the centre and the
		// buttons are at the bottom. The vertical strut and glue keep the fields near the top.
		rightSidePanel.setLayout(new BorderLayout());
		rightSidePanel.add(statusScrollPane, BorderLayout.NORTH);
		rightSidePanel.add(connectionPanel, BorderLayout.CENTER);
		rightSidePanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		final JPanel leftSidePanel = new JPanel();
		leftSidePanel.setLayout(new BoxLayout(leftSidePanel, BoxLayout.Y_AXIS));
		leftSidePanel.add(fLogoPanel);

		// The right side holds all controls; the logo panel fills the left.
		setLayout(new BorderLayout());
		add(rightSidePanel, BorderLayout.EAST);
		add(leftSidePanel, BorderLayout.WEST);

    }
    
	    
	 /**
	  * With autofill on, each box is seeded with the HistoryHelper list for its key; otherwise it
	  * starts empty. All three are editable so new values can be typed.
	  */
	 private void initComboBoxes() {
	        if(fAutoFillEnable) {
            fServerNameBox = new ExtendedJComboBox(getGenericServices(),
                    fHistoryHelper.pop(kHostKey));
            fPortNumberBox = new IntegerExtendedJComboBox(getGenericServices(),
                    fHistoryHelper.pop(kPortKey));
            fNameComboBox = new ExtendedJComboBox(getGenericServices(),
                    fHistoryHelper.pop(kUserPrefix));
        } else {
            fServerNameBox = new ExtendedJComboBox(getGenericServices());
            fPortNumberBox = new IntegerExtendedJComboBox(getGenericServices());
            fNameComboBox = new ExtendedJComboBox(getGenericServices());
        }
        fNameComboBox.setColumns(12);
        fNameComboBox.setEditable(true);
         
        
	 	//servernamebox setting
	 	 
        fServerNameBox.setColumns(12);
 		fPortNumberBox.setColumns(12);
 		        
        fServerNameBox.setEditable(true);
        fPortNumberBox.setEditable(true);    
	    }
	 
    /**
     * Called on the event thread after the worker has pushed the new entries, so the lists show
     * the updated history. Does nothing when autofill is off.
     */
    private void resetComboItemsFromHistory() {
       if(fAutoFillEnable) {
	        resetComboBoxModel(fServerNameBox, new DefaultComboBoxModel(
	                fHistoryHelper.pop(kHostKey)));
	        resetComboBoxModel(fPortNumberBox, new DefaultComboBoxModel(
	                fHistoryHelper.pop(kPortKey)));
	        resetComboBoxModel(fNameComboBox, new DefaultComboBoxModel(
	                fHistoryHelper.pop(kUserPrefix)));
	      }
    }
    
    
    /**
     * The selection is read before setModel because the new model brings its own selection.
     * Restoring it on an editable combo keeps a typed value even if the new list lacks it.
     */
    private void resetComboBoxModel(ExtendedJComboBox comboBox, DefaultComboBoxModel comboBoxModel)
    {
        final Object selectedItem = comboBox.getSelectedItem();
        comboBox.setModel(comboBoxModel);
        if(selectedItem != null) {
            comboBox.setSelectedItem(selectedItem);
        }
    }


    
  /**
   * Any BackingStoreException from the flush is only logged at debug level.
   */
  private void flushAndCloseHistory() {
      try {
          fHistoryHelper.flush();
      } catch (final BackingStoreException ie) {
          getModuleFeedback().debug(ie);
      }
  }
  
  
    /**
     * Inserts the flush action at position 1 of the compound exit action from
     * ThornhillUserInterface, so exiting through this panel also writes the login history.
     */
    IExtendedAction getExitAndFlushHistoryAction() {
    	final CompoundExtendedAction exitAndFlushHistoryAction = getThornhillUserInterface().getConfirmingExitAction(getGenericServices(), this);
        exitAndFlushHistoryAction.addExtendedAction(getFlushAndCloseHistoryAction(), 1);
        return (IExtendedAction) exitAndFlushHistoryAction;
    }
    
    private IExtendedAction getFlushAndCloseHistoryAction() {
        return new AOneWayExtendedAction() {
            /**
			 * Serial version UID
			 */
			private static final long serialVersionUID = -5182007931909257579L;

			// History is flushed first, so it is written even when the exit below is forced. With
			// no worker ever started, nothing else happens here.
			public void doTriggerAction(final ActionEvent actionEvent) {
                flushAndCloseHistory();
                if(fLoginHandler != null) {
                    try {
                        // give the login worker a few seconds, then force the exit if it is still running
                        fLoginHandler.join(3000);
                        if (fLoginHandler.isAlive()) {
                        	// Ends the JVM outright if the login worker is still running after the
                        	// 3000 ms join.
                        	System.exit(0);
                        }
                    } catch (final InterruptedException e) {
                        getModuleFeedback().verbose(e);
                    }
                }                
            }            
        };           
    }
    
    
    /**
     * The isEnabled check ignores further presses while a worker runs, because Connect stays
     * disabled until a failure path re-enables it. LoginHandler is constructed here, on the event
     * thread, so it reads the combo selections there.
     */
    private void logInPressed(final ActionEvent e) {
    	SwingAssertion.assertSwingSafe();
    	
        if(fConnectButton.isEnabled() && validateLoginFields()) {
            fConnectButton.setEnabled(false);
            fConnectButton.requestFocusInWindow();
            fStatusPanel.setStatusText(getStringLocalizer().IStringLocalizer_getLocalizedString("Login_In_Progress_Status_Message"));
            fLoginHandler = new LoginHandler();
            fLoginHandler.start();
        }
    }
    
    /**
     * Prompt user for server, port, and username
     * @return boolean value to determine if the the inputs are valid or not
     */
    private boolean validateLoginFields() {

        final IStringLocalizer local = getStringLocalizer();
    	boolean validateFlag;
    	
    	final Icon icon = WilyUIUtilities.getStandardWarningIcon();
    	
    	// no machine name
        try {
        	fServerNameBox.IValidatable_validate(1);
        } catch (final ValidationException e) {
            final String noHostSpecified = local.IStringLocalizer_getLocalizedString("Login_No_Host_Prompt");
            final String noHostSpecifiedTitle = local.IStringLocalizer_getLocalizedString("Login_No_Host_Prompt_Title");
            WilyJDialog.showMessageDialog(
                    getGenericServices(),
                    this,
                    noHostSpecified,
                    noHostSpecifiedTitle,
                    JOptionPane.WARNING_MESSAGE, icon);            
            return false;
        }
        
        // no port number
        try {
        	fPortNumberBox.IValidatable_validate(1);
        } catch (final ValidationException e) {
            final String noPortSpecified = local.IStringLocalizer_getLocalizedString("Login_No_Port_Prompt");
            final String noPortSpecifiedTitle = local.IStringLocalizer_getLocalizedString("Login_No_Port_Prompt_Title");
            WilyJDialog.showMessageDialog(
                    getGenericServices(),
                    this,
                    noPortSpecified,
                    noPortSpecifiedTitle,
                    JOptionPane.WARNING_MESSAGE, icon);            
            return false;
        }
        
        // no user name
    	try {
    		fNameComboBox.IValidatable_validate(1);
    		validateFlag = true;  
    	}
    	catch (final ValidationException e) {
            final String noPortSpecified = local.IStringLocalizer_getLocalizedString("Login_No_User_Name_Prompt");
            final String noPortSpecifiedTitle = local.IStringLocalizer_getLocalizedString("Login_No_User_Name_Prompt_Title");
            WilyJDialog.showMessageDialog(
                    getGenericServices(),
                    this,
                    noPortSpecified,
                    noPortSpecifiedTitle,
                    JOptionPane.WARNING_MESSAGE, icon);            
            return false;
    	}

        // the password is not checked, an empty password is allowed
    	
        return validateFlag;
    }

    /**
     * Resolves the message key with the given localizer and then follows the same failure path as
     * the overload below.
     */
    private void updateStatusAndReenableLoginAsync(final String errorMessageKey, final IStringLocalizer localizer) {
        final String errorMessage = localizer.IStringLocalizer_getLocalizedString(errorMessageKey);
        updateStatusAndReenableLoginAsync(errorMessage);
    }
    
    /**
     * Runs on the login worker and counts every failure. Example: failures 1 and 2 re-enable
     * Connect at once. Failure 3 and every later one first clears the status and sleeps 3000 ms on
     * the worker, so the UI stays responsive while further attempts wait. An interrupt only cuts
     * the wait short.
     */
    private void updateStatusAndReenableLoginAsync(final String errorMessage) {
    	if ((++fNumberOfFailedLogin) >= kMaximumNumberOfFailedLogin) {
    		try {
    			fStatusPanel.setStatusText("");
    			Thread.sleep(kNumberOfSecondsToSleepAfterManyFailedLogin * 1000);
    		} catch (final InterruptedException ie) {
    			// do nothing
    		}
    	}
        // The message and the re-enabled button are applied on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
                fStatusPanel.setStatusText(errorMessage);
                fConnectButton.setEnabled(true);
            }
        });
    }
        
    /**
     * Closes the tracked listener registration so the panel stops receiving connection events,
     * then writes the history.
     */
    public void teardown() {
        fCloseableTracker.closeAll();
        flushAndCloseHistory();
    } 


    
    // =====
    // Inner Classes
    // =====
    
    
    private class BorderedStatusPanel extends JPanel {
        /**
		 * Serial version UID 
		 */
		private static final long serialVersionUID = -8618496088411295891L;
		/**
		 * Text area that displays the status; BorderedStatusPanel forwards all text changes to it.
		 */
		private WrappingLabel fLabel;
        public BorderedStatusPanel(final String text) {
            // The initial status text must be non-null; the assertion checks this at construction.
            Assertion.wilyAssert(text != null, Messages.getString("NexusLoginPanel.LabelPanelError_Log")); //$NON-NLS-1$
            fLabel = new WrappingLabel();
            fLabel.setText(text);
            setLayout(new BorderLayout());
            add(fLabel, BorderLayout.CENTER);
        }
        
        /**
         * Besides the label, the same text is passed to the dialog's accessible context so
         * assistive tools see status changes. The cast holds because the constructor always stores
         * a NexusLoginDialog.
         */
        public void setStatusText(final String text) {
        	fLabel.setText(text);
        	((NexusLoginDialog) fLoginDialog).resetAccessibleConttext(text);
        }
        
        public void setSelectionToTop() {
            // select(0,0) puts the caret at the start, so the enclosing scroll pane shows the
            // first line.
            fLabel.select(0,0);
        }
            
        
        /**
         * A JTextArea made to look like a label: it has word wrap and a transparent background,
         * and it is disabled and not editable so the text cannot be changed by the user.
         */
        private class WrappingLabel extends JTextArea {
            /**
			 * Serial version UID
			 */
			private static final long serialVersionUID = 2552934039209643606L;
			private final static int kRows = 2;
            private final static int kCols = 22;
            private final static int kFontSize = 14;

            public WrappingLabel() {
                super(kRows, kCols);
                setLineWrap(true);
                setWrapStyleWord(true);
                setEnabled(false);
                setEditable(false);
                setOpaque(false);
                setFont(new Font("Dialog", Font.BOLD, kFontSize));
            }

            @Override
			public void updateUI() {
                super.updateUI();
                // Swing calls updateUI on a look-and-feel change. Resetting the disabled text
                // colour here keeps the text in the normal label colour instead of the greyed
                // disabled colour.
                setDisabledTextColor(UIManager.getColor("Label.foreground"));
            }            
        }
    }    

    
    /**
     * Must run on the event thread. A null or empty exception message is replaced by the localized
     * default, and the text is word-wrapped at 120 characters before it is shown.
     */
    private void doShowErrorDialog(final LoginFailedException lfe) {
        SwingAssertion.assertSwingSafe();   
            	
        final String title = getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Error_Title");
        String message = lfe.getMessage();
        if( message == null || message.equals( ""))
            message = getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Error_Default_Message");        	
        final String wordWrappedMessage = StringUtils.wordWrapWithLineBreaks( message, 120);
        WilyJDialog.showMessageDialog( 
                getGenericServices(),
                this, 
                wordWrappedMessage, 
                title, 
                JOptionPane.PLAIN_MESSAGE);
            
    }    
    
    /**
     * Blocks the calling worker until the error dialog is dismissed, so the status reset that
     * follows happens afterwards. It must not be called on the event thread, because invokeAndWait
     * throws an Error there.
     */
    void showErrorDialogSync(final LoginFailedException lfe) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
				public void run() {
                    doShowErrorDialog( lfe);
                }
            });
        } catch (final InterruptedException ie) {
            getModuleFeedback().error(ie);
        } catch (final InvocationTargetException ite) {
            getModuleFeedback().error(ite);
        }
    }
        

       
    protected class LoginHandler extends Thread {
        protected String fServer;
        protected String fPort;        
        protected NexusLocator fNexusLocator;

        // ==========
        // Constructors
        // ==========
        public LoginHandler(final String threadName) {
            super(threadName);
        }
        
        /**
         * Server and port are captured when the handler is built in logInPressed, so edits made
         * while the attempt runs do not affect it.
         */
        LoginHandler() {
            this("Login worker");
            getServerPort();
            fNexusLocator = new NexusLocator(fServer,fPort);
        }
        
        /** 
         * This method will log in to the Nexus UI addressed by the passed NexusLocator.
         * This needs to be a blocking method, i.e. not return, until the logIn has either
         * successfully logged in or has thrown the appropriate exception.
         */
        private void login(final NexusLocator nexusLocator) throws LoginFailedException, ConnectionFailedException { 
        	
        	// The proxy prompt appears only when the manager is a WorkstationNexusManager that
        	// reports a proxy is needed. Each value from a successful prompt is written to the
        	// persistent properties only when present; the username and password must also be
        	// non-empty, and the password is never logged.
        	WorkstationNexusManager wsManager = null;
			if (getNexusManager() instanceof WorkstationNexusManager)
			{
				wsManager = (WorkstationNexusManager) getNexusManager();
			}

			if (wsManager != null)
			{
				boolean isproxyNeeded = wsManager.isProxyNeeded();
				if (isproxyNeeded)
				{
					LoginDialog ldg = new LoginDialog(getGenericServices(), fLoginDialog, Messages.getString("NexusLoginPanel.ProxyAuthenticationTitle")); //$NON-NLS-1$

					Dimension d = new Dimension(300,200);
					ldg.setSize(d);
					ldg.setVisible(true);
					if (ldg.isSucceeded())
					{
						PreferencesManager perfMgr = getNexusManager().getPreferences();
						IndexedProperties props = perfMgr.getPersistentProperties();
						
						if (ldg.getProxyHost() != null)
						{
							getModuleFeedback().debug("Setting property transport.http.proxy.host to " + ldg.getProxyHost());
							props.setProperty("transport.http.proxy.host", ldg.getProxyHost());
							
						}
						if (ldg.getProxyPort() != null)
						{
							getModuleFeedback().debug("Setting property transport.http.proxy.port to " + ldg.getProxyPort());
							props.setProperty("transport.http.proxy.port", ldg.getProxyPort());
						}
						if ( ldg.getUsername() != null && ! ldg.getUsername().isEmpty() )
						{
							getModuleFeedback().debug("Setting property transport.http.proxy.username to " + ldg.getUsername());
							props.setProperty("transport.http.proxy.username",ldg.getUsername());
						}
						if ( ldg.getPassword() != null && ! ldg.getPassword().isEmpty() )
						{
							props.setProperty("transport.http.proxy.password", ldg.getPassword());
						}
					}
				}
			}
        	
         	// The user name is taken with String.valueOf and the password is copied from the
         	// field's char array into a String before both are handed to the manager.
         	getNexusManager().login(nexusLocator, String.valueOf(fNameComboBox.getSelectedItem()), new String(fPasswordField.getPassword()));
         	
        }

        
        
        private void getServerPort() {
        	// The values are trimmed so spaces typed around the host or port do not reach the
        	// NexusLocator.
        	fServer = ((String) fServerNameBox.getSelectedItem()).trim();
        	fPort = ((String) fPortNumberBox.getSelectedItem()).trim();
        }
        
        @Override
		public void run() {      
            // The host, port and user are pushed and flushed before the login, so the attempted
            // values are remembered whether or not the login succeeds.
            String newServer = fServer;        
            String newPort = fPort;                           
	      	fHistoryHelper.push(kHostKey, newServer);
	        fHistoryHelper.push(kPortKey, newPort);
	        fHistoryHelper.push(kUserPrefix, 
	                String.valueOf(fNameComboBox.getSelectedItem()));
	      	try {
	      		fHistoryHelper.flush();
	      	} catch (final BackingStoreException e) {
	      		getModuleFeedback().debug(e);
	      	}
	        
            // The combo lists are reloaded on the event thread because this code runs on the
            // worker.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run() {
                    resetComboItemsFromHistory();
                }
            });
            
            // Every failure branch re-packs and shows the dialog, then re-enables Connect through
            // updateStatusAndReenableLoginAsync. On success none of them runs, so Connect stays
            // disabled.
            try {
                login(fNexusLocator);
            } catch (final ConnectionFailedException cfe) {
                // For a ConnectionFailedException, the localized message is logged as a warning
                // and also shown in the status area.
                final String localizedMessage = cfe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
                getModuleFeedback().warn(localizedMessage);
                getModuleFeedback().verbose(cfe);
                ContainerSupport.packAndShow(fLoginDialog);
                updateStatusAndReenableLoginAsync(localizedMessage);
            } catch (final LoginFailedException lfe) {
            	String msg = lfe.getMessage();
            	if ( (msg == null || msg.length() == 0) && lfe.getCause() != null) {
            		msg = Messages.getString("NexusLoginPanel.LoginFailureError_Log" ,lfe.getCause()); //$NON-NLS-1$
            	}
                getModuleFeedback().verbose(lfe);
                ContainerSupport.packAndShow(fLoginDialog);
                // For a LoginFailedException, the error dialog is shown and waited for, then the
                // status returns to the please-connect prompt.
                showErrorDialogSync(lfe);
                updateStatusAndReenableLoginAsync("Login_Please_Connect_Status_Message", getStringLocalizer());
            } catch (final Exception e)  {
                // Any other exception is logged as an error and reported with the generic server
                // connection message.
                getModuleFeedback().error(e);
                ContainerSupport.packAndShow(fLoginDialog);
                updateStatusAndReenableLoginAsync("Server_Connection_Error", getStringLocalizer());                
            }                      
            
            // Final copies for the Runnable below. After any outcome, the attempted host and port
            // are moved to the top of their lists and selected; for example, [a, b] with attempt b
            // becomes [b, a].
            final String server = newServer;
            final String port = newPort;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run() {
                    fServerNameBox.removeItem(server);
                    fPortNumberBox.removeItem(port);
                    fServerNameBox.insertItemAt(server, 0);
                    fPortNumberBox.insertItemAt(port, 0);
                    fServerNameBox.setSelectedIndex(0);
                    fPortNumberBox.setSelectedIndex(0);
                }                
            });
        }
    }  

    /**
     * Turns connection and session events from the NexusManager into status messages.
     */
    private class LoginDialogConnectionListener extends AConnectionListener {
        public LoginDialogConnectionListener() {
            super(0);
        }
        
        @Override
		public void connected(final PostOffice postOffice) {
            // Posted through setStatusTextAsync, so the label is changed on the event thread
            // whichever thread delivers the event.
            setStatusTextAsync(getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Authenticating_Message"));        
        }
        
		public void sessionCreated(final PostOffice postOffice, final SessionToken sessionToken) {
            // Shown once the manager reports a session token, after the authenticating message
            // posted on connect.
            setStatusTextAsync(getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Authenticated_Message"));
        }
        
    }

}
