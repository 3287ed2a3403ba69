/*
 * Binds one MetricGrouping entry on top of BaseMetricGroupingType, with a required
 * FullMetricSpecifier child and a required boolean attribute. The getters and setters store values
 * exactly as given.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricGroupingType", propOrder = {
    "fullMetricSpecifier"
})
public class MetricGroupingType
    extends BaseMetricGroupingType
{

    @XmlElement(name = "FullMetricSpecifier", required = true)
    protected FullMetricSpecifierType fullMetricSpecifier;
    // A primitive boolean, so when the attribute is absent it reads as false.
    @XmlAttribute(name = "useAgentExpressionFromManagementModule", required = true)
    protected boolean useAgentExpressionFromManagementModule;

   
    public FullMetricSpecifierType getFullMetricSpecifier() {
        return fullMetricSpecifier;
    }

 
    public void setFullMetricSpecifier(FullMetricSpecifierType value) {
        this.fullMetricSpecifier = value;
    }

  
    public boolean isSetFullMetricSpecifier() {
        return (this.fullMetricSpecifier!= null);
    }

   
    public boolean isUseAgentExpressionFromManagementModule() {
        return useAgentExpressionFromManagementModule;
    }

   
    public void setUseAgentExpressionFromManagementModule(boolean value) {
        this.useAgentExpressionFromManagementModule = value;
    }

   
    // Always true, because the primitive field has no null state, so it cannot reveal whether the
    // attribute appeared in the XML.
    public boolean isSetUseAgentExpressionFromManagementModule() {
        return true;
    }

}
