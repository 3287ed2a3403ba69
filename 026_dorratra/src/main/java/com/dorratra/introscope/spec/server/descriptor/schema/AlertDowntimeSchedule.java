/*
 * Binds one alert downtime entry for XML and Java serialization. It pairs a downtime policy,
 * naming the alerts or management modules affected, with a Schedule saying when, on top of the
 * name, active flag and description inherited from ElementType. JAXB fills the two fields
 * directly. writeExternal and readExternal stream the inherited text and flag first, then the
 * policy and schedule, in one fixed order. clone gives the copy its own policy, schedule, name and
 * description, and setStateFromBootstrapDescriptor loads only the inherited properties.
 */
package com.dorratra.introscope.spec.server.descriptor.schema;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.xml.binding.ElementType;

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
 * Java class for AlertDowntimeSchedule complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="AlertDowntimeSchedule">
 *   &lt;complexContent>
 *     &lt;extension base="{generated://introscope.xsd}ElementType">
 *       &lt;sequence>
 *         &lt;element name="DowntimePolicy" type="{generated://introscope.xsd}AAlertDowntimePolicy"/>
 *         &lt;element name="Schedule" type="{generated://introscope.xsd}Schedule"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * &lt;/pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
name = "AlertDowntimeSchedule",
namespace = "generated://introscope.xsd")
public class AlertDowntimeSchedule
extends ElementType
implements Externalizable, Cloneable {
    @XmlElement(
    name = "DowntimePolicy",
    required = true)
    protected AAlertDowntimePolicy fAlertDowntimePolicy;
    @XmlElement(
    name = "Schedule",
    required = true)
    protected Schedule fSchedule;

    /**
     * Gets the value of the fAlertDowntimePolicy property.
     *
     * @return possible object is
     *         {@link AAlertDowntimePolicy }
     */
    public AAlertDowntimePolicy getAlertDowntimePolicy() {
        return fAlertDowntimePolicy;
    }

    /**
     * Sets the value of the fAlertDowntimePolicy property.
     *
     * @param alertDowntimePolicy allowed object is
     *                           {@link AAlertDowntimePolicy }
     */
    public void setAlertDowntimePolicy(
            AAlertDowntimePolicy alertDowntimePolicy) {
        fAlertDowntimePolicy = alertDowntimePolicy;
    }

    /**
     * Clone this AlertDowntimeSchedule.
     */
    public Object clone() {
        AlertDowntimeSchedule clone;
        try {
            // super.clone copies fields by reference, so each mutable part is replaced below;
            // policy and schedule must both be non-null or the next calls throw
            // NullPointerException.
            clone = (AlertDowntimeSchedule)super.clone();
            // The policy subclasses copy their ID lists into new lists but share the list elements
            // with the original.
            clone.setAlertDowntimePolicy(
                (AAlertDowntimePolicy)this.getAlertDowntimePolicy().clone());
            // Schedule's shallow clone is enough because its fields are strings, an enum and a
            // long.
            clone.setSchedule((Schedule)this.getSchedule().clone());
            clone.name = ESEBindingAssistant.cloneTranslatableTextList(this.getName());
            clone.description =
                    ESEBindingAssistant.cloneTranslatableTextList(this.getDescription());
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }

        return clone;
    }

    /**
     * Gets the value of the fSchedule property.
     *
     * @return possible object is
     *         {@link Schedule }
     */
    public Schedule getSchedule() {
        return fSchedule;
    }

    /**
     * Sets the value of the fSchedule property.
     *
     * @param schedule allowed object is
     *                 {@link Schedule }
     */
    public void setSchedule(Schedule schedule) {
        fSchedule = schedule;
    }

    /**
     * Must mirror writeExternal field for field, since the stream carries no field names.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        ESEBindingAssistant.setLocalizedTextFromString(this.getName(),
                                                       in.readUTF());
        this.setIsActive(in.readBoolean());
        ESEBindingAssistant.setLocalizedTextFromString(this.getDescription(),
                                                       in.readUTF());
        this.setDescriptionContentType(in.readUTF());
        // The policy subclasses stream only their resolved ID lists, so a policy read here has
        // empty XML-bound alert or module lists.
        fAlertDowntimePolicy = (AAlertDowntimePolicy)in.readObject();
        fSchedule = (Schedule)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF rejects null and strings over 65535 encoded bytes, so name, description and
        // content type must be set and short enough before writing.
        out.writeUTF(ESEBindingAssistant.getLocalizedText(this.getName()));
        out.writeBoolean(this.isIsActive());
        out.writeUTF(ESEBindingAssistant.getLocalizedText(this.getDescription()));
        out.writeUTF(this.getDescriptionContentType());
        // writeObject accepts null, so a missing policy or schedule comes back as null.
        out.writeObject(fAlertDowntimePolicy);
        out.writeObject(fSchedule);
    }

    public void validate() throws ESEException {
    }

    public void setStateFromBootstrapDescriptor(ESEBootstrapDescriptor
            bootstrapDescriptor) {
        // Name and description are both filled using the descriptor's single translatable flag.
        ESEBindingAssistant.setLocalizedText(this.getName(),
                                             bootstrapDescriptor.getNames(),
                                             bootstrapDescriptor.isTranslatable());
        this.setIsActive(bootstrapDescriptor.isIndividuallyActive());
        ESEBindingAssistant.setLocalizedText(this.getDescription(),
                                             bootstrapDescriptor.getDescriptions(),
                                             bootstrapDescriptor.isTranslatable());
        this.setDescriptionContentType(bootstrapDescriptor.
                                       getDescriptionContentType().getType());
    }
}
