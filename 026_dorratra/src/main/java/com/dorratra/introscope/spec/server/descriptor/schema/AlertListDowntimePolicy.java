package com.dorratra.introscope.spec.server.descriptor.schema;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.xml.binding.BaseAlertIDType;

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
 * Java class for AlertListDowntimePolicy complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="AlertListDowntimePolicy">
 *   &lt;complexContent>
 *     &lt;extension base="{generated://introscope.xsd}AAlertDowntimePolicy">
 *       &lt;sequence>
 *         &lt;element name="Alerts" type="{generated://introscope.xsd}BaseAlertIDType" maxOccurs="unbounded"/>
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
name = "AlertListDowntimePolicy", namespace = "generated://introscope.xsd")
public class AlertListDowntimePolicy
extends AAlertDowntimePolicy {
    /**
     * This is the XML form of the alert references. Only XML marshalling uses it; it is not
     * written by writeExternal.
     */
    @XmlElement(
    name = "Alerts")    
    protected List<BaseAlertIDType> fAlerts;
    /**
     * This is the resolved form used at runtime. It is kept out of the XML by XmlTransient and is
     * the only state carried by writeExternal.
     */
    @XmlTransient
    protected List<AESEAlertID> fAlertIDs;

    /**
     * Externalizable needs this public no-arg constructor. Deserialization runs it before
     * readExternal, so fAlerts is always an empty list on a stream-restored copy.
     */
    public AlertListDowntimePolicy() {
        fAlertIDs = new ArrayList<AESEAlertID>();
        fAlerts = new ArrayList<BaseAlertIDType>();
    }

    /**
     * Gets the value of the fAlerts property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the
     * alerts property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     *   getAlerts().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     *{@link BaseAlertIDType }
     *
     */
    public List<BaseAlertIDType> getAlerts() {
        return fAlerts;
    }

    /**
     * List of alertIDs that this Downtime policy applies to.
     *
     * This is a transient list created during the load operation and
     * may not contain objects that exist in the server runtime.
     *
     * @return List containing AESEAlertID objects
     */
    public List<AESEAlertID> getAlertIDs() {
        return fAlertIDs;
    }

    public void addAlertID(AESEAlertID alertID) {
        fAlertIDs.add(alertID);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The stream must hold the List written by writeExternal. The cast is unchecked, so wrong
        // element types surface only later, for example in referencesConstruct.
        fAlertIDs = (List<AESEAlertID>)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fAlertIDs);
    }

    /**
     * Checks to see if this AlertDowntimePolicy references the passed construct.
     *
     * @param construct the construct to check to see if this AlertDowntimePolicy references.
     *
     * @return <code>true</code> if this AlertDowntimePolicy references the construct.
     */
    public boolean referencesConstruct(IConstruct construct) {
        // Matching uses equals() between the construct's ID and each stored AESEAlertID. A null
        // construct throws NullPointerException. An empty list never matches.
        return fAlertIDs.contains(construct.getConstructID());
    }

    /**
     * Clone this AlertListDowntimePolicy.
     */
    public Object clone() {
        // The base clone never throws, so no catch is needed here.
        AlertListDowntimePolicy clonedObj =
            (AlertListDowntimePolicy)super.clone();

        // New lists give the clone independent membership: adding or removing entries on one copy
        // does not change the other. The ID and alert objects themselves are still shared.
        clonedObj.fAlertIDs = new ArrayList<AESEAlertID>();
        for (Iterator<AESEAlertID> iter = fAlertIDs.iterator();
                iter.hasNext(); ) {
            clonedObj.fAlertIDs.add(iter.next());
        }

        clonedObj.fAlerts = new ArrayList<BaseAlertIDType>();
        for (Iterator<BaseAlertIDType> iter = fAlerts.iterator();
             iter.hasNext(); ) {
            clonedObj.fAlerts.add(iter.next());
        } return clonedObj;
    }

}
