/*
 * A DataGroupType variant whose content is a list of MapEntityMetricGrouping elements, using the
 * same lazy list access as ManagementModule.DataGroups. getMapEntityMetricGrouping creates an
 * empty list on first use and returns it live. isSetMapEntityMetricGrouping is false for a null or
 * empty list, and unsetMapEntityMetricGrouping drops the list so the next get starts fresh.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapEntityMetricGroupingDataGroup", propOrder = {
    "mapEntityMetricGrouping"
})
public class MapEntityMetricGroupingDataGroup
    extends DataGroupType
{

    @XmlElement(name = "MapEntityMetricGrouping")
    protected List<MapEntityMetricGroupingType> mapEntityMetricGrouping;

  
    public List<MapEntityMetricGroupingType> getMapEntityMetricGrouping() {
        if (mapEntityMetricGrouping == null) {
            mapEntityMetricGrouping = new ArrayList<MapEntityMetricGroupingType>();
        }
        return this.mapEntityMetricGrouping;
    }

  
    public boolean isSetMapEntityMetricGrouping() {
        return ((this.mapEntityMetricGrouping!= null)&&(!this.mapEntityMetricGrouping.isEmpty()));
    }

   
    public void unsetMapEntityMetricGrouping() {
        this.mapEntityMetricGrouping = null;
    }

}
