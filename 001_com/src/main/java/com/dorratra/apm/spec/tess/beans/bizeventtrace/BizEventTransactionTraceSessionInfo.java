/*
 * Holds the settings of one business-event transaction-trace session and serializes them by hand
 * through Externalizable. writeExternal writes the seven fields in a fixed order and readExternal
 * reads them back in that same order. The start time travels as milliseconds since the epoch, and
 * the name travels in modified UTF-8 form.
 */
package com.dorratra.apm.spec.tess.beans.bizeventtrace;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class BizEventTransactionTraceSessionInfo implements Externalizable {

    private long bizEventId;

    private String tranSetDefName;

    private long transSetGroupId;

    private int defectDefValue;

    private int thresholdTime;

    private int tranTraceDuration;

    private Date startTime;

    /**
     * Externalizable requires this public no-argument constructor, because deserialization first
     * creates an empty instance and then calls readExternal on it.
     */
    public BizEventTransactionTraceSessionInfo() {
    }

    public long getBizEventId() {
        return bizEventId;
    }

    public void setBizEventId(long bizEventId) {
        this.bizEventId = bizEventId;
    }

    public String getTranSetDefName() {
        return tranSetDefName;
    }

    public void setTranSetDefName(String tranSetDefName) {
        this.tranSetDefName = tranSetDefName;
    }

    public long getTransSetGroupId() {
        return transSetGroupId;
    }

    public void setTransSetGroupId(long transSetGroupId) {
        this.transSetGroupId = transSetGroupId;
    }

    public int getDefectDefValue() {
        return defectDefValue;
    }

    public void setDefectDefValue(int defectDefValue) {
        this.defectDefValue = defectDefValue;
    }

    public int getThresholdTime() {
        return thresholdTime;
    }

    public void setThresholdTime(int thresholdTime) {
        this.thresholdTime = thresholdTime;
    }

    public int getTranTraceDuration() {
        return tranTraceDuration;
    }

    public void setTranTraceDuration(int tranTraceDuration) {
        this.tranTraceDuration = tranTraceDuration;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * The read order must match writeExternal field for field: long, UTF string, long, three ints,
     * long. If one side changes without the other, every field after that point is read from the
     * wrong bytes.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.bizEventId = in.readLong();
        this.tranSetDefName = in.readUTF();
        this.transSetGroupId = in.readLong();
        this.defectDefValue = in.readInt();
        this.thresholdTime = in.readInt();
        this.tranTraceDuration = in.readInt();
        // a freshly constructed instance has no start time yet
        if (this.startTime == null) {
            this.startTime = new Date(in.readLong());
        } else {
            // Reuses the existing Date object instead of replacing it, so any caller still holding
            // the Date returned by getStartTime sees its time change too.
            this.startTime.setTime(in.readLong());
        }
    }

    /**
     * Both tranSetDefName and startTime must be set before this is called, because
     * startTime.getTime() is dereferenced directly and writeUTF cannot encode a null string.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(this.bizEventId);
        out.writeUTF(this.tranSetDefName);
        out.writeLong(this.transSetGroupId);
        out.writeInt(this.defectDefValue);
        out.writeInt(this.thresholdTime);
        out.writeInt(this.tranTraceDuration);
        // For example, a start time of one second after the epoch is written as the long 1000 and
        // comes back as new Date(1000).
        out.writeLong(this.startTime.getTime());
    }
}
