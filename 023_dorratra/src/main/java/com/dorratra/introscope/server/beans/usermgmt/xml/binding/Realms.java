package com.dorratra.introscope.server.beans.usermgmt.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "realm" })
@XmlRootElement(name = "realms")
public class Realms {

	// One entry per realm child element, in document order, each bound as a Realm.
	protected List<Realm> realm;
	
	// Required in the schema only; an absent version unmarshals as null.
	@XmlAttribute(name = "version", required = true)
	protected String version;

	/**
	 * Gets the value of the realm property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the realm property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getRealm().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Realm }
	 * 
	 * 
	 */
	public List<Realm> getRealm() {
		// Never returns null, and changes to the returned list change what gets marshalled.
		if (realm == null) {
			realm = new ArrayList<Realm>();
		}
		return this.realm;
	}

	/**
	 * Gets the value of the version property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getVersion() {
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
	public void setVersion(String value) {
		this.version = value;
	}

}
