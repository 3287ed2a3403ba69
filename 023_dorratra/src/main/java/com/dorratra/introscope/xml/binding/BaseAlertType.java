package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseAlertType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BaseAlertType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}ElementType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;Frequency&quot; type=&quot;{}FrequencyType&quot;/>
 *         &lt;element name=&quot;MetricLevelNotification&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}boolean&quot;/>
 *         &lt;element name=&quot;AlertTriggerMode&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;CautionActionDelay&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;DangerActionDelay&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;CautionActionList&quot; type=&quot;{}CautionActionListType&quot;/>
 *         &lt;element name=&quot;DangerActionList&quot; type=&quot;{}DangerActionListType&quot;/>
 *       &lt;/sequence>
 *       &lt;attribute name=&quot;PropagateToAppMap&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}boolean&quot; default=&quot;true&quot; />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseAlertType", propOrder = {
        "frequency",
        "metricLevelNotification",
        "alertTriggerMode",
        "cautionActionDelay",
        "dangerActionDelay",
        "cautionActionList",
        "dangerActionList"
})
@XmlSeeAlso({
        // Listing these subclasses lets a context built from this abstract type bind them too; on
        // unmarshal, xsi:type picks which one is created.
        AlertType.class,
        DifferentialControlType.class,
        BaseTriageMapAlertType.class,
        SummaryAlertType.class
})
public abstract class BaseAlertType
        extends ElementType {

    // Elements are written in propOrder order, which follows the schema sequence. Frequency is
    // required, yet null is still accepted.
    @XmlElement(name = "Frequency", required = true)
    protected FrequencyType frequency;
    // These fields are primitives, so an absent element unmarshals as false or 0, and the value is
    // always written.
    @XmlElement(name = "MetricLevelNotification")
    protected boolean metricLevelNotification;
    @XmlElement(name = "AlertTriggerMode")
    protected int alertTriggerMode;
    @XmlElement(name = "CautionActionDelay")
    protected int cautionActionDelay;
    @XmlElement(name = "DangerActionDelay")
    protected int dangerActionDelay;
    // Both action lists are required by the schema, but either may be left null here.
    @XmlElement(name = "CautionActionList", required = true)
    protected CautionActionListType cautionActionList;
    @XmlElement(name = "DangerActionList", required = true)
    protected DangerActionListType dangerActionList;
    // The field is boxed so an absent attribute can be told apart from an explicit false.
    @XmlAttribute(name = "PropagateToAppMap")
    protected Boolean propagateToAppMap;

    /**
     * Gets the value of the frequency property.
     *
     * @return possible object is
     *         {@link FrequencyType }
     */
    public FrequencyType getFrequency() {
        return frequency;
    }

    /**
     * Sets the value of the frequency property.
     *
     * @param value allowed object is
     *              {@link FrequencyType }
     */
    public void setFrequency(FrequencyType value) {
        this.frequency = value;
    }

    /**
     * Returns true if Frequency is set.
     */
    public boolean isSetFrequency() {
        return (this.frequency != null);
    }

    /**
     * Gets the value of the metricLevelNotification property.
     */
    public boolean isMetricLevelNotification() {
        return metricLevelNotification;
    }

    /**
     * Sets the value of the metricLevelNotification property.
     */
    public void setMetricLevelNotification(boolean value) {
        this.metricLevelNotification = value;
    }

    /**
     * Returns true if MetricLevelNotification is set.
     */
    public boolean isSetMetricLevelNotification() {
        // A primitive boolean has no unset state, so this always reports true.
        return true;
    }

    /**
     * Gets the value of the alertTriggerMode property.
     */
    public int getAlertTriggerMode() {
        return alertTriggerMode;
    }

    /**
     * Sets the value of the alertTriggerMode property.
     */
    public void setAlertTriggerMode(int value) {
        this.alertTriggerMode = value;
    }

    /**
     * Returns true if AlertTriggerMode is set.
     */
    public boolean isSetAlertTriggerMode() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the cautionActionDelay property.
     */
    public int getCautionActionDelay() {
        return cautionActionDelay;
    }

    /**
     * Sets the value of the cautionActionDelay property.
     */
    public void setCautionActionDelay(int value) {
        this.cautionActionDelay = value;
    }

    /**
     * Returns true if CautionActionDelay is set.
     */
    public boolean isSetCautionActionDelay() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the dangerActionDelay property.
     */
    public int getDangerActionDelay() {
        return dangerActionDelay;
    }

    /**
     * Sets the value of the dangerActionDelay property.
     */
    public void setDangerActionDelay(int value) {
        this.dangerActionDelay = value;
    }

    /**
     * Returns true if DangerActionDelay is set.
     */
    public boolean isSetDangerActionDelay() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the cautionActionList property.
     *
     * @return possible object is
     *         {@link CautionActionListType }
     */
    public CautionActionListType getCautionActionList() {
        return cautionActionList;
    }

    /**
     * Sets the value of the cautionActionList property.
     *
     * @param value allowed object is
     *              {@link CautionActionListType }
     */
    public void setCautionActionList(CautionActionListType value) {
        this.cautionActionList = value;
    }

    /**
     * Returns true if CautionActionList is set.
     */
    public boolean isSetCautionActionList() {
        // Only null counts as unset.
        return (this.cautionActionList != null);
    }

    /**
     * Gets the value of the dangerActionList property.
     *
     * @return possible object is
     *         {@link DangerActionListType }
     */
    public DangerActionListType getDangerActionList() {
        return dangerActionList;
    }

    /**
     * Sets the value of the dangerActionList property.
     *
     * @param value allowed object is
     *              {@link DangerActionListType }
     */
    public void setDangerActionList(DangerActionListType value) {
        this.dangerActionList = value;
    }

    /**
     * Returns true if DangerActionList is set.
     */
    public boolean isSetDangerActionList() {
        // Only null counts as unset.
        return (this.dangerActionList != null);
    }

    /**
     * Gets the value of the propagateToAppMap property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public boolean isPropagateToAppMap() {
        // An absent attribute reads as true, the schema default. After unsetPropagateToAppMap,
        // this returns true.
        if (propagateToAppMap == null) {
            return true;
        } else {
            return propagateToAppMap;
        }
    }

    /**
     * Sets the value of the propagateToAppMap property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setPropagateToAppMap(boolean value) {
        // Any call, even with true, makes the attribute explicitly set, so it is written on
        // marshal.
        this.propagateToAppMap = value;
    }

    /**
     * Returns true if PropagateToAppMap is set.
     */
    public boolean isSetPropagateToAppMap() {
        // This reports only whether the attribute was given explicitly, not its value.
        return (this.propagateToAppMap != null);
    }

    /**
     * Unsets the PropagateToAppMap value for this BaseAlertType instance.
     */
    public void unsetPropagateToAppMap() {
        // After this, the getter falls back to true and the attribute is left out of the output.
        this.propagateToAppMap = null;
    }

}
