/*
 * Supplies the DTD system id, the root element and its version values, and the element and
 * attribute names of the persisted SNMP database document. The names cover the root SnmpDatabase
 * element, SnmpChunkTree elements holding SnmpChunk elements, a tree wrapper element, and a
 * ProcessInfo element that carries a process URL and domain, host, process and agent OIDs. The
 * interface extends KIntroscopeXMLConstants, so implementers also inherit those constants.
 */
package com.dorratra.introscope.spec.server.xml;

/**
 * Constants used for building/parsing the SnmpDataBase 
 * Persistence Document.
 *
 */
public interface KSnmpDatabaseDTDConstants extends KIntroscopeXMLConstants
{

	/**
	 * Resolves to "/com/dorratra/introscope/spec/server/xml/IntroscopeSnmpDatabase.dtd", a class-path
	 * resource in this same package.
	 */
	public static final String kSnmpDatabaseDTD = "wilyjar://"
			+ "com/dorratra/introscope/spec/server/xml/IntroscopeSnmpDatabase.dtd";

	public static final String kSnmpDatabaseDocumentAttributeVersion = "Version";

	/**
	 * These version strings are "3.0" and "4.0", unlike the "1.0" and "2.0" used for the same
	 * labels in the metric shutoff constants, so the two sets must not be swapped.
	 */
	public static final String kSnmpDatabaseDocumentAttributeVersion3_0Introscope = "3.0";
	public static final String kSnmpDatabaseDocumentAttributeVersion4_0Introscope = "4.0";

	/**
	 * Points at the 4.0 constant, so "4.0" is the version written as current.
	 */
	public static final String kSnmpDatabaseDocumentAttributeVersionCurrentValue = kSnmpDatabaseDocumentAttributeVersion4_0Introscope;

	/**
	 * Attribute names for the polling frequency in milliseconds, the MIB name and the instance
	 * OID.
	 */
	public static final String kSnmpDatabaseDocumentFrequencyInMillis = "FrequencyInMillis";
	public static final String kSnmpDatabaseDocumentMibName = "SnmpMibName";
	public static final String kSnmpDatabaseDocumentInstanceOID = "InstanceOID";

	public static final String kSnmpDatabaseDocument = "SnmpDatabase";

	/**
	 * A tree element is keyed by its Process and RootOid attributes.
	 */
	public static final String kTreeElement = "SnmpChunkTree";
	public static final String kProcessTreeAttribute = "Process";
	public static final String kRootOidTreeAttribute = "RootOid";

	public static final String kSnmpChunkElement = "SnmpChunk";
	public static final String kSnmpChunkLocationAttribute = "Location";
	public static final String kSnmpChunkOidStringAttribute = "SnmpOid";

	/** Dummy location string only used in the RootSnmpPathChunk */
	public static final String kRootPathDummyLocationString = "com.dorratra.RootSnmpPathChunk";

	/** Dummy SNMP name used for the RootSnmpPathChunk */
	public static final String kRootPathDummySnmpName = "com.dorratra.SnmpName";

	/**
	 * Unlike the two dummy values above, which are attribute contents, this is the attribute name
	 * for a chunk's SNMP name.
	 */
	public static final String kSnmpChunkSnmpName = "SnmpName";

	public static final String kSnmpChunkTreeWrapperElement = "SnmpChunkTreeWrapper";

	/**
	 * Together these attributes name one process by URL and hold its domain, host, process and
	 * agent OIDs.
	 */
	public static final String kProcessInfoElement = "ProcessInfo";
	public static final String kProcessURLAttribute = "ProcessURL";
	public static final String kDomainOIDAttribute = "DomainOID";
	public static final String kHostOIDAttribute = "HostOID";
	public static final String kProcessOIDAttribute = "ProcessOID";
	public static final String kAgentOIDAttribute = "AgentOID";
}
