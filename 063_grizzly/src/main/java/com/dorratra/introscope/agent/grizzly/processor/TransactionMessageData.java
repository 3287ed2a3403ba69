/*
 * Carries one parsed message through the retry loop of its instance's process task. Along with the
 * message it holds the instance and sequence ids, a creation time, a retry count and an optional
 * status. The process task checks isExpired to choose between requeueing and dropping. Equality
 * and hashing use only the ids and creation time, so they stay stable while the status and retry
 * count change.
 */
package com.dorratra.introscope.agent.grizzly.processor;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;

public class TransactionMessageData {

    private final ArfMessage arfMessage;

    private final String instanceId;

    private ArfMessageStatus messageStatus;

    private final String sequenceId;

    private int reprocessCount = 0;

    /**
     * Lifetime in milliseconds, 10 s by default. The executor's fireEvent replaces it with the
     * configured message expiry.
     */
    private long expiry = 10 * 1000;

    private final long startTime;

    public TransactionMessageData(ArfMessage arfMessage, String instanceId, String sequenceId) {
        this.arfMessage = arfMessage;
        this.instanceId = instanceId;
        this.sequenceId = sequenceId;
        this.startTime = System.currentTimeMillis();
    }

    public ArfMessage getArfMessage() {
        return arfMessage;
    }

    public ArfMessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(ArfMessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getReprocessCount() {
        return reprocessCount;
    }

    public void incrementReprocessCount() {
        this.reprocessCount++;
    }

    /**
     * The comparison is strict. With startTime 1000 and expiry 10000, it returns false at time
     * 11000 and true at 11001.
     */
    public boolean isExpired() {
        if (startTime < (System.currentTimeMillis() - expiry)) {
            return true;
        }
        return false;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Once a status is set, its response value is used in place of the constructor's sequence id.
     * equals and hashCode still use the constructor's field.
     */
    public String getSequenceId() {
        return messageStatus != null ? messageStatus.getResponse() : sequenceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionMessageData that = (TransactionMessageData) o;

        if (startTime != that.startTime) return false;
        if (instanceId != null ? !instanceId.equals(that.instanceId) : that.instanceId != null)
            return false;
        return sequenceId != null ? sequenceId.equals(that.sequenceId) : that.sequenceId == null;

    }

    @Override
    public int hashCode() {
        int result = instanceId != null ? instanceId.hashCode() : 0;
        result = 31 * result + (sequenceId != null ? sequenceId.hashCode() : 0);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        return result;
    }
}
