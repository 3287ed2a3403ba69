package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ABrokeredWindow;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Transaction trace window. The three-argument constructor has no controller, so fController and
 * fControllerActions stay null. The four-argument one wires up a controller.
 */
public class TransactionTraceWindow extends ABrokeredWindow
	implements KThornhillUserInterfaceConstants
{
	private static final long serialVersionUID = 2629551628343212118L;

	private TransactionTraceController fController;  //non null based on the type of constructor used.	
	
	/** UI we're using - provides NexusUIFrame and main window methods */
	private TransactionTracerUserInterface fTransactionTracerUI;
	private VisualizationWindowContent fContentPane;
	private TransactionTracerMenuBar  fMenuBar;

	protected TransactionTraceSessionActions      fSessionActions;
	protected TransactionTraceControllerActions   fControllerActions;  //non null based on the type of constructor used.
	private TransactionTraceDataModel fTransactionTraceDataModel;

	public TransactionTraceWindow ( 
			IGenericServices               genericServices,
			ThornhillWindowBroker         windowBroker,
			TransactionTracerUserInterface ttUI)
	{
		// The title is formatted from the user name and the host and port from the nexus locator.
		super (genericServices.IGenericServices_getStringLocalizer()
				.IStringLocalizer_getFormattedLocalizedString("ITTWindowName", // fix to KResources
						ttUI.getThornhillUser().getUserName(),
						ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(),
						ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()
						),
				"worstation_itt_window_icon16",  // fix to KResources
				"TransactionTraceWindow",  // fix to KResources - can be generic for all TT windows
				genericServices, windowBroker, ttUI.getThornhillUserInterface()
		);
		
		fTransactionTracerUI = ttUI;
        // Null by default, in which case the content pane builds its own model. This field then
        // stays null.
        fTransactionTraceDataModel = createAndHookUpDataModel ( );
        
		
		// Created before the content pane and menu bar because both take the session actions.
		fSessionActions = new TransactionTraceSessionActions(getGenericServices(), this, ttUI);		
		fContentPane = makeContentPane(ttUI, fTransactionTraceDataModel);
		setContentPane (fContentPane);
		// No controller actions exist in this mode, so null is passed.
		fMenuBar = new TransactionTracerMenuBar(getGenericServices(), fTransactionTracerUI, fSessionActions,null , this);
		setJMenuBar(fMenuBar);
		
		getRootPane().registerKeyboardAction(
				fTransactionTracerUI.getThornhillUserInterface().getThornhillWindowBroker().getShowHelpWindowAction(), 
				"", 
				KeyStroke.getKeyStroke( KeyEvent.VK_HELP, 0 ), 
				JComponent.WHEN_IN_FOCUSED_WINDOW );
		
        //there is no predefined layout for IntroscopeThornhill yet.  It will go in the top left for lack of a better idea
		setLocation(20,20);
	}
	
	/**
	 * Supplies the data model for a newly built window.
	 * @return null here, so that the content pane creates its own model; overrides may supply one.
	 */
	protected TransactionTraceDataModel createAndHookUpDataModel () {
		return null; /* this will make TransactionTracerVisualizationWindowContent create it */
	}

	
	/**
	 * Create an instance that has a controller in play
	 */
	public TransactionTraceWindow (
			IGenericServices               genericServices,
			ThornhillWindowBroker         windowBroker,
			final TransactionTracerUserInterface ttUI,
			final TransactionTraceController controller
	)
	{
		super (genericServices.IGenericServices_getStringLocalizer()
				.IStringLocalizer_getFormattedLocalizedString("ITTWindowName", // fix to KResources
						ttUI.getThornhillUser().getUserName(),
						ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(),
						ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()
						),
				"worstation_itt_window_icon16",  // fix to KResources
				"TransactionTraceWindow",  // fix to KResources - can be generic for all TT windows
				genericServices, windowBroker, ttUI.getThornhillUserInterface()
		);
		
		fTransactionTracerUI = ttUI;
	    fController = controller;
	    // controller must be non-null. The window shares the controller's data model.
	    fTransactionTraceDataModel = controller.getDataModel();
	    
		fSessionActions = new TransactionTraceSessionActions(getGenericServices(), this, ttUI);
		fControllerActions = new TransactionTraceControllerActions(getGenericServices(), controller, this, ttUI);
		fContentPane =new  TransactionTracerVisualizationWindowContent(getGenericServices(), ttUI, fSessionActions, fControllerActions, controller);
		setContentPane (fContentPane);
		
        fMenuBar = new TransactionTracerMenuBar(getGenericServices(), fTransactionTracerUI, fSessionActions, fControllerActions, this);
        setJMenuBar(fMenuBar);
                
        //catch the selections to enable/unable select all
		fContentPane.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					boolean isRowSelected = fContentPane.isRowSelected();
					fMenuBar.getSelectAllAction().setEnabled(isRowSelected);
				}
			}
		});
        
		getRootPane().registerKeyboardAction(
				fTransactionTracerUI.getThornhillUserInterface().getThornhillWindowBroker().getShowHelpWindowAction(), 
				"", 
				KeyStroke.getKeyStroke( KeyEvent.VK_HELP, 0 ), 
				JComponent.WHEN_IN_FOCUSED_WINDOW );
        
        //there is no predefined layout for IntroscopeThornhill yet.  It will go in the top left for lack of a better idea
		setLocation(20,20);
	}

	/**
	 * You can override to get a different visualization
	 * 
	 * @param ttUI the user interface context we live in 
	 */
	protected VisualizationWindowContent makeContentPane(TransactionTracerUserInterface ttUI, TransactionTraceDataModel dataModel) {
		return new TransactionTracerVisualizationWindowContent(getGenericServices(), ttUI, fSessionActions, dataModel);
	}
	
	/**
	 * Fixed preferred size of 900 by 600 pixels.
	 */
	public Dimension getPreferredSize () {
		return new Dimension (900, 600);
	}

	protected TransactionTraceDataModel getTransactionTraceDataModel () {
		return fTransactionTraceDataModel;
	}
	
	protected TransactionTracerUserInterface getTransactionTraceUserInterface () {
		return fTransactionTracerUI;
	}

	/**
	 * Override isDirty for special Transaction tracer behavior
	 */  public boolean isDirty() {
	    // Must be called on the Swing thread. It is dirty only while a controller is running, so a
	    // window without a controller is never dirty.
	    SwingAssertion.assertSwingSafe();

		if (fController != null) {
	        if ( fController.isRunning () )
	            return true;
	    }
	    
	    return false;
	}
	
	
	
	/* overridden to ask user if they are sure about running a controller */  
	public boolean saveDirtyStateSync() {
        boolean shouldClose = true;
        
        if (isDirty()) { // not simply overrid isDirty  because we need to know why it's dirty
            shouldClose = confirmClose();
        }
        
        return shouldClose;
	}

	// Prompt user if they want to dismiss this window, even though its dirty
	private boolean confirmClose() {
	    SwingAssertion.assertSwingSafe();

	    IStringLocalizer local = getStringLocalizer();
	    final String yes = local.IStringLocalizer_getLocalizedString("Confirm_Yes");
	    final String no = local.IStringLocalizer_getLocalizedString("Confirm_No");

	    final String msg = local.IStringLocalizer_getLocalizedString("ITTWindowDismissWarning");
	    final String title = local.IStringLocalizer_getLocalizedString("ITTWindowDismissDialogTitle");
	    
	    final String[] options = { yes, no };
	    
	    int answer = WilyJDialog.showOptionDialog(getGenericServices(),
	                                              this,
	                                              msg,
	                                              title,
	                                              JOptionPane.YES_NO_OPTION,
	                                              JOptionPane.QUESTION_MESSAGE,
	                                              WilyUIUtilities.getStandardQuestionIcon(),
	                                              options,
	                                              options[0]);
	    
	    // Only an explicit Yes closes the window. No, or any other result, keeps it open.
	    if (answer == JOptionPane.YES_OPTION) {
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Noop.  This is to handle the case where a user has declined to save, as in the case of
	 * a dirty notebook file, but doesn't want to get bothered with the warning pestering him again
	 * to tell them that they are losing information.
	 */  public void loseDirtyStateSync() {
		
	}
	
	/* overridden from IWorkingDocument - there is no functional persisted state associated with this Window */
	public boolean isSavable () {
		return false;
	}
	
	
    public TransactionTraceData[] getTransactionTraceDataSelections() {
    	// Both selection getters return null once tearDown has cleared the content pane.
    	return (fContentPane != null) ? fContentPane.getTransactionTraceDataBodies() : null;
    }
    public TransactionTraceData[] getTransactionTraceDataSelectionHeaders() {
    	return (fContentPane != null)?fContentPane.getTransactionTraceDataHeaders():null;
    }
	
	/**
	 * Tears down actions, content pane, menu bar, then any controller. Fields are nulled, so a
	 * second call would fail on fSessionActions.
	 */
	public void tearDown () {
		super.teardown();
		// tear down actions
		fSessionActions.tearDown();
		fSessionActions = null;		

		// controller actions, if they exist
		if ( fControllerActions != null ) {
			fControllerActions.tearDown();
			fControllerActions = null;
		}
		
		// tear down content pane
		fContentPane.tearDown();
		fContentPane = null;
		
		fTransactionTraceDataModel = null;
		
		// tear down menu bar
		fMenuBar.tearDown();
		fMenuBar = null;
		
		if ( fController != null ) { // so this has a source controller
			fController.tearDown();
		}
		this.removeAll();
	}
	
	/**
	 * Override standard close to tear down some objects and clear the model
	 */
	public void doStandardClose() {
		// Torn down before the standard close runs.
		tearDown();
		super.doStandardClose();		
	}
	
	protected HistoricalRangeStatusPanel getSimpleStatusBar() {
		return fContentPane.getSimpleStatusBar();
	}
	
	VisualizationWindowContent getVisualizationWindow() {
		return fContentPane;
	}
	
	TransactionTracerMenuBar getTransactionTracerMenuBar() {
		return fMenuBar;
	}
	
	
}
