package com.dorratra.introscope.spec.server.descriptor.schema;

import com.dorratra.introscope.xml.binding.DataGroupType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AlertDowntimeScheduleDataGroup complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="AlertDowntimeScheduleDataGroup">
 *   &lt;complexContent>
 *     &lt;extension base="{generated://introscope.xsd}DataGroupType">
 *       &lt;sequence>
 *         &lt;element name="AlertDowntimeSchedules" type="{generated://introscope.xsd}AlertDowntimeSchedule" maxOccurs="unbounded"/>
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
name = "AlertDowntimeScheduleDataGroup",
namespace = "generated://introscope.xsd")
public class AlertDowntimeScheduleDataGroup
extends DataGroupType {
    /**
     * The element may repeat without limit. Each occurrence becomes one entry of this list, in
     * document order.
     */
    @XmlElement(
    name = "AlertDowntimeSchedules")    
    protected List<AlertDowntimeSchedule> fAlertDowntimeSchedules;

    /**
     * The list is created eagerly so getAlertDowntimeSchedules never returns null, and callers can
     * add to it directly without a setter. An empty list is legal in Java even though the schema
     * expects at least one schedule.
     */
    public AlertDowntimeScheduleDataGroup() {
        fAlertDowntimeSchedules = new ArrayList<AlertDowntimeSchedule>();
    }

    /**
     * Gets the value of the fAlertDowntimeSchedules property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the
     * AlertDowntimeSchedules property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     *   getAlertDowntimeSchedules().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     *{@link AlertDowntimeSchedule }
     */
    public List<AlertDowntimeSchedule> getAlertDowntimeSchedules() {
        return fAlertDowntimeSchedules;
    }

}
