/*
 * Decides which children of a transaction element age out during an edit pass, then notifies every
 * element of each removed subtree. removeElement unwraps a SetElement and, for
 * AbstractTransactionElement only, compares time since last touch with the cutoff: stale elements
 * raise an aging count and are removed once it exceeds the attempt limit, while fresh ones reset
 * it. onPostRemove then walks the removed subtree.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.AbstractTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

class VerifyAgingChildrenEditor implements IChildEditor {
	private final boolean isTraceEnabled;
	private final long nowInMillis;
	private final IModuleFeedbackChannel feedback;
	private final long cutoffDate;
	private final int agingAttemptCount;

	VerifyAgingChildrenEditor(IModuleFeedbackChannel feedback, long nowInMillis, long cutoff, int agingAttempt) {
		super();
		this.nowInMillis = nowInMillis;
		this.cutoffDate = cutoff;
		this.agingAttemptCount = agingAttempt;
		this.feedback = feedback;
		// Read once here, so a trace level change only affects editors built afterwards.
		isTraceEnabled = feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule);
	}
	public boolean removeElement(ITransactionElement e, Object key) {
		ITransactionElement element = e;
		if ( element instanceof SetElement) {
			element = ((SetElement)element).getElement();
		}
		if ( element instanceof AbstractTransactionElement) {
			AbstractTransactionElement operativeElement = (AbstractTransactionElement) element;
			// Elapsed time comes from the wrapper e, while the count lives on the unwrapped
			// element. Example: now 10000, last touched 4000, cutoff 5000 gives 6000 >= 5000, so
			// the element is stale.
			if ((nowInMillis - e.lastTouched()) >= cutoffDate) {
				int agingCount = operativeElement.increaseAgingCount();
				if(isTraceEnabled) {
					feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is aging out candidate. The aging count is " + agingCount);//$NON-NLS-1$
				}
				// With a limit of 2, counts 1 and 2 keep the element and count 3 removes it.
				if(agingCount > agingAttemptCount)  {
					if(isTraceEnabled) {
						feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is aging out.");//$NON-NLS-1$
					}
					return true;
				}
			} else {
				operativeElement.resetAgingCount();
			}
		}
		return false;
	}
	public void onPostRemove(ITransactionElement removed)
	{
		notifyRemovedSubtree(removed);
	}

	static void notifyRemovedSubtree(ITransactionElement removed)
	{
	    AChildReadEditorStack stack = new AChildReadEditorStack();
	    stack.push(removed);
	    IChildRead read = stack.getEditor();
		// The read editor comes from this stack, so offering children to it lets the loop walk the
		// whole subtree without recursion.
		while(!stack.isEmpty())
		{
		    ITransactionElement e = stack.pop();
		    if (e != null)
		    {
				e.notifyRemoved();
                if (e instanceof IEditableTransactionElement)
                {
                    IEditableTransactionElement ee = (IEditableTransactionElement)e;
                    ee.offerChildrenForRead(read);
                    ee.clearAllChildren();
                }
		    }
		}
	}
}
