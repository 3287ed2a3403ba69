package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmartReportTemplateType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SmartReportTemplateType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ElementType">
 *       &lt;sequence>
 *         &lt;element name="Defaults">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;extension base="{}ReportElementType">
 *                 &lt;sequence>
 *                   &lt;element name="LogoID" type="{}ImageIDType" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/extension>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="ReportElement" type="{}ReportElementType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartReportTemplateType", propOrder = {
    "defaults",
    "reportElement"
})
public class SmartReportTemplateType
    extends ElementType
{

    // required = true marks Defaults as mandatory in the schema only. The field stays null until
    // it is set or read from input, so getDefaults can return null.
    @XmlElement(name = "Defaults", required = true)
    protected SmartReportTemplateType.Defaults defaults;
    // Holds zero or more ReportElement entries. They are written after Defaults, as propOrder
    // lists, and after the content inherited from ElementType.
    @XmlElement(name = "ReportElement")
    protected List<ReportElementType> reportElement;

    /**
     * Gets the value of the defaults property.
     * 
     * @return
     *     possible object is
     *     {@link SmartReportTemplateType.Defaults }
     *     
     */
    public SmartReportTemplateType.Defaults getDefaults() {
        return defaults;
    }

    /**
     * Sets the value of the defaults property.
     * 
     * @param value
     *     allowed object is
     *     {@link SmartReportTemplateType.Defaults }
     *     
     */
    public void setDefaults(SmartReportTemplateType.Defaults value) {
        this.defaults = value;
    }

    /**
     * Gets the value of the defaults property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetDefaults() {
        return (this.defaults!= null);
    }

    /**
     * Gets the value of the reportElement property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the reportElement property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReportElement().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReportElementType }
     * 
     * 
     */
    public List<ReportElementType> getReportElement() {
        // Created lazily, so this getter never returns null. Edits to the returned list change
        // this object directly.
        if (reportElement == null) {
            reportElement = new ArrayList<ReportElementType>();
        }
        return this.reportElement;
    }

    /**
     * Gets the value of the reportElement property.
     * 
     * @return
     *     true if and only if the list is non null and not empty
     */
    public boolean isSetReportElement() {
        // An empty list counts as unset, the same as null.
        return ((this.reportElement!= null)&&(!this.reportElement.isEmpty()));
    }

    // Drops the list. A later getReportElement starts a new empty one, and lists obtained earlier
    // are detached.
    public void unsetReportElement() {
        this.reportElement = null;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;extension base="{}ReportElementType">
     *       &lt;sequence>
     *         &lt;element name="LogoID" type="{}ImageIDType" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/extension>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "logoID"
    })
    public static class Defaults
        extends ReportElementType
    {

        // Defaults is an anonymous type with no schema type name of its own, so it binds only as
        // this class's Defaults element. LogoID is optional and is written after the inherited
        // ReportElementType content.
        @XmlElement(name = "LogoID")
        protected ImageIDType logoID;

        /**
         * Gets the value of the logoID property.
         * 
         * @return
         *     possible object is
         *     {@link ImageIDType }
         *     
         */
        public ImageIDType getLogoID() {
            return logoID;
        }

        /**
         * Sets the value of the logoID property.
         * 
         * @param value
         *     allowed object is
         *     {@link ImageIDType }
         *     
         */
        public void setLogoID(ImageIDType value) {
            this.logoID = value;
        }

        /**
         * Gets the value of the logoID property.
         * 
         * @return
         *     true if and only if the value is non null
         */
        public boolean isSetLogoID() {
            return (this.logoID!= null);
        }

    }

}
