/*
 * Edits an alert action by placing a sub-editor, which the action itself creates, inside the
 * shared bundled-construct editor, and adds a Test Now button. The constructor must create the
 * sub-editor before initUI, because initUI gives it the button and embeds its panel; finishSetup
 * then adds the dirty-state listener. Loading a descriptor fills the shared fields and then the
 * sub-editor, while building a descriptor is left entirely to the sub-editor, given the shared
 * bootstrap descriptor. Saved state is split into two prefixed namespaces inside one map.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ConcreteAlertActionEditorCreationException;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.IDirtyStateListener;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

public class AlertActionEditorPanel extends
		AReversibleBundledConstructEditor<AAlertActionDescriptor>  {
	
	private static final long serialVersionUID = -7672132556239504648L;

	// SUB EDITOR (!!!)
	private AAlertActionEditor fConcreteEditor;
	private JButton fTestNowButton;
	/**
	 * The two prefixes differ so the shared part's keys and the sub-editor's keys stay apart in
	 * one container, and a sub-editor that scans by prefix does not pick up the shared keys.
	 */
	private static final String kAlertActionEditorPanelStatePrefix = "AlarmEditorPanelStatePrefix_";
	private static final String kConcreteSubEditorPanelStatePrefix = "ConcreteSubEditorStatePrefix_";

	public AlertActionEditorPanel(IGenericServices services, ThornhillUserInterface thornhillUI, ThornhillAlertAction alertAction) {
		this(services, thornhillUI, alertAction, 15, true);
	}
	public AlertActionEditorPanel(IGenericServices services, ThornhillUserInterface thornhillUI, ThornhillAlertAction alertAction, int controlToEditFlags, boolean decorateSubPanels) {
		super(services, thornhillUI, alertAction, controlToEditFlags, decorateSubPanels);
		// Must run before initUI and before any descriptor is loaded, since both use
		// fConcreteEditor.
		createConcreteEditor(alertAction);
	    initUI();
		finishSetup();
	}

	private ThornhillAlertAction getThornhillAlertAction() {
		return (ThornhillAlertAction) getThornhillConstruct();
	}

	private void createConcreteEditor(ThornhillAlertAction alertAction) {
		try {
			// If the action cannot build its editor, the error is logged twice and an editor
			// showing the message is used instead, so the panel still builds and returns the last
			// loaded descriptor unchanged.
			fConcreteEditor = alertAction.createNewConcreteAlertActionEditor();
		} catch (ConcreteAlertActionEditorCreationException caece) {
			getModuleFeedback().verbose(caece);
			getModuleFeedback().error(caece.toString());
			fConcreteEditor = new AlertActionErrorEditor(caece.getMessage());
		}
	}
	
	@Override
	protected void finishSetup() {
		super.finishSetup();
		// Whenever the dirty state changes, the button is recomputed, so any unsaved edit disables
		// testing until it is saved or reverted.
		addDirtyStateListener(new IDirtyStateListener() {
			public void IDirtyStateListener_dirtyStateChanged() {
				testNowButtonStateChange();
			}
		});

	}

	/**
	 * Each of the three failures logs a localized message and then the exception, and none of them
	 * reaches the caller.
	 */
	private void testNowPressed() {
		try {
			getThornhillAlertAction().testImmediately();
		} catch (ServerNotAvailableException snae) {
			getModuleFeedback().error(
					getStringLocalizer().IStringLocalizer_getLocalizedString(
									"Workstation_Log_Alarm_Test_Failed_Error_Message"));
			getModuleFeedback().error(snae);
		} catch (ConstructNotFoundException cnfe) {
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Log_Alarm_Test_Failed_Not_Found_Error_Message"));
			getModuleFeedback().error(cnfe);
			
		} catch (ESEPermissionException pe) {
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Log_Alarm_Test_Failed_Invalid_Permission_Error_Message"));			
			getModuleFeedback().error(pe);
		}
	}

	private void initUI() {
		setLayout(new SimpleVerticalLayout(1));
		
		IStringLocalizer local = getStringLocalizer();
		initBundledConstructEditorSharedUI();

		// The button is created even when the sub-editor area is not shown, because
		// testNowButtonStateChange always calls setEnabled on it.
		fTestNowButton = new JButton(
				local.IStringLocalizer_getLocalizedString("Action_Test_Now_Command"));
		fTestNowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testNowPressed();
			}
		});

		if (editControlInfo()) {
			JPanel concreteContainerPanel = new JPanel();
			
			// The button goes to the sub-editor before its panel is built, so the sub-editor can
			// place it in its own layout.
			fConcreteEditor.setTestNowButton(fTestNowButton);
			JPanel concreteEditorPanel = fConcreteEditor.initUI(getGenericServices());
			
			concreteContainerPanel.add(concreteEditorPanel);
			
			// Added here only if the sub-editor did not place it, so the button appears exactly
			// once.
			if (!concreteEditorPanel.isAncestorOf(fTestNowButton)) {
				concreteContainerPanel.add(fTestNowButton);
			}
			setupPanel(concreteContainerPanel);
			
			concreteContainerPanel.setBorder(WilyBorderFactory.createDefaultBorder());
			add(concreteContainerPanel);
		}
	}

	private void setTestNowButtonEnabled(boolean enabled) {
		fTestNowButton.setEnabled(enabled);
	}

	private void testNowButtonStateChange() {
		// Dirty gives disabled; saved but not effectively active gives disabled; saved and active
		// gives enabled.
		if (isDirty() || !getThornhillAlertAction().isEffectivelyActive()) {
			setTestNowButtonEnabled(false);
		} else {
			setTestNowButtonEnabled(true);
		}
	}

	@Override
	protected void setEntireStateFromDescriptor(AAlertActionDescriptor descriptor) {
		setEntireStateFromAlertActionDescriptor(descriptor);
	}

	private void setEntireStateFromAlertActionDescriptor(AAlertActionDescriptor alertActionDescriptor) {
		// Shared fields are filled first and the sub-editor second, then the button state is
		// recomputed, and permissions are applied last, after all fields are filled.
		super.setEntireStateFromBundledDescriptor(alertActionDescriptor);
		fConcreteEditor.syncToDescriptor(alertActionDescriptor);
		testNowButtonStateChange();
		setEnabledStateBasedOnPermissions();
	}

	@Override
	protected AAlertActionDescriptor getDescriptorFromState()
			throws ConstructNotFoundException, BadlyFormedNameException,
			ESEDescriptorException {
		return getAlertActionDescriptorFromState();
	}

	private AAlertActionDescriptor getAlertActionDescriptorFromState()
			throws ConstructNotFoundException, BadlyFormedNameException,
			ESEDescriptorException {
		ESEBootstrapDescriptor bootstrap = getESEBootstrapDescriptor();
		// The sub-editor builds the whole descriptor; this panel adds only the shared bootstrap
		// part.
		return fConcreteEditor.createDescriptorFromEditorState(bootstrap);
	}

	@Override
	public void IStateSaver_saveState(Map stateContainer, String sharedPrefix) {
		// With sharedPrefix "X_", shared keys go under "X_AlarmEditorPanelStatePrefix_" and
		// sub-editor keys under "X_ConcreteSubEditorStatePrefix_".
		super.IStateSaver_saveState(stateContainer, sharedPrefix + kAlertActionEditorPanelStatePrefix);
		fConcreteEditor.IStateSaver_saveState(stateContainer, sharedPrefix + kConcreteSubEditorPanelStatePrefix);
	}

	@Override
	public void IStateSaver_restoreState(Map stateContainer, String sharedPrefix) {
		// Restore must use the same composed prefixes as save, or neither part finds its keys.
		super.IStateSaver_restoreState(stateContainer, sharedPrefix + kAlertActionEditorPanelStatePrefix);
		fConcreteEditor.IStateSaver_restoreState(stateContainer, sharedPrefix + kConcreteSubEditorPanelStatePrefix);
	}
	
}
