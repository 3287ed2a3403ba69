/*
 * Contract for sending a thread stack snapshot tagged with a transaction and component name,
 * taking either a stack element or a thread, optionally with a Throwable carrying the stack.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface IThreadStackSnapshotHelper
{
    void sendThreadStackSnapshot(String traceString, String transactionName, String component, IStackElement stackData);
    void sendThreadStackSnapshot(String traceString, String transactionName, String component, Thread thread);
    void sendThreadStackSnapshot(String traceString, String transactionName, Throwable stack, String component, IStackElement stackData);
    void sendThreadStackSnapshot(String traceString, String transactionName, Throwable stack, String component, Thread thread);
}
