package com.dorratra.introscope.server.enterprise.entity.server.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Captures the essential information of a Server.
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}grant" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "grant"
})
@XmlRootElement(name = "server")
public class Server
{

    // With field access, JAXB reads and writes this field directly. It stays null until getGrant()
    // runs or unmarshalling finds a grant element, and a null or empty list marshals to no grant
    // elements.
    protected List<Server.Grant> grant;
    // Optional attribute. It is null when absent from the input and is left out of the output
    // while null.
    @XmlAttribute(name = "version")
    protected String version;

    /**
     * Gets the value of the grant property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there
     * is not a <CODE>set</CODE> method for the grant property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getGrant().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link Server.Grant }
     * 
     * 
     */
    public List<Server.Grant> getGrant()
    {
        // The list is created lazily, so callers never see null. Every later call returns this
        // same list, and changes to it change this object.
        if (grant == null)
        {
            grant = new ArrayList<Server.Grant>();
        }
        return this.grant;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value)
    {
        this.version = value;
    }

    /**
     * 
     *             Each grant element specifies access control with a user or a group
     *             attribute and a permission.
     *       
     * 
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;attribute name="user" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="group" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="permission" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Grant
    {

        /**
         * User and group are both optional and independent. Nothing here requires exactly one of
         * them, so both may be null or both may be set.
         */
        @XmlAttribute(name = "user")
        protected String user;
        @XmlAttribute(name = "group")
        protected String group;
        /**
         * The required flag shapes a schema derived from this class. An unmarshaller with no
         * schema set still accepts a grant without permission and leaves this field null.
         */
        @XmlAttribute(name = "permission", required = true)
        protected String permission;

        /**
         * Gets the value of the user property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getUser()
        {
            return user;
        }

        /**
         * Sets the value of the user property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setUser(String value)
        {
            this.user = value;
        }

        /**
         * Gets the value of the group property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getGroup()
        {
            return group;
        }

        /**
         * Sets the value of the group property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setGroup(String value)
        {
            this.group = value;
        }

        /**
         * Gets the value of the permission property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPermission()
        {
            return permission;
        }

        /**
         * Sets the value of the permission property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPermission(String value)
        {
            this.permission = value;
        }

    }

}
