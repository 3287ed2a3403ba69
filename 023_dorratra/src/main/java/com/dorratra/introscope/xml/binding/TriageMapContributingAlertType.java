/*
 * Binds one contributing alert inside a triage map, extending BaseTriageMapAlertType with a
 * required grouping ID child and up to ten threshold and timing elements. The propOrder list fixes
 * the order of these children on marshal. Caution and danger thresholds each have a value form, a
 * nullable Long, and a range form, a range type object. This class does not stop both forms being
 * set. The operator, count and period elements are primitive ints, so they default to 0 when
 * missing and their isSet methods always return true; only the object-typed fields can report
 * absence.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapContributingAlertType", propOrder = {
    "entityMetricGroupingID",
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
public class TriageMapContributingAlertType
    extends BaseTriageMapAlertType
{

    // Required in the schema; it stays null if the element was missing, which
    // isSetEntityMetricGroupingID reveals.
    @XmlElement(name = "EntityMetricGroupingID", required = true)
    protected MapEntityMetricGroupingIDType entityMetricGroupingID;
    // Bound as a plain int with no mapping in this class; a missing element leaves 0, which reads
    // the same as an explicit 0.
    @XmlElement(name = "AlertCombineOperator")
    protected int alertCombineOperator;
    @XmlElement(name = "AlertCompareOperator")
    protected int alertCompareOperator;
    // A Long so that a missing CautionTargetValue can be told from 0; null here is often paired
    // with cautionTargetRange being used instead.
    @XmlElement(name = "CautionTargetValue")
    protected Long cautionTargetValue;
    @XmlElement(name = "CautionTargetRange")
    protected CautionTargetRangeType cautionTargetRange;
    // Kept in step with cautionTargetValue: null when absent and settable to null through its
    // setter.
    @XmlElement(name = "DangerTargetValue")
    protected Long dangerTargetValue;
    @XmlElement(name = "DangerTargetRange")
    protected DangerTargetRangeType dangerTargetRange;
    // Primitive like the other count and period fields, so an alert read without
    // CautionMinNumPerPeriod reports 0.
    @XmlElement(name = "CautionMinNumPerPeriod")
    protected int cautionMinNumPerPeriod;
    @XmlElement(name = "CautionAlertPeriod")
    protected int cautionAlertPeriod;
    @XmlElement(name = "DangerMinNumPerPeriod")
    protected int dangerMinNumPerPeriod;
    @XmlElement(name = "DangerAlertPeriod")
    protected int dangerAlertPeriod;

    public MapEntityMetricGroupingIDType getEntityMetricGroupingID() {
        return entityMetricGroupingID;
    }

    public void setEntityMetricGroupingID(MapEntityMetricGroupingIDType value) {
        this.entityMetricGroupingID = value;
    }

    public boolean isSetEntityMetricGroupingID() {
        return (this.entityMetricGroupingID!= null);
    }

    public int getAlertCombineOperator() {
        return alertCombineOperator;
    }

    public void setAlertCombineOperator(int value) {
        this.alertCombineOperator = value;
    }

    // Always true: the primitive field cannot record absence, so callers must not use this to
    // detect a missing element.
    public boolean isSetAlertCombineOperator() {
        return true;
    }

    public int getAlertCompareOperator() {
        return alertCompareOperator;
    }

    public void setAlertCompareOperator(int value) {
        this.alertCompareOperator = value;
    }

    public boolean isSetAlertCompareOperator() {
        return true;
    }

    public Long getCautionTargetValue() {
        return cautionTargetValue;
    }

    // Accepts null, which clears the caution value so that isSetCautionTargetValue returns false.
    public void setCautionTargetValue(Long value) {
        this.cautionTargetValue = value;
    }

    public boolean isSetCautionTargetValue() {
        return (this.cautionTargetValue!= null);
    }

    public CautionTargetRangeType getCautionTargetRange() {
        return cautionTargetRange;
    }

    public void setCautionTargetRange(CautionTargetRangeType value) {
        this.cautionTargetRange = value;
    }

    // Reports whether the range form of the caution threshold is present; it does not look at
    // cautionTargetValue.
    public boolean isSetCautionTargetRange() {
        return (this.cautionTargetRange!= null);
    }

    public Long getDangerTargetValue() {
        return dangerTargetValue;
    }

    public void setDangerTargetValue(Long value) {
        this.dangerTargetValue = value;
    }

    public boolean isSetDangerTargetValue() {
        return (this.dangerTargetValue!= null);
    }

    public DangerTargetRangeType getDangerTargetRange() {
        return dangerTargetRange;
    }

    public void setDangerTargetRange(DangerTargetRangeType value) {
        this.dangerTargetRange = value;
    }

    public boolean isSetDangerTargetRange() {
        return (this.dangerTargetRange!= null);
    }

    public int getCautionMinNumPerPeriod() {
        return cautionMinNumPerPeriod;
    }

    public void setCautionMinNumPerPeriod(int value) {
        this.cautionMinNumPerPeriod = value;
    }

    // Always true like the other primitive-backed isSet methods; a missing element still makes
    // getCautionMinNumPerPeriod return 0.
    public boolean isSetCautionMinNumPerPeriod() {
        return true;
    }

    public int getCautionAlertPeriod() {
        return cautionAlertPeriod;
    }

    public void setCautionAlertPeriod(int value) {
        this.cautionAlertPeriod = value;
    }

    public boolean isSetCautionAlertPeriod() {
        return true;
    }

    public int getDangerMinNumPerPeriod() {
        return dangerMinNumPerPeriod;
    }

    public void setDangerMinNumPerPeriod(int value) {
        this.dangerMinNumPerPeriod = value;
    }

    public boolean isSetDangerMinNumPerPeriod() {
        return true;
    }

    public int getDangerAlertPeriod() {
        return dangerAlertPeriod;
    }

    public void setDangerAlertPeriod(int value) {
        this.dangerAlertPeriod = value;
    }

    // Always true, even when DangerAlertPeriod was absent and getDangerAlertPeriod returns 0.
    public boolean isSetDangerAlertPeriod() {
        return true;
    }

}
