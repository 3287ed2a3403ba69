/*
 * Binds one MapEntityMetricGrouping entry as a BaseMetricGroupingType subtype with three child
 * elements, written in the order EntityID, MetricCategory, MetricName. Each getter, setter and
 * isSet method only touches its own field, and isSet returns false when that element was absent.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapEntityMetricGroupingType", propOrder = {
    "entityID",
    "metricCategory",
    "metricName"
})
public class MapEntityMetricGroupingType
    extends BaseMetricGroupingType
{

    // required=true shapes the schema but is not enforced by plain unmarshalling, so any of these
    // three fields can still be null; check isSet before use.
    @XmlElement(name = "EntityID", required = true)
    protected EntityIDType entityID;
    @XmlElement(name = "MetricCategory", required = true)
    protected String metricCategory;
    @XmlElement(name = "MetricName", required = true)
    protected String metricName;


  
    public EntityIDType getEntityID() {
        return entityID;
    }

 
    public void setEntityID(EntityIDType value) {
        this.entityID = value;
    }

  
    public boolean isSetEntityID() {
        return (this.entityID!= null);
    }

   
    public String getMetricCategory() {
        return metricCategory;
    }

   
    public void setMetricCategory(String value) {
        this.metricCategory = value;
    }

   
    public boolean isSetMetricCategory() {
        return (this.metricCategory!= null);
    }

  
    public String getMetricName() {
        return metricName;
    }

    
    public void setMetricName(String value) {
        this.metricName = value;
    }

   
    public boolean isSetMetricName() {
        return (this.metricName!= null);
    }

}
