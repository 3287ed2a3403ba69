/*
 * Binds an alert that summarises other alerts listed in an AlertList child, adding a
 * LogicalOperator attribute on top of what BaseAlertType carries. The operator getter supplies a
 * default when the attribute is missing, while the isSet method reports whether the attribute was
 * actually present.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SummaryAlertType", propOrder = {
    "alertList"
})
public class SummaryAlertType
    extends BaseAlertType
{

    @XmlElement(name = "AlertList", required = true)
    protected AlertListType alertList;
    // Stays null when the attribute is absent; JAXB reads and writes this field directly, so the
    // "or" default is never written out on marshal.
    @XmlAttribute(name = "LogicalOperator")
    protected String logicalOperator;

    public AlertListType getAlertList() {
        return alertList;
    }

    public void setAlertList(AlertListType value) {
        this.alertList = value;
    }

    public boolean isSetAlertList() {
        return (this.alertList!= null);
    }

    // Falls back to "or" when no value is stored; for example, unmarshalling XML without
    // LogicalOperator makes this return "or" while isSetLogicalOperator returns false.
    public String getLogicalOperator() {
        if (logicalOperator == null) {
            return "or";
        } else {
            return logicalOperator;
        }
    }

    // Passing null clears the stored value, so the getter returns the "or" default again.
    public void setLogicalOperator(String value) {
        this.logicalOperator = value;
    }

    public boolean isSetLogicalOperator() {
        return (this.logicalOperator!= null);
    }

}
