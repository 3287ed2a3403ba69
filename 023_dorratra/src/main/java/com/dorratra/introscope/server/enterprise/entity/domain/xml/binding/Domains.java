package com.dorratra.introscope.server.enterprise.entity.domain.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the domains file: the SuperDomain, which takes every agent that no domain maps, and the
 * named domains, each with its agent mappings and grants (see DomainType).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "domain", "superDomain" })
@XmlRootElement(name = "domains")
public class Domains {

	@XmlElement(name = "domain")
	protected List<Domains.Domain> domain;

	@XmlElement(name = "SuperDomain", required = true)
	protected DomainType superDomain;

	@XmlAttribute(name = "version", required = true)
	protected String version;

	/**
	 * Gets the value of the domain property: a live list, in document order.
	 */
	public List<Domains.Domain> getDomain() {
		if (domain == null) {
			domain = new ArrayList<Domains.Domain>();
		}
		return this.domain;
	}

	public DomainType getSuperDomain() {
		return superDomain;
	}

	public void setSuperDomain(DomainType value) {
		this.superDomain = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	/**
	 * A named domain: the agent mappings and grants of DomainType, with its name and description.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Domain extends DomainType {

		@XmlAttribute(name = "name", required = true)
		protected String name;

		@XmlAttribute(name = "description")
		protected String description;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String value) {
			this.description = value;
		}

	}

}
