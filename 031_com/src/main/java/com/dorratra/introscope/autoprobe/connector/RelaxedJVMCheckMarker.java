package com.dorratra.introscope.autoprobe.connector;

/**
 * Marker class to make JVM check more relaxed in the Connector.
 */
public class RelaxedJVMCheckMarker
{
}
