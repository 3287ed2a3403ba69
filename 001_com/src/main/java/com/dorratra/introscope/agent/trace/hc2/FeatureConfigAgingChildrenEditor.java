/*
 * Serves as the removal rule for an IChildEditor walk. removeElement picks each child whose agent
 * feature indicant equals the one given at construction and traces the pick when harvesting module
 * tracing is on. onPostRemove passes each removed subtree to VerifyAgingChildrenEditor.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Removes the elements made for one agent feature (1 = SQL, 2 = socket), e.g. after its
 * configuration changed, together with their subtrees.
 */
class FeatureConfigAgingChildrenEditor implements IChildEditor {
	private final IModuleFeedbackChannel feedback;
	private final int agentFeatureIndicant;

	FeatureConfigAgingChildrenEditor(IModuleFeedbackChannel feedback, int agentFeatureIndicant) {
		super();
		this.feedback = feedback;
		this.agentFeatureIndicant = agentFeatureIndicant;
	}

	public boolean removeElement(ITransactionElement e, Object key) {
		// Matches on the element itself rather than its key; the key argument is not used, so any
		// key, null included, is fine.
		if (e.getAgentFeatureIndicant() == agentFeatureIndicant) {
			if (feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule)) {
				feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is removed after a configuration change of feature " + agentFeatureIndicant);//$NON-NLS-1$
			}
			return true;
		}
		return false;
	}

	public void onPostRemove(ITransactionElement removed) {
		VerifyAgingChildrenEditor.notifyRemovedSubtree(removed);
	}
}
