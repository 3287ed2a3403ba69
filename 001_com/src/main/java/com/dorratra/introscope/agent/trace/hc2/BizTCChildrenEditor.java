/*
 * Serves as the removal rule for an IChildEditor walk over transaction element children.
 * removeElement decides from each child's key, and onPostRemove passes every removed subtree on to
 * VerifyAgingChildrenEditor.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Removes the elements whose blame key belongs to one business transaction, e.g. after its
 * definition changed, together with their subtrees.
 */
class BizTCChildrenEditor implements IChildEditor {
	private final IModuleFeedbackChannel feedback;
	private final long bizId;

	BizTCChildrenEditor(IModuleFeedbackChannel feedback, long bizId) {
		super();
		this.feedback = feedback;
		this.bizId = bizId;
	}

	public boolean removeElement(ITransactionElement e, Object key) {
		// The instanceof test keeps null keys and keys of other types, so only a blame component
		// with exactly this id is removed.
		if (key instanceof ABlameComponent && ((ABlameComponent) key).getBizTrxKeyId() == bizId) {
			// The check skips building the message when tracing is off.
			if (feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule)) {
				feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is removed with business transaction " + bizId);//$NON-NLS-1$
			}
			return true;
		}
		return false;
	}

	public void onPostRemove(ITransactionElement removed) {
		VerifyAgingChildrenEditor.notifyRemovedSubtree(removed);
	}
}
