package com.dorratra.introscope.webapps.common.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DataType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="DataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}AlertState" minOccurs="0"/>
 *         &lt;element ref="{}TimesliceResultSet" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ID" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataType", propOrder = {
    "alertState",
    "timesliceResultSet"
})
public class DataType {

    // AlertState is optional in the schema. A null value writes no AlertState element.
    @XmlElement(name = "AlertState")
    protected AlertStateType alertState;
    // The declared element type is Object, so the compiler does not restrict what is added. The
    // schema note lists TimesliceResultSetType as the allowed type.
    @XmlElement(name = "TimesliceResultSet", type = TimesliceResultSetType.class)
    protected List<Object> timesliceResultSet;
    // ID is a primitive int. If the attribute is missing when reading XML, the value stays 0,
    // which cannot be told apart from an explicit ID of 0.
    @XmlAttribute(name = "ID", required = true)
    protected int id;

    /**
     * Gets the value of the alertState property.
     * 
     * @return
     *     possible object is
     *     {@link AlertStateType }
     *     
     */
    public AlertStateType getAlertState() {
        return alertState;
    }

    /**
     * Sets the value of the alertState property.
     * 
     * @param value
     *     allowed object is
     *     {@link AlertStateType }
     *     
     */
    public void setAlertState(AlertStateType value) {
        this.alertState = value;
    }

    /**
     * Gets the value of the timesliceResultSet property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the timesliceResultSet property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTimesliceResultSet().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TimesliceResultSetType }
     * 
     * 
     */
    public List<Object> getTimesliceResultSet() {
        // The list is created lazily. Every call after the first returns the same list instance.
        if (timesliceResultSet == null) {
            timesliceResultSet = new ArrayList<Object>();
        }
        return this.timesliceResultSet;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public int getID() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setID(int value) {
        this.id = value;
    }

}
