package com.dorratra.introscope.server.enterprise.entity.domain.xml.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry used by JAXBContext for this package, where each method returns a new, empty instance.
 * Nested types get methods named after the outer and inner class, such as createDomainTypeAgent.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dorratra.introscope.server.enterprise.entity.domain.xml.binding
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Domains}
	 * 
	 */
	public Domains createDomains() {
		return new Domains();
	}

	/**
	 * Create an instance of {@link DomainType}
	 * 
	 */
	public DomainType createDomainType() {
		return new DomainType();
	}

	/**
	 * Create an instance of {@link Domains.Domain}
	 * 
	 */
	public Domains.Domain createDomainsDomain() {
		return new Domains.Domain();
	}

	/**
	 * Create an instance of {@link DomainType.Agent}
	 * 
	 */
	public DomainType.Agent createDomainTypeAgent() {
		return new DomainType.Agent();
	}

	/**
	 * Create an instance of {@link DomainType.Grant}
	 * 
	 */
	public DomainType.Grant createDomainTypeGrant() {
		return new DomainType.Grant();
	}

}
