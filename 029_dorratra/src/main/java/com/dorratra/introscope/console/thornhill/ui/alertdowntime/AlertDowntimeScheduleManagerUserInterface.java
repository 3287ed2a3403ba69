/*
 * Supplies the console's user-interface pieces for alert downtime schedules: an editor panel for
 * an existing schedule and a prompt-then-create action for a new one. Creation starts from simple
 * parameters that the tracking manager builds for the downtime schedule item type, and the
 * superclass turns them into the prompting action. Construction registers a platform adapter
 * factory, so ThornhillAlertDowntimeSchedule objects can be adapted to selectables tied to this
 * interface.
 */
package com.dorratra.introscope.console.thornhill.ui.alertdowntime;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.alertdowntime.AlertDowntimeScheduleManager;
import com.dorratra.introscope.console.thornhill.manager.alertdowntime.ThornhillAlertDowntimeSchedule;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;

import java.awt.Component;

import org.eclipse.core.runtime.Platform;

public class AlertDowntimeScheduleManagerUserInterface extends ABundledConstructManagerUserInterface {

	public AlertDowntimeScheduleManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, AlertDowntimeScheduleManager manager) {
		super(genericServices, userInterface, manager);
		// Registered under ThornhillAlertDowntimeSchedule.class, so platform adapter lookups on
		// downtime schedules reach the inner factory below.
		Platform.getAdapterManager().registerAdapters(new AlertDowntimeAdapterFactory(), ThornhillAlertDowntimeSchedule.class);

	}
	
	public AEditorPanel getEditorPanel(IThornhillItem item) {
		// The item must be a ThornhillAlertDowntimeSchedule; any other item fails the cast.
		return new AlertDowntimeScheduleEditorPanel(getGenericServices(), getThornhillUserInterface(), 
		                                            (ThornhillAlertDowntimeSchedule)item);
	}

	/**
	 * @param parentComponent
	 * @param itemType
	 * @return  an IExtendedAction that prompts the user for a name to the new alert downtime schedule and then creates
	 * it if the user clicks OK.
	 */
	public IExtendedAction getPromptAndCreateNewConstructAction(Component parentComponent, ItemType itemType, String actionName, String dialogTitle) {

		IExtendedAction action = null;
		try {
		ABundledConstructTrackingConsoleManager mgr = getBundledConstructTrackingConsoleManager();
		// The initial parameters always use the downtime schedule item type, with actionName as
		// the starting name. The itemType argument is only handed on to getPromptAndCreateAction.
		BundledConstructSimpleCreationParameters initialCreationParams = mgr.getInitialSimpleCreationParams(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, actionName, 
		                                                                                                    1);
		action = getPromptAndCreateAction(parentComponent, itemType, actionName, initialCreationParams,dialogTitle);
		} catch (UnknownItemTypeException e) {
			// An unknown item type is reported against parentComponent, and the exception that
			// call returns is thrown, so this path ends the method without returning.
			throw reportAndThrowUnknownItemTypeException(parentComponent, e);
		}
		
		return action;
	}

	private class AlertDowntimeAdapterFactory extends AThornhillItemAdapterFactory{
		
		protected ASelectable getSelectable(Object adaptableObject){
			// Builds a downtime-schedule selectable bound to the enclosing interface, passing null
			// as the third argument.
			return new ThornhillAlertDowntimeScheduleSelectable((ThornhillAlertDowntimeSchedule)adaptableObject, getGenericServices(), null, AlertDowntimeScheduleManagerUserInterface.this);		}
		
	}

}
