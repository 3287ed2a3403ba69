/*
 * Declares the operations for sending thread stack snapshots, with overloads that take the target
 * either as a live Thread or as a traced IStackElement, and for starting and stopping timed thread
 * dump sessions.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.threaddump.common.WilyThreadInfoExtended;

public interface IThreadStackSnapshotHelper {

   /**
    * This overload and the next differ only in the last parameter, so callers holding either a
    * thread or a stack element pass the same descriptive strings.
    */
   void sendThreadStackSnapshot(String snapshotName, String encodedThreadList, String description, String orphanThreadNamePrefix, String orphanThreadNameSuffix, Thread thread);

   void sendThreadStackSnapshot(String snapshotName, String encodedThreadList, String description, String orphanThreadNamePrefix, String orphanThreadNameSuffix, IStackElement data);

   void sendThreadStackSnapshot(WilyThreadInfoExtended info, String description, String domain);

   /**
    * The exception-bearing overloads take the domain and description after the throwable, an order
    * that differs from the first two.
    */
   void sendThreadStackSnapshot(String snapshotName, String encodedThreadList, String orphanThreadNamePrefix, Throwable exception, String domainName, String snapshotDescription, IStackElement data);

   void sendThreadStackSnapshot(String snapshotName, String encodedThreadList, String orphanThreadNamePrefix, Throwable exception, String domainName, String snapshotDescription, Thread thread);

   /**
    * Unlike its neighbours, it takes the Java stack as an explicit array instead of leaving the
    * implementation to read it from the thread.
    */
   void sendThreadStackSnapshot(String snapshotName, String encodedThreadList, String orphanThreadNamePrefix, Throwable exception, StackTraceElement[] javaStack, String domainName, String snapshotDescription, Thread thread);

   /**
    * Interval, duration and thread timeout are given in milliseconds, while samplingCount is a
    * plain count.
    */
   boolean startThreadDumpSession(String modeName, String modeDescription, long intervalInMilliseconds, long durationInMilliseconds, int samplingCount, int threadTimeoutInMilliseconds, boolean storeAllStringsWithSnapshot, boolean allocateTransactionLevelJavaHeap);

   boolean stopThreadDumpSession();
}
