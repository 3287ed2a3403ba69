/*
 * Per-instance worker that pulls queued messages and passes each one to its instance's data
 * connection. A message is passed only once that connection reports the message's sequence id.
 * Otherwise the message goes back on the queue until its own expiry passes. lastActiveTime is
 * refreshed on add and periodically in the loop. The executor reads it through isExpired, together
 * with getQueueCount, to decide when to remove the task. stopExecution only clears the loop flag,
 * so a thread blocked on an empty queue leaves only when interrupted.
 */
package com.dorratra.introscope.agent.grizzly.processor;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyDataConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TransactionMessageProcessTask implements Runnable {

    public static final String SEQUENCE = ", sequence ";

    public static final String FOR_INSTANCE = " for instance ";

    private final BlockingDeque<TransactionMessageData> transactionMessages = new LinkedBlockingDeque<TransactionMessageData>();

    private boolean process =  true;

    private long lastActiveTime = System.currentTimeMillis();

    private final long expiry;

    public TransactionMessageProcessTask() {
        // Default idle expiry of 5 minutes, in milliseconds.
        this(5 * 60 * 1000);
    }

    public TransactionMessageProcessTask(long expiry) {
        this.process = true;
        this.expiry = expiry;
    }

    public void add(TransactionMessageData taskData) {
        if (taskData == null) {
            return;
        }
        try {
            transactionMessages.offerLast(taskData);
            // Each add, including a requeue from process, counts as activity for the idle check.
            lastActiveTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ConnectionHolder.getInstance().logInfo("Unable to execute TransactionMessageProcessTask for instance " +
                    taskData.getInstanceId() + SEQUENCE + taskData.getSequenceId());
        }
    }

    @Override
    public void run() {
        int count = 0;
        while(process) {
            try {
                List<TransactionMessageData> datas = new ArrayList<TransactionMessageData>();
                // Takes up to 200 messages without blocking. A full batch is followed by a 3 ms
                // pause before the next drain.
                int drainCount = transactionMessages.drainTo(datas, 200);
                if (drainCount > 0 && !datas.isEmpty()) {
                    process(datas);

                    if (drainCount == 200) {
                        sleep(3);
                    }
                } else {
                    // Queue empty: blocks until a message arrives. An interrupt here throws
                    // InterruptedException, which ends the loop.
                    TransactionMessageData taskData = transactionMessages.takeFirst();
                    process(taskData);
                }

                count++;
                // Every 21st iteration refreshes lastActiveTime, so a busy task never looks idle,
                // then pauses for 10 ms.
                if (count > 20){
                    count = 0;
                    lastActiveTime = System.currentTimeMillis();
                    if (ConnectionHolder.getInstance().getFeedback().isDebugEnabled()){
                        ConnectionHolder.getInstance().logDebug("Transaction Task queue size " + transactionMessages.size());
                    }
                    sleep(10);
                }
            } catch (InterruptedException ex) {
                ConnectionHolder.getInstance().logTrace("Transaction Task - Error " +  ex.toString());
                break;
            }
        }
    }

    protected void process(List<TransactionMessageData> datas) {
        if (datas.size() <= 0) {
            return;
        }

        for (TransactionMessageData taskData : datas) {
            process(taskData);
        }
    }

    protected void process(TransactionMessageData taskData) {
        ArfMessage arfMessage = taskData.getArfMessage();
        ConnectionHolder connectionHolder = ConnectionHolder.getInstance();
        GrizzlyDataConnection grizzlyDataConnection = connectionHolder.getDataConnection(taskData.getInstanceId());
        // No connection for this instance: the message is dropped without retry or logging.
        if (grizzlyDataConnection == null) {
            return;
        }

        // Sequence id not yet known: the message is counted and put back at the tail. Example:
        // with a 10 s expiry it keeps cycling for about 10 s after creation, then it is logged and
        // dropped.
        if (!grizzlyDataConnection.isSequenceIdExists(taskData.getSequenceId())) {
            taskData.incrementReprocessCount();
            if (!taskData.isExpired()) {
                this.add(taskData);
            } else {
                connectionHolder.logInfo("Transaction processing could not processed due to expiry reached " + taskData.getReprocessCount() +
                        FOR_INSTANCE + taskData.getInstanceId() + SEQUENCE + taskData.getSequenceId());
            }
            return;
        }

        ArfMessageStatus currMessageStatus = grizzlyDataConnection.processGrizzlyMessage(arfMessage);
        // Status 999 is treated as failure. The failure is only logged, and the message is not
        // requeued.
        if (currMessageStatus != null && currMessageStatus.getStatus() == 999) {
            connectionHolder.logInfo("Transaction processing failed on count " + taskData.getReprocessCount() +
                FOR_INSTANCE + taskData.getInstanceId() + SEQUENCE + taskData.getSequenceId());
        } else {
            if (connectionHolder.getFeedback().isTraceEnabled()) {
                connectionHolder.logTrace("Transaction processing successfully on count " + taskData.getReprocessCount() +
                        " queue size " + transactionMessages.size() +
                        FOR_INSTANCE + taskData.getInstanceId() + SEQUENCE + taskData.getSequenceId());
            }
        }
    }

    /**
     * An interrupt during this pause is logged and consumed, so the run loop continues unless
     * process is false.
     */
    private void sleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            ConnectionHolder.getInstance().logTrace("Transaction Task - Error " +  ex.toString());
        }
    }

    public boolean isExpired() {
        if (lastActiveTime < (System.currentTimeMillis() - expiry)) {
            return true;
        }
        return false;
    }

    public int getQueueCount() {
        return transactionMessages.size();
    }

    public void stopExecution() {
        process = false;
    }
}
