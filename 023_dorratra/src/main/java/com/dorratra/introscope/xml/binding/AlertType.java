package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;AlertType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}BaseAlertType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;MetricGroupingID&quot; type=&quot;{}MetricGroupingIDType&quot;/>
 *         &lt;element name=&quot;AlertCombineOperator&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;AlertCompareOperator&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;choice>
 *           &lt;element name=&quot;CautionTargetValue&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}long&quot;/>
 *           &lt;element name=&quot;CautionTargetRange&quot; type=&quot;{}CautionTargetRangeType&quot;/>
 *         &lt;/choice>
 *         &lt;choice>
 *           &lt;element name=&quot;DangerTargetValue&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}long&quot;/>
 *           &lt;element name=&quot;DangerTargetRange&quot; type=&quot;{}DangerTargetRangeType&quot;/>
 *         &lt;/choice>
 *         &lt;element name=&quot;CautionMinNumPerPeriod&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;CautionAlertPeriod&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;DangerMinNumPerPeriod&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *         &lt;element name=&quot;DangerAlertPeriod&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}int&quot;/>
 *       &lt;/sequence>
 *       &lt;attribute name=&quot;Category&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertType", propOrder = {
        "metricGroupingID",
        "alertCombineOperator",
        "alertCompareOperator",
        "cautionTargetValue",
        "cautionTargetRange",
        "dangerTargetValue",
        "dangerTargetRange",
        "cautionMinNumPerPeriod",
        "cautionAlertPeriod",
        "dangerMinNumPerPeriod",
        "dangerAlertPeriod"
})
public class AlertType
        extends BaseAlertType {

    // Elements are written in propOrder order, which follows the schema sequence; reordering
    // propOrder changes the output order. MetricGroupingID is required, yet null is still
    // accepted.
    @XmlElement(name = "MetricGroupingID", required = true)
    protected MetricGroupingIDType metricGroupingID;
    // This is a primitive int, so an absent element unmarshals as 0 and the value is always
    // written; a missing value cannot be told apart from 0.
    @XmlElement(name = "AlertCombineOperator")
    protected int alertCombineOperator;
    @XmlElement(name = "AlertCompareOperator")
    protected int alertCompareOperator;
    // CautionTargetValue and CautionTargetRange come from one schema choice, so exactly one should
    // be non-null. Setting one here does not clear the other.
    @XmlElement(name = "CautionTargetValue")
    protected Long cautionTargetValue;
    @XmlElement(name = "CautionTargetRange")
    protected CautionTargetRangeType cautionTargetRange;
    // DangerTargetValue and DangerTargetRange form the same kind of choice, so exactly one should
    // be non-null; neither setter clears the other.
    @XmlElement(name = "DangerTargetValue")
    protected Long dangerTargetValue;
    @XmlElement(name = "DangerTargetRange")
    protected DangerTargetRangeType dangerTargetRange;
    // Like the operators, these four period fields are primitive ints: always written, and 0 when
    // absent on input.
    @XmlElement(name = "CautionMinNumPerPeriod")
    protected int cautionMinNumPerPeriod;
    @XmlElement(name = "CautionAlertPeriod")
    protected int cautionAlertPeriod;
    @XmlElement(name = "DangerMinNumPerPeriod")
    protected int dangerMinNumPerPeriod;
    @XmlElement(name = "DangerAlertPeriod")
    protected int dangerAlertPeriod;
    // This attribute is optional and has no default; null leaves it out.
    @XmlAttribute(name = "Category")
    protected String category;

    /**
     * Gets the value of the metricGroupingID property.
     */
    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    /**
     * Sets the value of the metricGroupingID property.
     */
    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    /**
     * Returns true if MetricGroupingID is set.
     */
    public boolean isSetMetricGroupingID() {
        return (this.metricGroupingID != null);
    }

    /**
     * Gets the value of the alertCombineOperator property.
     */
    public int getAlertCombineOperator() {
        return alertCombineOperator;
    }

    /**
     * Sets the value of the alertCombineOperator property.
     */
    public void setAlertCombineOperator(int value) {
        this.alertCombineOperator = value;
    }

    /**
     * Returns true if AlertCombineOperator is set.
     */
    public boolean isSetAlertCombineOperator() {
        // An int has no unset state, so this always reports true, even for 0.
        return true;
    }

    /**
     * Gets the value of the alertCompareOperator property.
     */
    public int getAlertCompareOperator() {
        return alertCompareOperator;
    }

    /**
     * Sets the value of the alertCompareOperator property.
     */
    public void setAlertCompareOperator(int value) {
        this.alertCompareOperator = value;
    }

    /**
     * Returns true if AlertCompareOperator is set.
     */
    public boolean isSetAlertCompareOperator() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the cautionTargetValue property.
     *
     * @return possible object is
     *         {@link Long }
     */
    public Long getCautionTargetValue() {
        return cautionTargetValue;
    }

    /**
     * Sets the value of the cautionTargetValue property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setCautionTargetValue(Long value) {
        this.cautionTargetValue = value;
    }

    /**
     * Returns true if CautionTargetValue is set.
     */
    public boolean isSetCautionTargetValue() {
        // The field is boxed so null can mark the branch of the choice that was not taken.
        return (this.cautionTargetValue != null);
    }

    /**
     * Gets the value of the cautionTargetRange property.
     *
     * @return possible object is
     *         {@link CautionTargetRangeType }
     */
    public CautionTargetRangeType getCautionTargetRange() {
        return cautionTargetRange;
    }

    /**
     * Sets the value of the cautionTargetRange property.
     *
     * @param value allowed object is
     *              {@link CautionTargetRangeType }
     */
    public void setCautionTargetRange(CautionTargetRangeType value) {
        this.cautionTargetRange = value;
    }

    /**
     * Returns true if CautionTargetRange is set.
     */
    public boolean isSetCautionTargetRange() {
        // Non-null here means the range branch of the caution choice is in use.
        return (this.cautionTargetRange != null);
    }

    /**
     * Gets the value of the dangerTargetValue property.
     *
     * @return possible object is
     *         {@link Long }
     */
    public Long getDangerTargetValue() {
        return dangerTargetValue;
    }

    /**
     * Sets the value of the dangerTargetValue property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setDangerTargetValue(Long value) {
        this.dangerTargetValue = value;
    }

    /**
     * Returns true if DangerTargetValue is set.
     */
    public boolean isSetDangerTargetValue() {
        // The field is boxed so null can mark the branch of the danger choice that was not taken.
        return (this.dangerTargetValue != null);
    }

    /**
     * Gets the value of the dangerTargetRange property.
     *
     * @return possible object is
     *         {@link DangerTargetRangeType }
     */
    public DangerTargetRangeType getDangerTargetRange() {
        return dangerTargetRange;
    }

    /**
     * Sets the value of the dangerTargetRange property.
     *
     * @param value allowed object is
     *              {@link DangerTargetRangeType }
     */
    public void setDangerTargetRange(DangerTargetRangeType value) {
        this.dangerTargetRange = value;
    }

    /**
     * Returns true if DangerTargetRange is set.
     */
    public boolean isSetDangerTargetRange() {
        // Non-null here means the range branch of the danger choice is in use.
        return (this.dangerTargetRange != null);
    }

    /**
     * Gets the value of the cautionMinNumPerPeriod property.
     */
    public int getCautionMinNumPerPeriod() {
        return cautionMinNumPerPeriod;
    }

    /**
     * Sets the value of the cautionMinNumPerPeriod property.
     */
    public void setCautionMinNumPerPeriod(int value) {
        this.cautionMinNumPerPeriod = value;
    }

    /**
     * Returns true if CautionMinNumPerPeriod is set.
     */
    public boolean isSetCautionMinNumPerPeriod() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the cautionAlertPeriod property.
     */
    public int getCautionAlertPeriod() {
        return cautionAlertPeriod;
    }

    /**
     * Sets the value of the cautionAlertPeriod property.
     */
    public void setCautionAlertPeriod(int value) {
        this.cautionAlertPeriod = value;
    }

    /**
     * Returns true if CautionAlertPeriod is set.
     */
    public boolean isSetCautionAlertPeriod() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the dangerMinNumPerPeriod property.
     */
    public int getDangerMinNumPerPeriod() {
        return dangerMinNumPerPeriod;
    }

    /**
     * Sets the value of the dangerMinNumPerPeriod property.
     */
    public void setDangerMinNumPerPeriod(int value) {
        this.dangerMinNumPerPeriod = value;
    }

    /**
     * Returns true if DangerMinNumPerPeriod is set.
     */
    public boolean isSetDangerMinNumPerPeriod() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the dangerAlertPeriod property.
     */
    public int getDangerAlertPeriod() {
        return dangerAlertPeriod;
    }

    /**
     * Sets the value of the dangerAlertPeriod property.
     */
    public void setDangerAlertPeriod(int value) {
        this.dangerAlertPeriod = value;
    }

    /**
     * Returns true if DangerAlertPeriod is set.
     */
    public boolean isSetDangerAlertPeriod() {
        // This always reports true because the field is a primitive int.
        return true;
    }

    /**
     * Gets the value of the category property.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Returns true if Category is set.
     */
    public boolean isSetCategory() {
        // Only null counts as unset, and null keeps the Category attribute out of the output.
        return (this.category != null);
    }

}
