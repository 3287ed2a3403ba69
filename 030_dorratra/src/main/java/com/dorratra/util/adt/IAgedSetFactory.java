package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface IAgedSetFactory
{
    /**
     * @return a new, empty set
     */
    IAgedSet getAgedSet(IModuleFeedbackChannel feedback);
}
