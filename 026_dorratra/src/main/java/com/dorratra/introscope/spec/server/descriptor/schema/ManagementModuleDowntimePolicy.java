package com.dorratra.introscope.spec.server.descriptor.schema;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ManagementModuleDowntimePolicy complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="ManagementModuleDowntimePolicy">
 *   &lt;complexContent>
 *     &lt;extension base="{generated://introscope.xsd}AAlertDowntimePolicy">
 *       &lt;sequence>
 *         &lt;element name="ManagementModules" type="{generated://introscope.xsd}ManagementModuleIDType" maxOccurs="unbounded"/>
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
name = "ManagementModuleDowntimePolicy",
namespace = "generated://introscope.xsd")
public class ManagementModuleDowntimePolicy
extends AAlertDowntimePolicy {
    /**
     * This is the XML form of the module references. Only XML marshalling uses it; it is not
     * written by writeExternal.
     */
    @XmlElement(
    name = "ManagementModules")
    protected List<ManagementModuleIDType> fModules;
    /**
     * This is the resolved form used at runtime. It is excluded from the XML by XmlTransient and
     * is the only state carried by writeExternal. Its initializer runs before the constructor
     * body.
     */
    @XmlTransient
    protected List<ESEModuleID> fModuleIDs = new ArrayList<ESEModuleID>();

    /**
     * Externalizable needs this public no-arg constructor. Deserialization runs it before
     * readExternal, so fModules is always an empty list on a stream-restored copy.
     */
    public ManagementModuleDowntimePolicy() {
        fModules = new ArrayList<ManagementModuleIDType>();
    }

    /**
     * Gets the value of the fModules property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the managementModules property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     *   getManagementModules().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ManagementModuleIDType }
     *
     */
    public List<ManagementModuleIDType> getManagementModules() {
        return this.fModules;
    }

    /**
     * List of moduleIDs that this Downtime policy applies to.
     *
     * This is a transient list created during the load operation and
     * may not contain objects that exist in the server runtime.
     *
     * @return List containing ESEModuleID objects
     */
    public List<ESEModuleID> getModuleIDs() {
        return this.fModuleIDs;
    }

    public void addModuleID(ESEModuleID moduleID) {
        this.fModuleIDs.add(moduleID);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The stream must hold the List written by writeExternal. The cast is unchecked, so wrong
        // element types surface only when the list is used.
        this.fModuleIDs = (List<ESEModuleID>)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.fModuleIDs);
    }

    /**
     * Checks to see if this AlertDowntimePolicy references the passed construct.
     *
     * @param construct the construct to check to see if this AlertDowntimePolicy references.
     *
     * @return <code>true</code> if this AlertDowntimePolicy references the construct.
     */
    public boolean referencesConstruct(IConstruct construct) {
        // Matching uses equals() between the construct's ID and each stored ESEModuleID. A null
        // construct throws NullPointerException. An empty list never matches.
        return this.fModuleIDs.contains(construct.getConstructID());
    }

    /**
     * Clone the ManagementModuleDowntimePolicy.
     */
    public Object clone() {
        // The base clone never throws, so no catch is needed here.
        ManagementModuleDowntimePolicy clonedObj =
            (ManagementModuleDowntimePolicy)super.clone();

        // New lists give the clone independent membership. The elements are shared, and
        // ManagementModuleIDType is not Cloneable, so editing one entry's names shows in both
        // copies.
        clonedObj.fModuleIDs = new ArrayList<ESEModuleID>();
        for (Iterator<ESEModuleID> iter = fModuleIDs.iterator();
                iter.hasNext(); ) {
            clonedObj.fModuleIDs.add(iter.next());
        }

        clonedObj.fModules = new ArrayList<ManagementModuleIDType>();
        for (Iterator<ManagementModuleIDType> iter = fModules.iterator();
                iter.hasNext(); ) {
            clonedObj.fModules.add(iter.next());
        } return clonedObj;
    }
}
