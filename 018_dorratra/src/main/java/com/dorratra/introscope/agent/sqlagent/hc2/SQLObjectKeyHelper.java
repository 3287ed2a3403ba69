package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.sqlagent.ICallbackOnObjectKeyNotFound;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SQLObjectKeyHelper
{
    public static final String kUrlPlaceHolder = "{url}";

/** Returns the URL for the object key, computing it through the callback and caching it in the transaction cache if absent. */
    public static Object getURL(InvocationData data, IModuleFeedbackChannel feedback, Object objectKey, ICallbackOnObjectKeyNotFound callback)
    {
        Object fromTransactionTrace = data.getFromTransactionCache(objectKey);
        if (fromTransactionTrace == null)
        {
            // Only a null lookup triggers the callback. A callback that keeps returning null is
            // asked again on every call.
            fromTransactionTrace = callback.getURL(feedback, data, objectKey);
            data.putInTransactionCache(objectKey, fromTransactionTrace);
        }
        return fromTransactionTrace;
    }

}
