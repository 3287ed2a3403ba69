package com.dorratra.introscope.spec.server.xml;

/**
 * The base of the constant interfaces of the Introscope XML documents (metric types, metric shutoff,
 * SNMP database): each document's own interface adds its DTD, elements, attributes and versions.
 */
public interface KIntroscopeXMLConstants
{
}
