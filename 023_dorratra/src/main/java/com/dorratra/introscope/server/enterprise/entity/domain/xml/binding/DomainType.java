package com.dorratra.introscope.server.enterprise.entity.domain.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Named complex type. XmlSeeAlso registers Domains.Domain with the context whenever this type is
 * bound, so it needs no separate listing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainType", propOrder = { "agentOrGrant" })
@XmlSeeAlso({ Domains.Domain.class })
public class DomainType {

	// One mixed list holds the agent and grant choice. The interleaved order from the document is
	// preserved, and on marshal the element name is picked from each item's class. Items of any
	// other class cannot be marshalled.
	@XmlElements({ 
		@XmlElement(name = "agent", type = Agent.class), 
		@XmlElement(name = "grant", type = Grant.class) 
	})
	protected List<Object> agentOrGrant;

	/**
	 * Gets the value of the agentOrGrant property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the agentOrGrant property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getAgentOrGrant().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Agent }
	 * {@link Grant }
	 * 
	 * 
	 */
	public List<Object> getAgentOrGrant() {
		// Lazily created and live; adding Agent and Grant objects here is the only way to populate
		// it.
		if (agentOrGrant == null) {
			agentOrGrant = new ArrayList<Object>();
		}
		return this.agentOrGrant;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Agent {

		/**
		 * Required in the schema only; without validation a missing mapping stays null.
		 */
		@XmlAttribute(name = "mapping", required = true)
		protected String mapping;

		/**
		 * Gets the value of the mapping property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link String }
		 *     
		 */
		public String getMapping() {
			return mapping;
		}

		/**
		 * Sets the value of the mapping property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setMapping(String value) {
			this.mapping = value;
		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Grant {

		/**
		 * Both user and group are optional, and nothing here checks that either is set. Permission
		 * is the only required attribute.
		 */
		@XmlAttribute(name = "user")
		protected String user;
		
		@XmlAttribute(name = "group")
		protected String group;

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
		public String getUser() {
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
		public void setUser(String value) {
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
		public String getGroup() {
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
		public void setGroup(String value) {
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
		public String getPermission() {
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
		public void setPermission(String value) {
			this.permission = value;
		}

	}

}
