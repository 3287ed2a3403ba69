package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             This is a container element for all data associated to
 *             the Differential type alert.
 *          
 * 
 * <p>Java class for DifferentialControlType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DifferentialControlType">
 *   &lt;complexContent>
 *     &lt;extension base="BaseAlertType">
 *       &lt;sequence>
 *         &lt;element name="MetricGroupingID" type="MetricGroupingIDType"/>
 *         &lt;element name="WesternElectricRuleSet" type="WesternElectricRuleSetType"/>
 *         &lt;element name="EvaluationWindowCellCount" type="{http://www.w3.org/2001/XMLSchema}int" default="20"/>
 *         &lt;element name="EvaluationWindowCellDecay" type="{http://www.w3.org/2001/XMLSchema}int" default="80"/>
 *         &lt;element name="CautionThresholdLevel" type="{http://www.w3.org/2001/XMLSchema}int" default="5"/>
 *         &lt;element name="DangerThresholdLevel" type="{http://www.w3.org/2001/XMLSchema}int" default="5"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DifferentialControlType", propOrder = {
    "metricGroupingID",
    "westernElectricRuleSet",
    "evaluationWindowCellCount",
    "evaluationWindowCellDecay",
    "cautionThresholdLevel",
    "dangerThresholdLevel"
})
public class DifferentialControlType
    extends BaseAlertType
{

    // With FIELD access, JAXB reads and writes these fields directly and does not call the
    // setters. The propOrder list, not the field order, fixes the element order in output. A
    // renamed field must be renamed in propOrder as well, or creating the JAXB context fails.
    @XmlElement(name = "MetricGroupingID", required = true)
    protected MetricGroupingIDType metricGroupingID;
    @XmlElement(name = "WesternElectricRuleSet", required = true)
    protected WesternElectricRuleSetType westernElectricRuleSet;
    // The schema default of 20 is not a Java initializer, so a new instance holds 0 here until it
    // is set. The same holds for the decay field (schema default 80) and both threshold fields
    // (schema default 5).
    @XmlElement(name = "EvaluationWindowCellCount", defaultValue = "20")
    protected int evaluationWindowCellCount;
    @XmlElement(name = "EvaluationWindowCellDecay", defaultValue = "80")
    protected int evaluationWindowCellDecay;
    @XmlElement(name = "CautionThresholdLevel", defaultValue = "5")
    protected int cautionThresholdLevel;
    @XmlElement(name = "DangerThresholdLevel", defaultValue = "5")
    protected int dangerThresholdLevel;

    /**
     * Gets the value of the metricGroupingID property.
     * 
     * @return
     *     possible object is
     *     {@link MetricGroupingIDType }
     *     
     */
    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    /**
     * Sets the value of the metricGroupingID property.
     * 
     * @param value
     *     allowed object is
     *     {@link MetricGroupingIDType }
     *     
     */
    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    /**
     * Gets whether the metricGroupingID property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetMetricGroupingID() {
        // Null until set or unmarshalled. The element is required only by the schema, and the
        // setter accepts null.
        return (this.metricGroupingID!= null);
    }

    /**
     * Gets the value of the westernElectricRuleSet property.
     * 
     * @return
     *     possible object is
     *     {@link WesternElectricRuleSetType }
     *     
     */
    public WesternElectricRuleSetType getWesternElectricRuleSet() {
        return westernElectricRuleSet;
    }

    /**
     * Sets the value of the westernElectricRuleSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link WesternElectricRuleSetType }
     *     
     */
    public void setWesternElectricRuleSet(WesternElectricRuleSetType value) {
        this.westernElectricRuleSet = value;
    }

    /**
     * Gets whether the westernElectricRuleSet property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetWesternElectricRuleSet() {
        return (this.westernElectricRuleSet!= null);
    }

    /**
     * Gets the value of the evaluationWindowCellCount property.
     * 
     */
    public int getEvaluationWindowCellCount() {
        return evaluationWindowCellCount;
    }

    /**
     * Sets the value of the evaluationWindowCellCount property.
     * 
     */
    public void setEvaluationWindowCellCount(int value) {
        this.evaluationWindowCellCount = value;
    }

    /**
     * Gets whether the evaluationWindowCellCount property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetEvaluationWindowCellCount() {
        // A primitive int cannot record absence, so this always returns true, even when the value
        // was never set or read.
        return true;
    }

    /**
     * Gets the value of the evaluationWindowCellDecay property.
     * 
     */
    public int getEvaluationWindowCellDecay() {
        return evaluationWindowCellDecay;
    }

    /**
     * Sets the value of the evaluationWindowCellDecay property.
     * 
     */
    public void setEvaluationWindowCellDecay(int value) {
        this.evaluationWindowCellDecay = value;
    }

    /**
     * Gets whether the evaluationWindowCellDecay property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetEvaluationWindowCellDecay() {
        // Always true for the same reason: a primitive int cannot be absent.
        return true;
    }

    /**
     * Gets the value of the cautionThresholdLevel property.
     * 
     */
    public int getCautionThresholdLevel() {
        return cautionThresholdLevel;
    }

    /**
     * Sets the value of the cautionThresholdLevel property.
     * 
     */
    public void setCautionThresholdLevel(int value) {
        this.cautionThresholdLevel = value;
    }

    /**
     * Gets whether the cautionThresholdLevel property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetCautionThresholdLevel() {
        // Always true, so it cannot tell a stored 0 from an unset value.
        return true;
    }

    /**
     * Gets the value of the dangerThresholdLevel property.
     * 
     */
    public int getDangerThresholdLevel() {
        return dangerThresholdLevel;
    }

    /**
     * Sets the value of the dangerThresholdLevel property.
     * 
     */
    public void setDangerThresholdLevel(int value) {
        this.dangerThresholdLevel = value;
    }

    /**
     * Gets whether the dangerThresholdLevel property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetDangerThresholdLevel() {
        // Always true, because the field is a primitive int.
        return true;
    }

}
