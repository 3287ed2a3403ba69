package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data group for reporting, which includes smart report templates.<p>Java-Klassendefinition für ReportDataGroup complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportDataGroup", propOrder = {
    "smartReportTemplate"
})
public class ReportDataGroup
    extends DataGroupType
{

    // JAXB writes the elements inherited from DataGroupType before SmartReportTemplate. propOrder
    // here orders only this class's own properties.
    @XmlElement(name = "SmartReportTemplate")
    protected List<SmartReportTemplateType> smartReportTemplate;

    /**
     * Gets the value of the smartReportTemplate property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the smartReportTemplate property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSmartReportTemplate().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SmartReportTemplateType }
     * 
     * 
     */
    public List<SmartReportTemplateType> getSmartReportTemplate() {
        // Lazy creation means callers never get null. isSetSmartReportTemplate stays false until
        // an item is added.
        if (smartReportTemplate == null) {
            smartReportTemplate = new ArrayList<SmartReportTemplateType>();
        }
        return this.smartReportTemplate;
    }

    /**
     * Legt fest, ob die Eigenschaft "smartReportTemplate" gesetzt ist.
     * 
     * @return
     *     true, wenn die Liste nicht null und nicht leer ist, sonst false
     */
    public boolean isSetSmartReportTemplate() {
        // A list that exists but is empty counts as unset, the same as a null list.
        return ((this.smartReportTemplate!= null)&&(!this.smartReportTemplate.isEmpty()));
    }

    /**
     * Entfernt den Wert des smartReportTemplate-Elements.
     * 
     */
    public void unsetSmartReportTemplate() {
        // This detaches the current list. Templates later added to a list returned earlier are not
        // marshalled.
        this.smartReportTemplate = null;
    }

}
