/*
 * Holds exclusions as two optional arrays, ExcludeDay entries and individual Date values, with a
 * deep-copying constructor and Externalizable support that writes and reads both arrays in a fixed
 * order.
 */
package com.dorratra.introscope.spec.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class Excludes implements Externalizable {
    private ExcludeDay[] excludeDays;
    private Date[] excludeDates;

    /**
     * Externalizable deserialization calls this public no-argument constructor before readExternal
     * fills the fields.
     */
    public Excludes() {
    }

    /**
     * Copies element by element, cloning each Date and building each ExcludeDay through its
     * copying constructor, so later edits to the source's elements do not reach this instance; a
     * null array in the source stays null here.
     */
    public Excludes(Excludes toClone) {
        if (toClone.excludeDates != null) {
            this.excludeDates = new Date[toClone.excludeDates.length];
            int i = 0;
            Date[] dates;
            int length = (dates = toClone.excludeDates).length;
            for (int k = 0; k < length; k++) {
                Date d = dates[k];
                this.excludeDates[i] = ((Date) d.clone());
                i++;
            }
        }
        if (toClone.excludeDays != null) {
            this.excludeDays = new ExcludeDay[toClone.excludeDays.length];
            int i = 0;
            ExcludeDay[] days;
            int length = (days = toClone.excludeDays).length;
            for (int k = 0; k < length; k++) {
                ExcludeDay d = days[k];
                this.excludeDays[i] = new ExcludeDay(d);
                i++;
            }
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public ExcludeDay[] getExcludeDays() {
        return this.excludeDays;
    }

    public void setExcludeDays(ExcludeDay[] excludeDays) {
        this.excludeDays = excludeDays;
    }

    public Date[] getExcludeDates() {
        return this.excludeDates;
    }

    public void setExcludeDates(Date[] excludeDates) {
        this.excludeDates = excludeDates;
    }

    /**
     * Dates are written before days, and readExternal reads them back in that same order, so
     * changing one order without the other breaks the stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.excludeDates);
        out.writeObject(this.excludeDays);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.excludeDates = (Date[]) in.readObject();
        this.excludeDays = (ExcludeDay[]) in.readObject();
    }
}
