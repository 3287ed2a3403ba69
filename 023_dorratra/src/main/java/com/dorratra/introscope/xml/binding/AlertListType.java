package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertListType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;AlertListType&quot;>
 *   &lt;complexContent>
 *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;>
 *       &lt;choice maxOccurs=&quot;unbounded&quot;>
 *         &lt;element name=&quot;AlertID&quot; type=&quot;{}AlertIDType&quot;/>
 *         &lt;element name=&quot;SummaryAlertID&quot; type=&quot;{}SummaryAlertIDType&quot;/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertListType", propOrder = {
        "alertIDOrSummaryAlertID"
})
public class AlertListType {

    // The element name follows each item's class: AlertIDType is written as AlertID and
    // SummaryAlertIDType as SummaryAlertID. Only these two classes have a name mapped here.
    @XmlElements({
            @XmlElement(name = "AlertID", type = AlertIDType.class),
            @XmlElement(name = "SummaryAlertID", type = SummaryAlertIDType.class)
    })
    protected List<BaseAlertIDType> alertIDOrSummaryAlertID;

    /**
     * Gets the value of the alertIDOrSummaryAlertID property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the alertIDOrSummaryAlertID property.</p>
     * <p/>
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getAlertIDOrSummaryAlertID().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AlertIDType }
     * {@link SummaryAlertIDType }
     */
    public List<BaseAlertIDType> getAlertIDOrSummaryAlertID() {
        // Both element kinds share one list and keep their document order, for example AlertID,
        // SummaryAlertID, AlertID.
        if (alertIDOrSummaryAlertID == null) {
            alertIDOrSummaryAlertID = new ArrayList<BaseAlertIDType>();
        }
        return this.alertIDOrSummaryAlertID;
    }

    /**
     * Returns true if AlertIDOrSummaryAlertID is set.
     */
    public boolean isSetAlertIDOrSummaryAlertID() {
        // An empty list counts as unset, although the schema choice expects at least one entry.
        return ((this.alertIDOrSummaryAlertID != null) && (!this.alertIDOrSummaryAlertID.isEmpty()));
    }

    /**
     * Unsets the AlertIDOrSummaryAlertID value for this AlertListType instance.
     */
    public void unsetAlertIDOrSummaryAlertID() {
        // Earlier returned references stop affecting this object, and the next getter call creates
        // a new empty list.
        this.alertIDOrSummaryAlertID = null;
    }

}
