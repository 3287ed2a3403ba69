/*
 * Hosts the general, transaction-trace and investigator preference editors as tabs of one panel,
 * with Apply and Revert buttons, all backed by one user's properties object. Construction loads
 * every editor from the properties, snapshots their on-screen state into a Hashtable, starts dirty
 * tracking, and then registers a listener that forwards later property changes to the matching
 * editor. Apply runs each editor's validate action, writes every tab back to the properties, takes
 * a new snapshot, applies the state helper's dirty action and ends with the caller's close action.
 * Revert puts the editors back to the last snapshot without touching the properties. tearDown must
 * be called to remove the listener.
 */
package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillStateHelper;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.properties.APropertyEventListener;
import com.dorratra.util.properties.PropertyEvent;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class UserPreferencesPanel extends JPanel implements KThornhillConsoleStringsKeys, KThornhillUserInterfaceConstants
{
	private static final long serialVersionUID = 8693715012846029117L;

	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUserInterface;
	private ThornhillUser fThornhillUser;
	/**
	 * Taken once from the user in the constructor and shared by loading, saving and the change
	 * listener, so all of them act on the same properties object.
	 */
	private ThornhillUserProperties fThornhillUserProperties;
	
	/** The preference editor panels */
	private GeneralPreferencesEditor fGeneralPreferencesEditor;
	/**
	 * Each editor is both a field and a tab. saveOriginalState, restoreOriginalState,
	 * getPreferredSize and the listener use the fields by name, while applyUserPreferences walks
	 * the tabs, so adding an editor means updating all of these.
	 */
	private TransactionTracerPreferencesEditor fTTPreferencesEditor;
	private InvestigatorPreferencesEditor fInvestigatorPreferencesEditor;

	/** A state helper to track dirty changes */
	private ThornhillStateHelper fThornhillStateHelper;
	
	/** The saved state container */
	private Hashtable fSaveStateContainer;
	
	/** The apply and revert actions */
	private IExtendedAction fApplyAction;
	private IExtendedAction fRevertAction;
	
	/** The tabbed editors pane */
	private JTabbedPane fTabbedEditorsPane;
	
	/** The preference change listener */
	private PreferenceChangedListener fPreferenceListener;
	
	public UserPreferencesPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUserInterface, ThornhillUser thornhillUser, IExtendedAction closeAction) throws ServerNotAvailableException
	{
		fGenericServices = genericServices;
		fThornhillUserInterface = thornhillUserInterface;
		fThornhillUser = thornhillUser;
		fThornhillUserProperties = fThornhillUser.getThornhillUserProperties();
		// The helper must exist before initUI, because the Apply and Revert chains take its
		// enforce-dirty action.
		fThornhillStateHelper = new ThornhillStateHelper(this); 
		
		initUI(closeAction);
		
		// The snapshot is taken only after addPreferencesEditor has loaded every editor, so the
		// Revert baseline equals the stored properties.
		saveOriginalState();
		// Monitoring starts after the snapshot and dirty reset, so the initial load is not counted
		// as a user edit.
		fThornhillStateHelper.startMonitoring();

		// This listener monitors certain preference key changes and updates the
		// matching preference editors
		fPreferenceListener = new PreferenceChangedListener();
		// The listener is registered last, so all three editors exist before any change event can
		// reach them.
		fThornhillUserProperties.addBroadcastListenerWithRewind(fPreferenceListener);
	}

	private IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	private IStringLocalizer getStringLocalizer()
	{
		return getGenericServices().IGenericServices_getStringLocalizer();
	}

	private ThornhillUserInterface getThornhillUserInterface()
	{
		return fThornhillUserInterface;
	}
	
	public void initUI(IExtendedAction closeAction) throws ServerNotAvailableException
	{
		SwingAssertion.assertSwingSafe(this);
    	setLayout(new BorderLayout());

		fGeneralPreferencesEditor = new GeneralPreferencesEditor(getGenericServices(), getThornhillUserInterface());
		fTTPreferencesEditor = new TransactionTracerPreferencesEditor(getGenericServices(), getThornhillUserInterface());
		fInvestigatorPreferencesEditor = new InvestigatorPreferencesEditor(getGenericServices(), getThornhillUserInterface());

		// The order of the chain matters: the three validations come first, then the write, then
		// the dirty-state action, and closing comes last.
		CompoundExtendedAction applyAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Apply")); //$NON-NLS-1$
		applyAction.addExtendedAction(fGeneralPreferencesEditor.getValidateAction());
		applyAction.addExtendedAction(fTTPreferencesEditor.getValidateAction());
        applyAction.addExtendedAction(fInvestigatorPreferencesEditor.getValidateAction());
		applyAction.addExtendedAction(new ApplyUserPreferencesAction());
		applyAction.addExtendedAction(fThornhillStateHelper.getEnforceDirtyAction());
		applyAction.addExtendedAction(closeAction);
        // The wrapper reports errors from any step of the chain with this panel as the parent
        // component.
        fApplyAction = new ErrorReportingExtendedActionWrapper(getGenericServices(), this, applyAction);
        
		// Revert restores the snapshot and then applies the same dirty-state action that Apply
		// uses.
		CompoundExtendedAction revertAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Revert")); //$NON-NLS-1$
		revertAction.addExtendedAction(new RevertUserPreferencesAction());
		revertAction.addExtendedAction(fThornhillStateHelper.getEnforceDirtyAction());
		fRevertAction = new ErrorReportingExtendedActionWrapper(getGenericServices(), this, revertAction);

		fTabbedEditorsPane = new JTabbedPane();

		// Tabs appear in the order they are added. Each call reads from the server, so a
		// ServerNotAvailableException here propagates out of the constructor.
		addPreferencesEditor(fGeneralPreferencesEditor);
		addPreferencesEditor(fTTPreferencesEditor);
		addPreferencesEditor(fInvestigatorPreferencesEditor);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton applyButton = new JButton(fApplyAction);
		buttonPanel.add(applyButton);
		WilyUIUtilities.setLocalizedMnemonic(applyButton, "Apply_Mnemonic", getStringLocalizer()); //$NON-NLS-1$
		JButton revertButton = new JButton(fRevertAction);
		buttonPanel.add(revertButton);
		WilyUIUtilities.setLocalizedMnemonic(revertButton, "Revert_Mnemonic", getStringLocalizer()); //$NON-NLS-1$
		
    	add(fTabbedEditorsPane, BorderLayout.CENTER);
    	add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Loads the editor from the user properties and adds it as a tab.
	 */
	private void addPreferencesEditor(APreferencesEditor preferencesEditor) throws ServerNotAvailableException
	{
		preferencesEditor.setFromUserProperties(fThornhillUserProperties);
		fTabbedEditorsPane.addTab(preferencesEditor.getEditorName(), preferencesEditor);
	}
	
	private boolean applyUserPreferences()
	{
		// Every tab component is cast to APreferencesEditor, so only preference editors may be
		// added as tabs; any other component would throw ClassCastException.
		Component[] components = fTabbedEditorsPane.getComponents();
		int numComponents = components.length;

		try
		{
			// The loop stops at the first editor that fails, so tabs written before it keep their
			// new values in the properties.
			for (int i = 0; i < numComponents; i++)
			{
				APreferencesEditor preferencesEditor = (APreferencesEditor)components[i];
				preferencesEditor.saveToUserProperties(fThornhillUserProperties);
			}
		}
		catch(IOException e)
		{
			getThornhillUserInterface().reportError(getGenericServices(), this, "Prefs_Not_Saved_Server_Error"); //$NON-NLS-1$
			// The error is reported here. The false result stops the apply action, so the dirty
			// state is kept and the window stays open.
			return false;
		}
		catch (ServerNotAvailableException e)
		{
			// Both failure types use the same message key and the same false result.
			getThornhillUserInterface().reportError(getGenericServices(), this, "Prefs_Not_Saved_Server_Error"); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	void saveOriginalState()
	{
		// A fresh table replaces the previous baseline each time. An empty prefix is enough
		// because the transaction-trace editor adds its own key prefix.
		fSaveStateContainer = new Hashtable();
		fGeneralPreferencesEditor.IStateSaver_saveState(fSaveStateContainer, ""); //$NON-NLS-1$
		fTTPreferencesEditor.IStateSaver_saveState(fSaveStateContainer, ""); //$NON-NLS-1$
		fInvestigatorPreferencesEditor.IStateSaver_saveState(fSaveStateContainer, ""); //$NON-NLS-1$

		// The on-screen values now equal the snapshot, so nothing is pending.
		fThornhillStateHelper.resetDirtyState();
	}

	private void restoreOriginalState()
	{
		// Restores from the table filled by the most recent saveOriginalState. That is the
		// constructor, a successful Apply or an external property update.
		fGeneralPreferencesEditor.IStateSaver_restoreState(fSaveStateContainer, ""); //$NON-NLS-1$
		fTTPreferencesEditor.IStateSaver_restoreState(fSaveStateContainer, ""); //$NON-NLS-1$
		fInvestigatorPreferencesEditor.IStateSaver_restoreState(fSaveStateContainer, ""); //$NON-NLS-1$

		fThornhillStateHelper.resetDirtyState();
	}

	/**
	 * Saves the editors' values to the user properties
	 */
	private class ApplyUserPreferencesAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 8935595751703346693L;

		public ApplyUserPreferencesAction()
		{
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("Apply")); //$NON-NLS-1$
		}

		public void doTriggerAction(ActionEvent actionEvent)
		{
			// If saving fails, the action marks itself cancelled and skips the re-snapshot, so
			// Revert still returns to the values that were last stored.
			if (!applyUserPreferences())
			{
				setCancelled(true);
				return;
			}
			// The values just written become the new Revert baseline.
			saveOriginalState();
		}
	}

	/**
	 * Reverts the editors to the saved state
	 */
	private class RevertUserPreferencesAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 209786395312384912L;

		public RevertUserPreferencesAction()
		{
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("Revert")); //$NON-NLS-1$
		}

		public void doTriggerAction(ActionEvent actionEvent)
		{
			// Only the editors' displayed values change; the user properties keep whatever was
			// last applied.
			restoreOriginalState();
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// JPanel

    /* (non-Javadoc)
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize()
    {
    	// The size starts at a 300 by 200 minimum and grows in each dimension to the largest
    	// editor. For example, editors of 250x400, 350x150 and 280x180 give 350x400.
    	Dimension res = new Dimension(300, 200);
    	
    	Dimension dim = fGeneralPreferencesEditor.getPreferredSize();
    	if (res.width < dim.width)
    	{
    		res.width = dim.width;
    	}
    	if (res.height < dim.height)
    	{
    		res.height = dim.height;
    	}
    	
    	dim = fTTPreferencesEditor.getPreferredSize();
    	if (res.width < dim.width)
    	{
    		res.width = dim.width;
    	}
    	if (res.height < dim.height)
    	{
    		res.height = dim.height;
    	}
    	
        dim = fInvestigatorPreferencesEditor.getPreferredSize();
        if (res.width < dim.width)
        {
            res.width = dim.width;
        }
        if (res.height < dim.height)
        {
            res.height = dim.height;
        }
    	
    	return res;
    }
    
    public void tearDown()
    {
		// Until this runs, the properties object keeps the listener and keeps forwarding updates
		// to this panel's editors.
		fThornhillUserProperties.removeBroadcastListener(fPreferenceListener);
    }
    
    
	/**
	 * Listens for preference changes and updates the matching preference editor
	 */
	private class PreferenceChangedListener extends APropertyEventListener
	{
		/**
		 * Set true when receives a HomeDashboardPropertyKey event
		 */
		private boolean fHomeDashboardChanged = false;
		
		/**
		 * Set true when receives a HomeModulePropertyKey event
		 */
		private boolean fHomeModuleChanged = false;
		
		/**
		 * The two flags start false, so neither home key has been seen yet.
		 */
		public PreferenceChangedListener()
		{
		}
		
		/* (non-Javadoc)
		 * @see com.dorratra.util.properties.IPropertyEventListener#IPropertyEventListener_preferenceValueChanged(com.dorratra.util.properties.PropertyEvent)
		 */
		public void IPropertyEventListener_preferenceValueChanged(PropertyEvent event)
		{
			// Each branch below forwards one key to the editor that displays it. Keys not listed
			// are ignored.
			String key = event.getKey();
			Assertion.wilyAssert(key != null, Messages.getString("UserPreferencesPanel.NullKeyError_Log")); //$NON-NLS-1$
			
			if (key.equals("SelectHomeDashboardOnOpenPropertyKey")) //$NON-NLS-1$
			{
				fGeneralPreferencesEditor.updatePreferenceDisplay(UserPreferencesPanel.this, fThornhillStateHelper, fThornhillUserProperties, key);
			}
			else if (key.equals("HomeDashboardPropertyKey")) //$NON-NLS-1$
			{
				// Check if we process events
				if (fHomeModuleChanged)
				{
					// reset for next time
					fHomeDashboardChanged = false;
					fHomeModuleChanged = false;
					// This branch is reached only for the second key of a dashboard and module
					// pair, in either order. For example, a HomeDashboard event first sets its
					// flag; the following HomeModule event finds that flag set, clears both flags
					// and triggers a single refresh.
					fGeneralPreferencesEditor.updatePreferenceDisplay(UserPreferencesPanel.this, fThornhillStateHelper, fThornhillUserProperties, key);
				}
				else
				{
					// First key of a pair: the event is only recorded, and no refresh happens yet.
					fHomeDashboardChanged = true;
				}
			}
			else if (key.equals("HomeModulePropertyKey")) //$NON-NLS-1$
			{
				// Check if we process events
				if (fHomeDashboardChanged)
				{
					// Reset for next time
					fHomeDashboardChanged = false;
					fHomeModuleChanged = false;
					// The mirror case of the dashboard branch: the module key arrives second, so
					// both flags are cleared and the general editor refreshes once.
					fGeneralPreferencesEditor.updatePreferenceDisplay(UserPreferencesPanel.this, fThornhillStateHelper, fThornhillUserProperties, key);
				}
				else
				{
					// The module key arrived first; the refresh waits for the dashboard key.
					fHomeModuleChanged = true;
				}
			}
			else if (key.equals("TTThresholdDontAskKey")) //$NON-NLS-1$
			{
				// The transaction-trace editor handles this key itself on the Swing event thread.
				fTTPreferencesEditor.updatePreferenceDisplay(UserPreferencesPanel.this, fThornhillStateHelper, fThornhillUserProperties, key);
			}
            else if (key.equals("InvestigatorAppMapAutoRefreshKey")) //$NON-NLS-1$
            {
                // The investigator editor receives its own auto-refresh key the same way.
                fInvestigatorPreferencesEditor.updatePreferenceDisplay(UserPreferencesPanel.this, fThornhillStateHelper, fThornhillUserProperties, key);
            }
		}
		
		/* (non-Javadoc)
		 * @see com.dorratra.util.properties.IPropertyEventListener#getTrackableListenerName()
		 */
		public String getTrackableListenerName()
		{
			// Uses Object.toString, which in this class is not overridden, so the name is the
			// class name plus the hash code.
			return toString();
		}
	}

}
