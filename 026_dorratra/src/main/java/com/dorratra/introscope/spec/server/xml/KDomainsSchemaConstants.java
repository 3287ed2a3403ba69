/*
 * Holds the schema location, the version attribute with its current value, and the element and
 * attribute names of the domains file, shared by code that writes or reads that file.
 */
package com.dorratra.introscope.spec.server.xml;

/**
 * Wily domains file schema and constants
 *
 */
public interface KDomainsSchemaConstants
{
    /**
     * A class-path path with a leading slash and no file extension, so the schema file name is
     * completed elsewhere.
     */
    public static final String kWilyDomainsSchemaLocation = "/com/dorratra/introscope/server/enterprise/entity/domain/domains";
    
    public static final String kVersionAttribute = "version";
    public static final String kCurrentVersionValue = "0.3";
    
    public static final String kSuperDomainElement = "SuperDomain";
    public static final String kDomainElement = "domain";
    public static final String kDomainNameAttribute = "name";

    public static final String kAgentElement = "agent";
    public static final String kAgentMappingAttribute = "mapping";
}
