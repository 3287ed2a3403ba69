/*
 * Holds the editable settings of one entity alert, and keeps its danger and caution action sets in
 * two separate sets. Base entity types also get a contributors model. Each setter that changes a
 * value wraps the assignment in notifyModelPreChange and notifyModelChanged. Changes inside the
 * contributors model are forwarded through an inner listener as changes of this model. The copy
 * constructor, equals, equalsShallow and isDirty compare or duplicate models field by field, and
 * clearAllAlerts resets them without notifying.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EntityAlertModel extends AAlertModel {
	
	/**
	 * Set only when the entity type is base; otherwise it stays null, and every use checks for
	 * that.
	 */
	private EntityAlertContributorsModel fContributingAlerts;
	private AlertInterval fAlertInterval;
	private String fDescription;
	private boolean fDisabled;
	private boolean fIncludeLocationAlerts;
	
	/**
	 * Summary alerts can broadcast status if enabled (default)
	 */
	private boolean fBroadcastStatus;
	
	private AlertTriggerModeType fTriggerMode;
	private int fTriggerDelay;
	private Set<ESEAlertActionID> fDangerActions;
	private Set<ESEAlertActionID> fCautionActions;
	private EntityAlertEntityType fEntityType;

	/**
	 * Builds the defaults that clearAllAlerts also restores: default interval and trigger mode,
	 * empty description, zero delay and empty action sets.
	 */
	public EntityAlertModel(EntityAlertEntityType entityType) {
		fEntityType = entityType;
		
		if (fEntityType.isBase()) {
			fContributingAlerts = new EntityAlertContributorsModel(fEntityType);
			// Edits inside the contributors model must reach this model's listeners, so the inner
			// listener turns them into notifyModelChanged calls here.
			fContributingAlerts.addModelListener(new EntityAlertModelListener());
		}
		fAlertInterval = AlertInterval.getDefaultAlertInterval();
		fDescription = "";
		fDisabled = false;
		fIncludeLocationAlerts = false;
		// Broadcasting is on by default only for summary types, with BACKEND_GRP and BUSINESS_SVC
		// excluded.
		fBroadcastStatus = entityType.isSummary() && entityType != EntityAlertEntityType.BACKEND_GRP && entityType != EntityAlertEntityType.BUSINESS_SVC;
		fTriggerMode = AlertTriggerModeType.getDefaultTriggerMode();
		fTriggerDelay = 0;	
		fDangerActions = new HashSet<ESEAlertActionID>();
		fCautionActions = new HashSet<ESEAlertActionID>();
	}
	
	/**
	 * Copy constructor
	 */
	public EntityAlertModel(EntityAlertModel copy) {
		if (copy.getEntityType().isBase()) {
			fContributingAlerts = new EntityAlertContributorsModel(copy.getContributingAlerts());
			fContributingAlerts.addModelListener(new EntityAlertModelListener());
		}
		// The copy gets its own AlertInterval, contributors model and action sets, so later edits
		// on either model do not touch the other's sets.
		fAlertInterval = new AlertInterval(copy.getAlertInterval());
		fDescription = copy.getDescription();
		fDisabled = copy.isDisabled();
		fIncludeLocationAlerts = copy.getIncludeLocationAlerts();
		fEntityType = copy.getEntityType();
		fBroadcastStatus = copy.getBroadcastStatus();
		fTriggerMode = copy.getTriggerMode();
		fTriggerDelay = copy.getTriggerDelay();
		fDangerActions = new HashSet<ESEAlertActionID>();
			fDangerActions.addAll(copy.getAlertActions(AlertLevelType.DANGER));
		fCautionActions = new HashSet<ESEAlertActionID>();
			fCautionActions.addAll(copy.getAlertActions(AlertLevelType.CAUTION));
	}
	
	
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true ;
		}
		if (!(obj instanceof EntityAlertModel)) {
			return false;
		}

		EntityAlertModel copy = (EntityAlertModel) obj;
		// equalsShallow already covers every field except the contributors model, which is
		// compared next with null on both sides counting as equal.
		if (!equalsShallow(copy)) {
			return false;
		}
		if (fContributingAlerts == null) {
			if (copy.getContributingAlerts() != null) {
				return false;
			}
		} else {
			if (!fContributingAlerts.equals(copy.getContributingAlerts())) {
				return false;
			}
		}
		
		if (!fDangerActions.equals(copy.getAlertActions(AlertLevelType.DANGER))) {
			return false;
		}
		if (!fCautionActions.equals(copy.getAlertActions(AlertLevelType.CAUTION))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Compares all settings except the contributors model, so isDirty can judge the contributors
	 * separately by whether an alert is defined.
	 */
	public boolean equalsShallow(EntityAlertModel copy) {
		
		if (fAlertInterval == null) {
			if (copy.getAlertInterval() != null) {
				return false;
			}
		} else {
			if (!fAlertInterval.equals(copy.getAlertInterval())) {
				return false;
			}
		}
		
		if (fDescription == null) {
			if (copy.getDescription() != null) {
				return false;
			}
		} else {
			if (!fDescription.equals(copy.getDescription())) {
				return false;
			}
		}

		if (fDisabled != copy.isDisabled()) {
			return false;
		}
		if (fIncludeLocationAlerts != copy.getIncludeLocationAlerts()) {
			return false;
		}
		if (fBroadcastStatus != copy.getBroadcastStatus()) {
			return false;
		}
		if (fTriggerMode != copy.getTriggerMode()) {
			return false;
		}
		if (fTriggerDelay != copy.getTriggerDelay()) {
			return false;
		}
		
		if (!fDangerActions.equals(copy.getAlertActions(AlertLevelType.DANGER))) {
			return false;
		}
		if (!fCautionActions.equals(copy.getAlertActions(AlertLevelType.CAUTION))) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
	   // Combines the fields in the usual 31-multiplier way, skipping the nullable ones when they
	   // are null.
	   int result = 1 ;
	   
	   if (fContributingAlerts != null) {
		   result = 31 * result + fContributingAlerts.hashCode();
	   }
	   if (fAlertInterval != null) {
		   result = 31 * result + fAlertInterval.hashCode();
	   }   
	   if (fDescription != null) {
		   result = 31 * result + fDescription.hashCode();
	   }   
	   result = 31 * result + Boolean.valueOf(fDisabled).hashCode();
	   result = 31 * result + Boolean.valueOf(fIncludeLocationAlerts).hashCode();
	   result = 31 * result + Boolean.valueOf(fBroadcastStatus).hashCode();
	   
	   result = 31 * result + fTriggerMode.hashCode();
	   result = 31 * result + Integer.valueOf(fTriggerDelay).hashCode();
	   result = 31 * result + fDangerActions.hashCode();
	   result = 31 * result + fCautionActions.hashCode();
	   
	   return result;
	}
	
	
	public EntityAlertContributorsModel getContributingAlerts() {
		return fContributingAlerts;
	}

	public AlertInterval getAlertInterval() {
		return fAlertInterval;
	}
	
	public void setAlertInterval(AlertInterval alertInterval) {
		// The argument must not be null, because equals is called on it.
		if (!alertInterval.equals(fAlertInterval)) {
			notifyModelPreChange();
				fAlertInterval = alertInterval;
			notifyModelChanged();
		}
	}
	
	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		// Null is stored as "", so after any call getDescription returns a non-null string.
		if (description == null) {
			description = "";
		}
		if (fDescription == null) {
			fDescription = "";
		}
		if (!fDescription.equals(description)) {
			notifyModelPreChange();
				fDescription = description;
			notifyModelChanged();
		}
	}

	public void setDisabled(boolean disable) {
		if (fDisabled != disable) {
			notifyModelPreChange();
				fDisabled = disable;
				// Disabling cascades to every contributing alert inside the same
				// pre-change/changed pair, so listeners see one change.
				if (fContributingAlerts != null) {
					fContributingAlerts.disableAllAlerts(disable);
				}
			notifyModelChanged();
		}
	}
	
	public boolean isDisabled() {
		return fDisabled;
	}
	
	public void setIncludeLocationAlerts(boolean include) {
		if (fIncludeLocationAlerts != include) {
			notifyModelPreChange();
				fIncludeLocationAlerts = include;
			notifyModelChanged();
		}
	}
	
	public boolean getIncludeLocationAlerts() {
		return fIncludeLocationAlerts;
	}
	
	public void setBroadcastStatus(boolean broadcast) {
		if (fBroadcastStatus != broadcast) {
			notifyModelPreChange();
				fBroadcastStatus = broadcast;
			notifyModelChanged();
		}
	}
	
	public boolean getBroadcastStatus() {
		return fBroadcastStatus;
	}

	
	public void setTriggerMode(AlertTriggerModeType triggerMode) {
		if (fTriggerMode != triggerMode) {
			notifyModelPreChange();
				fTriggerMode = triggerMode;
				// SEVERITY_CHANGES mode forces the delay back to 0; switching to another mode
				// keeps whatever delay was set.
				if (fTriggerMode == AlertTriggerModeType.SEVERITY_CHANGES) {
					fTriggerDelay = 0;
				}
			notifyModelChanged();
		}
	}
	
	public AlertTriggerModeType getTriggerMode() {
		return fTriggerMode;
	}
	
	public void setTriggerDelay(int triggerDelay) {
		if (fTriggerDelay != triggerDelay) {
			notifyModelPreChange();
				fTriggerDelay = triggerDelay;
			notifyModelChanged();
		}
	}
	
	public int getTriggerDelay() {
		return fTriggerDelay;
	}
	
	public void setAlertActions(AlertLevelType levelType, Set<ESEAlertActionID> actions) {
		Set<ESEAlertActionID> modelActions = getAlertActions(levelType);
		// A null argument never equals the current set, so it clears the actions for that level.
		if (!modelActions.equals(actions)) {
			notifyModelPreChange();			
				modelActions.clear();
				if (actions != null) {
					modelActions.addAll(actions);
				}
			notifyModelChanged();
		}
	}
	
	/**
	 * Adds to the actions already present without clearing them, and sends no notifications.
	 */
	public void setAlertActions(AlertLevelType levelType, ESEAlertActionID[] actions) {
		Set<ESEAlertActionID> modelActions = getAlertActions(levelType);
		for (ESEAlertActionID action : actions) {
			modelActions.add(action);
		}
	}
	
	public Set<ESEAlertActionID> getAllAlertActions() {
		Set<ESEAlertActionID> allActions = new HashSet<ESEAlertActionID>();
		// Returns a new set with the union of both levels, so an action held by both appears once
		// and edits to the result do not reach the model.
		for (AlertLevelType levelType : AlertLevelType.values()) {
			allActions.addAll(getAlertActions(levelType));
		}
		return allActions;
	}
	
	public EntityAlertEntityType getEntityType() {
		return fEntityType;
	}
	
	/**
	 * Restores the constructor defaults but keeps the entity type and sends no notifications.
	 */
	public void clearAllAlerts() {
		fAlertInterval = AlertInterval.getDefaultAlertInterval();
		fDescription = "";
		fDisabled = false;
		fIncludeLocationAlerts = false;
		if (fContributingAlerts != null) {
			fContributingAlerts.clearAllAlerts();
		}
		fBroadcastStatus = getEntityType().isSummary() && fEntityType != EntityAlertEntityType.BACKEND_GRP && fEntityType != EntityAlertEntityType.BUSINESS_SVC;
		fTriggerMode = AlertTriggerModeType.getDefaultTriggerMode();
		fTriggerDelay = 0;
		
		fDangerActions.clear();
		fCautionActions.clear();
	}
	
	private class EntityAlertModelListener extends AAlertModelListener {
		
		@Override
		protected void noticeModelChanged() {
			EntityAlertModel.this.notifyModelChanged();
		}
	}

	/**
	 * If this model has contributors, the other model must have them too. A change in whether any
	 * contributing alert is defined counts as dirty before the other fields are compared.
	 */
	public boolean isDirty(EntityAlertModel model) {
		if ((getContributingAlerts() != null) && 
			(getContributingAlerts().isAlertDefined() != model.getContributingAlerts().isAlertDefined())) {
			return true;
		}
		return !(this.equalsShallow(model));
	}
	
	/**
	 * Adds and notifies only when the action is absent, so a repeated add sends nothing.
	 */
	public void addAlertAction(AlertLevelType levelType, ESEAlertActionID actionID) {
		Set<ESEAlertActionID> actions = getAlertActions(levelType);
		if (!actions.contains(actionID)) {
			notifyModelPreChange();
			actions.add(actionID);
			notifyModelChanged();
		}
	}
	
	public void removeAlertAction(AlertLevelType levelType, ESEAlertActionID actionID) {
		Set<ESEAlertActionID> actions = getAlertActions(levelType);
		if (actions.contains(actionID)) {
			notifyModelPreChange();
			actions.remove(actionID);
			notifyModelChanged();
		}
	}
	
	/**
	 * The array order follows HashSet iteration and carries no meaning.
	 */
	public ESEAlertActionID[] getAlertActionsAsArray(AlertLevelType levelType) {
		Set<ESEAlertActionID> actions = getAlertActions(levelType);
		ESEAlertActionID[] ids = new ESEAlertActionID[actions.size()];
		int i = 0;
		for (ESEAlertActionID id : actions) {
			ids[i++] = id;
		}
		return ids;
	}

	/**
	 * Returns the live field set for DANGER and CAUTION, so callers that edit it change the model
	 * directly.
	 */
	public Set<ESEAlertActionID> getAlertActions(AlertLevelType levelType) {
		Set<ESEAlertActionID> actions = null;
		if (levelType == AlertLevelType.DANGER) {
			actions = fDangerActions;
		} else if (levelType == AlertLevelType.CAUTION) {
			actions = fCautionActions;
		} else {
			// unexpected level type: return an empty set
			actions = new HashSet<ESEAlertActionID>();
		}
		return actions;
	}
	
	/**
	 * Adds each selected action that is in neither the danger nor the caution actions to both of them.
	 * @return the number of added actions
	 */
	public int addMissingAlertActions(Set<AESEConstructID> selectedActionIds) {
		boolean preChangeNotifySent = false;
		int addCount = 0;
		for (AESEConstructID constructId : selectedActionIds) {
			// Every element must be an ESEAlertActionID, or this cast throws.
			ESEAlertActionID actionId = (ESEAlertActionID) constructId;
			if (!(fDangerActions.contains(actionId)) && (!(fCautionActions.contains(actionId)))) {
				// The pre-change notice is sent at most once, and only when the first action is
				// added. For example, with selected {a, b}, danger {a} and caution {}, only b is
				// added to both sets, one notice pair is sent, and the result is 1.
				if (!preChangeNotifySent)
				{
					notifyModelPreChange();
					preChangeNotifySent = true;
				}
				addCount++;
				fDangerActions.add(actionId);
				fCautionActions.add(actionId);
			} 
		}
		if (preChangeNotifySent) {
			notifyModelChanged();
		}
		return addCount;
	}
	
	/**
	 * Removes from both levels every model action not in the selection, and always notifies even
	 * if nothing is removed. For example, with danger {a, b}, caution {b, c} and selected {b}, a
	 * and c are removed and 2 is returned.
	 */
	public int removeMissingAlertActions(Set<AESEConstructID> selectedActionIds) {
		int removeCnt = 0;
		notifyModelPreChange();
		// Looping over the union copy lets the two field sets be edited during iteration.
		for (ESEAlertActionID modelAction : getAllAlertActions()) {
			if (!selectedActionIds.contains(modelAction)) {
				removeCnt++;
				fDangerActions.remove(modelAction);
				fCautionActions.remove(modelAction);
			}
		}
		notifyModelChanged();
		return removeCnt;
	}
	
}
