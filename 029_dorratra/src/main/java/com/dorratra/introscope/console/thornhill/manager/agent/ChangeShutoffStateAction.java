/*
 * Undoable action that sets an item's shutoff state through its IShutoffStateOwner. The static
 * factory builds a labelled compound toggle: the permission action goes in first, then a change
 * action fixed to the opposite of the owner's state at build time, and the shutoff-supported
 * action is added as a passive action. When triggered, the action records the owner's current
 * state; redo then applies the new state and undo restores the recorded one, and each does nothing
 * when the two states match. The public constructor instead makes a consumer whose new state
 * arrives through IExtendedAction_setConsumable. Failures from the owner become
 * ExtendedActionExceptions with a localizable message key.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.KThornhillDataModelConstants;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;

class ChangeShutoffStateAction 
	extends ATwoWayExtendedAction
	implements 
		KThornhillConsoleStringsKeys,
		KCoreCommonStringsKeys
{
	private static final long serialVersionUID = -8281017406723566460L;

	/**
	 * fNewShutoffState is the target state; fOldShutoffState is the state read when the action is
	 * triggered, and it is null until then.
	 */
	private Boolean fNewShutoffState; 
	private Boolean fOldShutoffState;
	private final IShutoffStateOwner fShutoffStateOwner;
 	
 	public ChangeShutoffStateAction(IShutoffStateOwner shutoffStateOwner) { 		
 		fShutoffStateOwner = shutoffStateOwner;
 		
 		// In consumer mode the target state is unknown at construction, so a Boolean must be
 		// consumed before the action is triggered.
 		setIsConsumer(true);
 	}
 	
 	private ChangeShutoffStateAction(IShutoffStateOwner shutoffStateOwner,
 									String actionName, boolean newShutoffState) {
 		
 		super(actionName);
 		
 		fShutoffStateOwner = shutoffStateOwner;	
 		fNewShutoffState = new Boolean(newShutoffState);
 	}

 	/**
 	 * Returns an action that toggles the shutoff state of the owner, guarded by the 
 	 * given permission and shutoff-supported actions.
 	 */
 	public static IExtendedAction getToggleShutoffStateAction(IShutoffStateOwner shutoffStateOwner, 
 			IGenericServices genericServices, 
 			Component parentComponent,
 			IExtendedAction enforcePermissionsAction,
 			IExtendedAction enforceShutoffSupportedAction) {
 			
		IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
							
		// The item name is cut to kItemNameCharacterLimit (35) with the localized truncation
		// marker, so the action label stays short.
		String truncatedItemName = shutoffStateOwner.getTruncatedName(KThornhillDataModelConstants.kItemNameCharacterLimit, 
								local.IStringLocalizer_getLocalizedString("TruncationMarker"));
			
		String actionName = local.IStringLocalizer_getFormattedLocalizedString(("FormattedShutoffItemString"),  
															truncatedItemName); 
		
		// The target is fixed now: if the owner is shut off (true), the change action will set
		// false, even if the state changes before the action runs.
		boolean isCurrentlyShutoff = shutoffStateOwner.isShutoff();
		
		CompoundExtendedAction toggleAction = new CompoundExtendedAction(actionName);
				
		IExtendedAction changeAction = new ChangeShutoffStateAction(shutoffStateOwner, actionName, !isCurrentlyShutoff);
		
		// The permission action is added before the change action. The shutoff-supported action is
		// added only as passive.
		toggleAction.addExtendedAction(enforcePermissionsAction);
		toggleAction.addExtendedAction(changeAction);
		toggleAction.addPassiveExtendedAction(enforceShutoffSupportedAction);
		 	
		return (IExtendedAction)	 toggleAction;
	}
	
	public void doTriggerAction(ActionEvent event) 
	throws ExtendedActionException {
		// Fails when a consumer action is triggered before any Boolean has been consumed.
		Assertion.wilyAssert(fNewShutoffState != null);
		// Reading the live state at trigger time lets undo restore what the owner really had.
		fOldShutoffState = new Boolean(fShutoffStateOwner.isShutoff());
		
		doRedoAction();
	}

	public void doRedoAction() 
	throws ExtendedActionException {
		// Example: with old false and new true, setShutoffState(true) is called; with old true and
		// new true, nothing is called.
		if (!fNewShutoffState.equals(fOldShutoffState)) {
			changeShutoffState(fNewShutoffState);
		}
	}
		
	public void doUndoAction()
	throws ExtendedActionException {
		// Undo reverts only when redo changed something, so a toggle that did nothing stays a
		// no-op.
		if (!fNewShutoffState.equals(fOldShutoffState)) {
			changeShutoffState(fOldShutoffState);
		}
	}

	/**
	 * The Boolean fields are unboxed on the call. Each owner exception maps to its own message
	 * key, and the original exception is passed along.
	 */
	private void changeShutoffState(boolean newValue) 
		throws ExtendedActionException 
	{
		try {
			fShutoffStateOwner.setShutoffState(newValue);
		} catch (AgentNotFoundException pnfe) {
			
			throw new ExtendedActionException(this, pnfe, pnfe.getMessage(), 
									new SimpleLocalizableMessage("ServerShutoffChangeAgentNotFound"));
																											
		} catch (MetricPathNotFoundException rnfe) {
		
			throw new ExtendedActionException( this, rnfe, rnfe.getMessage(), 
									new SimpleLocalizableMessage("ServerShutoffChangeResourceNotFound"));
			
		} catch (MetricNotFoundException mnfe) {
			
			throw new ExtendedActionException( this, mnfe, mnfe.getMessage(), 
										new SimpleLocalizableMessage("ServerShutoffChangeMetricNotFound"));
			
		} catch (AgentShutoffException e) {
			
			throw new ExtendedActionException( this, e, e.getMessage(), 
									new SimpleLocalizableMessage("ServerUnableToSaveShutoffChange"));
			
		} catch (ServerNotAvailableException snae) {
			
			throw new ExtendedActionException( this, snae, snae.getMessage(), 
										new SimpleLocalizableMessage("Server_Connection_Error"));
			
		} catch (ESEPermissionException pe) {
		
			throw new ExtendedActionException(this, pe, pe.getMessage(), 
										new SimpleLocalizableMessage("Server_Permission_Error"));

		}
	}
	
	/**
	 * Copies both state fields onto the object that super.clone returns; the final owner field is
	 * left as super.clone set it.
	 */
	public Object clone() 
		throws CloneNotSupportedException 
	{	
		ChangeShutoffStateAction newChangeShutoffStateAction = (ChangeShutoffStateAction) super.clone();
		
		newChangeShutoffStateAction.fNewShutoffState = fNewShutoffState;
		newChangeShutoffStateAction.fOldShutoffState = fOldShutoffState;
		
		return newChangeShutoffStateAction;
	}
	
	/**
	 * Requires a Boolean; it replaces the target state used by the next trigger or redo.
	 */
	public void IExtendedAction_setConsumable(Object consumable) {
		Assertion.wilyAssert(consumable instanceof Boolean);
		fNewShutoffState = (Boolean) consumable;
	}
}
