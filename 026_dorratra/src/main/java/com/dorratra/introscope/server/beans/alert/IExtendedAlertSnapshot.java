package com.dorratra.introscope.server.beans.alert;

/**
 * Marker interface for extended alert snapshot data.
 */
public interface IExtendedAlertSnapshot
{

}
