/*
 * Supplies the console's user-interface pieces for alert actions: an editor panel for an existing
 * action, a single prompt-then-create action, and a per-module array of prompt-then-create actions
 * for menus. The type-specific state lives in the AlertActionManager handed to the superclass, and
 * getAlertActionManager casts it back. Construction also registers an adapter factory with the
 * Eclipse platform, so ThornhillAlertAction objects can be adapted to selectables that point back
 * at this interface.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionModule;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AlertActionManager;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructCreationModalDialog;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.JFrame;

import org.eclipse.core.runtime.Platform;

public class AlertActionManagerUserInterface extends ABundledConstructManagerUserInterface implements KThornhillConsoleStringsKeys{

	public AlertActionManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, AlertActionManager actionManager) {
		super(genericServices, userInterface, actionManager);
		// Registered with the platform adapter manager under ThornhillAlertAction.class, so
		// adapter lookups on alert action objects reach AlertActionAdapterFactory. Being an inner
		// class, the factory keeps a reference to this instance.
		Platform.getAdapterManager().registerAdapters(new AlertActionAdapterFactory(), ThornhillAlertAction.class);
	}
		
	
	public AlertActionManager getAlertActionManager(){
		// The cast relies on the manager passed in by the constructor, which is typed
		// AlertActionManager.
		return (AlertActionManager)getThornhillConsoleManager();
	}
	

	public AEditorPanel getEditorPanel(IThornhillItem item) {
		// The item is cast to ThornhillAlertAction, so passing any other kind of item fails with a
		// ClassCastException.
		return new AlertActionEditorPanel(getGenericServices(), getThornhillUserInterface(), (ThornhillAlertAction)item);
	}

	/**
	 * @param parentComponent
	 * @param itemType
	 * @return  an IExtendedAction that prompts the user for a name to the new ProducingAlertAction and then creates
	 * the ProducingAlertAction if the user clicks OK.
	 */	
	public IExtendedAction getPromptAndCreateNewConstructAction(Component parentComponent, ItemType itemType) {
		// The itemType argument is not consulted here: the name and the creation step both use the
		// alert action item type.
		String actionLocalizedName = getNewActionLocalizedName(AlertActionItemType.kAlertActionItemType);
		CompoundExtendedAction promptAndCreateAction = new CompoundExtendedAction(actionLocalizedName);
		
		// The same localized name goes to the panel, as its initial construct name, and to the
		// dialog factory.
		BundledAlertActionCreationPanel creationPanel = new BundledAlertActionCreationPanel(getGenericServices(), getThornhillUserInterface(), actionLocalizedName);
		IObjectFactory dialogInstantiator = BundledConstructCreationModalDialog.getBundledConstructCreationModalDialogInstantiator( getGenericServices(), 
																				getThornhillUserInterface(), 
																				parentComponent, 
																				actionLocalizedName, 
																				creationPanel);
		// Added first, so the dialog step comes ahead of the creation step in the compound action.
		// The action receives a factory for the dialog rather than a built dialog.
		promptAndCreateAction.addExtendedAction(new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator));
		
		// The creation action comes from the tracking manager for the alert action item type and
		// is the second step of the compound.
		promptAndCreateAction.addExtendedAction(getBundledConstructTrackingConsoleManager().getNewBundledConstructAction(AlertActionItemType.kAlertActionItemType));
		
		return promptAndCreateAction;
	}
	


	/**
	 * @param frame
	 * @return an array of IExtendedActions, one for each AAlertActionModule (of the known ones) that
	 * prompt the user for a name to the new ProducingAlertAction and then creates the ProducingAlertAction
	 * if the user clicks OK.
	 */		
	public IExtendedAction[] getPromptAndCreateNewAlertActionActionArray(JFrame frame) {	
		IStringLocalizer local = getStringLocalizer();
		IExtendedAction[] extendedActions;
		AAlertActionModule[] modules = getAlertActionManager().getModulesArray();
		
		int moduleCount = modules.length;
		// With modules present, the result has one action per module in module order, so three
		// modules give a three-element array. With none, it is a one-element array holding a
		// disabled placeholder, so callers always get at least one entry.
		if (moduleCount != 0) {
			extendedActions = new IExtendedAction[ moduleCount ];
			for ( int x = 0; x < moduleCount; x++ ) {
				ABundledConstructCreationParameters initialCreationParams = 
					getAlertActionManager().getInitialSimpleCreationParameters( modules[x] );
				String localizedName = modules[x].getLocalizedName();
				// When the no-argument lookup yields null, fall back to the module's name for the
				// JVM default locale.
				if ( localizedName == null ) {
					localizedName = modules[x].getLocalizedName( Locale.getDefault() );
				}
				// The formatted string is passed to getPromptAndCreateAction twice, both as the
				// action name and as the final argument.
				String actionName = local.IStringLocalizer_getFormattedLocalizedString("New_Item_Command", localizedName);
				extendedActions[x] = getPromptAndCreateAction(frame, AlertActionItemType.kAlertActionItemType, actionName, initialCreationParams, actionName);
			}
		} else {
			extendedActions = new IExtendedAction[] { 
					new NoNewAlertActionsPossibleAction( local.IStringLocalizer_getLocalizedString("No_New_Alarms_Possible_Command") )
				};

		}
		
		return extendedActions;
	}
		
	
	/**
	 * A one-way action that is not enabled and doesn't do anything.
	 * 
	 */
	private class NoNewAlertActionsPossibleAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = -7480674797204678282L;

		/**
		 * Disabled at construction, so the entry shows its label but cannot be triggered; it is
		 * also flagged as a producer.
		 */
		public NoNewAlertActionsPossibleAction( String name ) {
			super(name);
			setEnabled( false );
			setIsProducer( true );
		}
		
		public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			// This space intentionally left blank.
		}
	}
	
	/**
	 * Adapts ThornhillAlertAction objects to ThornhillBundledConstructSelectable instances bound
	 * to the enclosing interface, passing null as the third argument.
	 */
	private class AlertActionAdapterFactory extends AThornhillItemAdapterFactory{
		
		protected ASelectable getSelectable(Object adaptableObject){
			return new ThornhillBundledConstructSelectable((ThornhillAlertAction)adaptableObject, getGenericServices(), null, AlertActionManagerUserInterface.this);
		}
		
	}
}
