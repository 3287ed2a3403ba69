/*
 * Gives the directory of the server schema, the package of the server XML binding classes, and the
 * version attribute with its current value.
 */
package com.dorratra.introscope.spec.server.xml;

/**
 * Server schema location and constants
 *
 */
public interface KServerSchemaConstants
{
    /**
     * Ends with a slash, so a schema file name can be appended directly.
     */
    public static final String kWilyServerSchemaDirectory = "/com/dorratra/introscope/server/enterprise/entity/server/";
    
    public static final String kServerXMLBindingPackage = "com.dorratra.introscope.server.enterprise.entity.server.xml.binding";

    public static final String kVersionAttribute = "version";
    public static final String kCurrentVersionValue = "0.1";
}
