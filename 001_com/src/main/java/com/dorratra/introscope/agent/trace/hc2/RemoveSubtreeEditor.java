package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This child editor removes the specified child and all its children.
 * After removal it tells the elements of the removed subtree that they have been 'removed'
 * (so that they know they should stop calculating their precomputed StackData).
 */
class RemoveSubtreeEditor implements IChildEditor 
{
    private final IModuleFeedbackChannel feedback;
    private final boolean isTraceEnabled;
    private final ITransactionElement fChild;

    RemoveSubtreeEditor(final IModuleFeedbackChannel      feedback, 
                        final ITransactionElement         child)
    {
        this.feedback     = feedback;
        this.fChild       = child;
        this.isTraceEnabled = feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule);
    }

    /**
     * Matches by reference, not equals(), so only the exact fChild instance is selected for
     * removal, whether bare or wrapped in a SetElement.
     */
    public boolean removeElement(   final ITransactionElement e, 
                                    final Object key) 
    {
        ITransactionElement element = e;
        // This call needs to look inside set elements, so the wrapped child is matched as well.
        if ( element instanceof SetElement ) 
        {
            element = ((SetElement)element).getElement();
        }

        if ( element == fChild )
        {
            return true;
        }
        return false;
    }

    /**
     * Walks the removed subtree with an explicit stack instead of recursion, so a deep tree cannot
     * overflow the call stack. Each element is notified before its children are cleared.
     */
    public void onPostRemove(ITransactionElement removed)
    {
        // Now we simply tell all transaction elements in the subtree rooted at removed that they have been unlinked
        // from the transaction tree.
        // Push a new element stack and a new read editor.
        AChildReadEditorStack stack = new AChildReadEditorStack();
        stack.push(removed);

        IChildRead read = stack.getEditor();
        while(!stack.isEmpty()) 
        {
            ITransactionElement e = stack.pop();

            // Test e for null.
            if(e != null) 
            {
                e.notifyRemoved();

                if ( e instanceof IEditableTransactionElement ) 
                {
                    IEditableTransactionElement ee = (IEditableTransactionElement)e;
                    // Children go to the editor of this same stack, which is how the loop reaches
                    // the next level. Clearing only afterwards keeps them available to be offered.
                    ee.offerChildrenForRead(read);

                    ee.clearAllChildren();
                }
            }
        }
    }
}
