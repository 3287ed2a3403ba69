package com.dorratra.introscope.server.beans.usermgmt.xml.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXBContext reads this registry to find factory methods; each one returns a fresh instance with
 * every field unset.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dorratra.introscope.server.beans.usermgmt.xml.binding
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Realm}
	 * 
	 */
	public Realm createRealm() {
		return new Realm();
	}

	/**
	 * Create an instance of {@link Realm.Property}
	 * 
	 */
	public Realm.Property createRealmProperty() {
		return new Realm.Property();
	}

	/**
	 * Create an instance of {@link Realms}
	 * 
	 */
	public Realms createRealms() {
		return new Realms();
	}

}
