package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a link to either a Workstation Dashboard, or a web resource
 * 
 * <p>Java class for LinkType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LinkType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DashboardID" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;extension base="{}DashboardIDType">
 *                 &lt;sequence>
 *                   &lt;element name="ProcessSpecifier" type="{}ProcessSpecifierType"/>
 *                 &lt;/sequence>
 *               &lt;/extension>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="WebURL" type="{}WebURLType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Default" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkType", propOrder = {
    "dashboardID",
    "webURL"
})
public class LinkType {

    // Both elements are optional, and DashboardID is written before WebURL. The setters do not
    // clear each other, so both can be set at once.
    @XmlElement(name = "DashboardID")
    protected LinkType.DashboardID dashboardID;
    @XmlElement(name = "WebURL")
    protected WebURLType webURL;
    // This field is a wrapper Boolean rather than a primitive, so a missing Default attribute
    // stays null instead of becoming false.
    @XmlAttribute(name = "Default")
    protected Boolean _default;

    /**
     * Gets the value of the dashboardID property.
     * 
     * @return
     *     possible object is
     *     {@link LinkType.DashboardID }
     *     
     */
    public LinkType.DashboardID getDashboardID() {
        return dashboardID;
    }

    /**
     * Sets the value of the dashboardID property.
     * 
     * @param value
     *     allowed object is
     *     {@link LinkType.DashboardID }
     *     
     */
    public void setDashboardID(LinkType.DashboardID value) {
        this.dashboardID = value;
    }

    /**
     * Returns true if dashboardID is set.
     * 
     */
    public boolean isSetDashboardID() {
        return (this.dashboardID!= null);
    }

    /**
     * Gets the value of the webURL property.
     * 
     * @return
     *     possible object is
     *     {@link WebURLType }
     *     
     */
    public WebURLType getWebURL() {
        return webURL;
    }

    /**
     * Sets the value of the webURL property.
     * 
     * @param value
     *     allowed object is
     *     {@link WebURLType }
     *     
     */
    public void setWebURL(WebURLType value) {
        this.webURL = value;
    }

    /**
     * Returns true if webURL is set.
     * 
     */
    public boolean isSetWebURL() {
        return (this.webURL!= null);
    }

    /**
     * Gets the value of the default property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isDefault() {
        return _default;
    }

    /**
     * Sets the value of the default property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDefault(boolean value) {
        // The parameter is primitive, so this setter cannot clear the attribute. Use unsetDefault
        // for that.
        this._default = value;
    }

    /**
     * Returns true if default is set.
     * 
     */
    public boolean isSetDefault() {
        return (this._default!= null);
    }

    /**
     * Unsets the _default property.
     * 
     */
    public void unsetDefault() {
        // While the field is null, the Default attribute is not written on marshal.
        this._default = null;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;extension base="{}DashboardIDType">
     *       &lt;sequence>
     *         &lt;element name="ProcessSpecifier" type="{}ProcessSpecifierType"/>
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
        "processSpecifier"
    })
    public static class DashboardID
        extends DashboardIDType
    {

        // This nested class binds the inline anonymous DashboardID element. It adds a required
        // ProcessSpecifier after the content inherited from DashboardIDType.
        @XmlElement(name = "ProcessSpecifier")
        protected ProcessSpecifierType processSpecifier;

        /**
         * Gets the value of the processSpecifier property.
         * 
         * @return
         *     possible object is
         *     {@link ProcessSpecifierType }
         *     
         */
        public ProcessSpecifierType getProcessSpecifier() {
            return processSpecifier;
        }

        /**
         * Sets the value of the processSpecifier property.
         * 
         * @param value
         *     allowed object is
         *     {@link ProcessSpecifierType }
         *     
         */
        public void setProcessSpecifier(ProcessSpecifierType value) {
            this.processSpecifier = value;
        }

        /**
         * Returns true if processSpecifier is set.
         * 
         */
        public boolean isSetProcessSpecifier() {
            // Set means non-null. Setting null omits ProcessSpecifier on marshal.
            return (this.processSpecifier!= null);
        }

    }

}
