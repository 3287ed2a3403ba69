package com.dorratra.introscope.spec.server.descriptor.schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Schedule complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="Schedule">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Type" type="{generated://introscope.xsd}ScheduleType"/>
 *         &lt;element name="Duration" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="Seconds" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Minutes" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hours" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DayOfMonth" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Month" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DayOfWeek" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Year" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * &lt;/pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
name = "Schedule",
namespace = "generated://introscope.xsd")
public class Schedule
implements Externalizable, Cloneable {
    /**
     * XML carries these constants by name. Renaming or removing one breaks existing documents, and
     * so does the Java stream, because enums are also serialized by name.
     */
    @XmlType(
    name = "ScheduleType", namespace = "generated://introscope.xsd")
    public static enum ScheduleType {
        DAILY,
        WEEKLY,
        MONTHLY_DAY_OF_MONTH,
        MONTHLY_DAY_OF_WEEK,
        CRON;
    }

    /**
     * The defaults below together describe a weekly schedule firing at midnight on Monday.
     */
    private static final ScheduleType kDefaultType = ScheduleType.WEEKLY;
    /**
     * Default duration.
     */
    public static final int kDefaultDuration = 15;
    public static final String kDefaultSeconds = "0";
    public static final String kDefaultMinutes = "0";
    public static final String kDefaultHours = "0";
    /**
     * "?" leaves the day of month unspecified, because day of week already selects the day. In
     * this cron form, one of the two must be "?".
     */
    public static final String kDefaultDayOfMonth = "?";
    public static final String kDefaultMonth = "*";
    public static final String kDefaultDayOfWeek = "MON";

    @XmlElement(
    name = "Type")    
    private ScheduleType fType = kDefaultType;
    @XmlElement(
    name = "Duration")    
    private long fDuration = kDefaultDuration;
    @XmlElement(
    name = "Seconds")    
    private String fSeconds = kDefaultSeconds;
    @XmlElement(
    name = "Minutes")    
    private String fMinutes = kDefaultMinutes;
    @XmlElement(
    name = "Hours")    
    private String fHours = kDefaultHours;
    @XmlElement(
    name = "DayOfMonth")    
    private String fDayOfMonth = kDefaultDayOfMonth;
    @XmlElement(
    name = "Month")    
    private String fMonth = kDefaultMonth;
    @XmlElement(
    name = "DayOfWeek")    
    private String fDayOfWeek = kDefaultDayOfWeek;
    /**
     * This field has no default. When it is null, the cron expression has six fields instead of
     * seven.
     */
    @XmlElement(
    name = "Year")    
    private String fYear;

    public Schedule() {
    }

    /**
     * Create a new Schedule of the specified type.
     *
     * @param type The schedule type
     */
    public Schedule(ScheduleType type) {
        // The field initializers still run, so only the type differs from a default Schedule. A
        // null type is stored as given.
        super();
        fType = type;
    }

    /**
     * Gets the value of the fType property.
     *
     * @return possible object is {@link ScheduleType }
     */
    public ScheduleType getType() {
        return fType;
    }

    /**
     * Sets the value of the fType property.
     *
     * @param type allowed object is {@link ScheduleType }
     */
    public void setType(ScheduleType type) {
        fType = type;
    }

    /**
     * Gets the value of the fDuration property.
     */
    public long getDuration() {
        return fDuration;
    }

    /**
     * Sets the value of the fDuration property.
     */
    public void setDuration(long duration) {
        fDuration = duration;
    }

    /**
     * Gets the value of the fSeconds property.
     *
     * @return possible object is {@link String }
     */
    public String getSeconds() {
        return fSeconds;
    }

    /**
     * Sets the value of the fSeconds property.
     *
     * @param seconds allowed object is {@link String }
     */
    public void setSeconds(String seconds) {
        fSeconds = seconds;
    }

    /**
     * Gets the value of the fMinutes property.
     *
     * @return possible object is {@link String }
     */
    public String getMinutes() {
        return fMinutes;
    }

    /**
     * Sets the value of the fMinutes property.
     *
     * @param minutes allowed object is {@link String }
     */
    public void setMinutes(String minutes) {
        fMinutes = minutes;
    }

    /**
     * Gets the value of the fHours property.
     *
     * @return possible object is {@link String }
     */
    public String getHours() {
        return fHours;
    }

    /**
     * Sets the value of the fHours property.
     *
     * @param hours allowed object is {@link String }
     */
    public void setHours(String hours) {
        fHours = hours;
    }

    /**
     * Gets the value of the fDayOfMonth property.
     *
     * @return possible object is {@link String }
     */
    public String getDayOfMonth() {
        return fDayOfMonth;
    }

    /**
     * Sets the value of the fDayOfMonth property.
     *
     * @param dayOfMonth allowed object is {@link String }
     */
    public void setDayOfMonth(String dayOfMonth) {
        fDayOfMonth = dayOfMonth;
    }

    /**
     * Gets the value of the fMonth property.
     *
     * @return possible object is {@link String }
     */
    public String getMonth() {
        return fMonth;
    }

    /**
     * Sets the value of the fMonth property.
     *
     * @param month allowed object is {@link String }
     */
    public void setMonth(String month) {
        fMonth = month;
    }

    /**
     * Gets the value of the fDayOfWeek property.
     *
     * @return possible object is {@link String }
     */
    public String getDayOfWeek() {
        return fDayOfWeek;
    }

    /**
     * Sets the value of the fDayOfWeek property.
     *
     * @param dayOfWeek allowed object is {@link String }
     */
    public void setDayOfWeek(String dayOfWeek) {
        fDayOfWeek = dayOfWeek;
    }

    /**
     * Gets the value of the fYear property.
     *
     * @return possible object is {@link String }
     */
    public String getYear() {
        return fYear;
    }

    /**
     * Sets the value of the fYear property.
     *
     * @param year allowed object is {@link String }
     */
    public void setYear(String year) {
        fYear = year;
    }

    /**
     * Get a cron expression from the schedule info Format is:
     *
     * <ul>
     *   <li>Seconds (0-59)</li>
     *   <li>Minutes (0-59)</li>
     *   <li>Hours (0-23)</li>
     *   <li>Day-of-month (1-31)</li>
     *   <li>Month (1-12)</li>
     *   <li>Day-of-week (1-7) (or abbreviation: MON, TUE...SUN)</li>
     *   <li>Year (optional)</li>
     * </uL>
     */
    public String getCronExpression() {
        // A field is replaced by its default only when it is null. An empty string is kept, which
        // leaves a doubled space. For example, with minutes "" the result is "0  0 ? * MON".
        StringBuilder builder = new StringBuilder();
        builder.append(checkForNull(fSeconds, kDefaultSeconds)).append(" ").
            append(checkForNull(fMinutes, kDefaultMinutes)).append(" ").
            append(checkForNull(fHours, kDefaultHours)).append(" ").
            append(checkForNull(fDayOfMonth, kDefaultDayOfMonth)).append(" ").
            append(checkForNull(fMonth, kDefaultMonth)).append(" ").
            append(checkForNull(fDayOfWeek, kDefaultDayOfWeek)).append(" ").
            append(checkForNull(fYear, ""));
        // With the defaults the builder holds "0 0 0 ? * MON " (empty year plus a trailing space),
        // which trim() reduces to the six-field "0 0 0 ? * MON". Setting a year adds a seventh
        // field.
        return builder.toString().trim();
    }

    /**
     * Utility routine to verify if the value is null.
     * If so, return the defaultValue.
     */
    private String checkForNull(String value,
                                String defaultValue) {
        String retValue = value;
        if (value == null)
            retValue = defaultValue;

        return retValue;
    }

    /**
     * Read the schedule fields from the object input stream.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them. The strings go
        // through readObject, so null values survive the round trip.
        fType = (ScheduleType)in.readObject();
        fDuration = in.readLong();
        fSeconds = (String)in.readObject();
        fMinutes = (String)in.readObject();
        fHours = (String)in.readObject();
        fDayOfMonth = (String)in.readObject();
        fMonth = (String)in.readObject();
        fDayOfWeek = (String)in.readObject();
        fYear = (String)in.readObject();
    }

    /**
     * Write the schedule fields to the object output stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeObject is used for the strings instead of writeUTF, because fYear is null by
        // default and writeUTF cannot carry null.
        out.writeObject(fType);
        out.writeLong(fDuration);
        out.writeObject(fSeconds);
        out.writeObject(fMinutes);
        out.writeObject(fHours);
        out.writeObject(fDayOfMonth);
        out.writeObject(fMonth);
        out.writeObject(fDayOfWeek);
        out.writeObject(fYear);
    }

    /**
     * Clone the schedule object. Standard clone routine.
     */
    public Object clone() {
        Schedule clonedObj = null;
        try {
            // All fields are immutable values (an enum, a long and Strings), so this shallow copy
            // is already fully independent of the original.
            clonedObj = (Schedule)super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable.
            throw new InternalError(e.toString());
        }
        return clonedObj;
    }

    /**
     * Get the formatted contents of the schedule. Used for debugging
     * purposes.
     */
    public String toString() {
        // This output is for diagnostics only. Nothing parses it back.
        StringBuilder strBldr = new StringBuilder("Class:  Schedule");

        strBldr.append("\n\tType:         [").
            append(fType).append("]").
            append("\n\tDuration:      [").
            append(fDuration).append("]").

            append("\n\tSeconds:       [").
            append(fSeconds).append("]").
            append("\n\tMinutes:       [").
            append(fMinutes).append("]").
            append("\n\tHours:         [").
            append(fHours).append("]").
            append("\n\tDay Of Month:  [").
            append(fDayOfMonth).append("]").
            append("\n\tDay Of Week:   [").
            append(fDayOfWeek).append("]").
            append("\n\tYear:          [").
            append(fYear).append("]");

        return strBldr.toString();
    }
}
