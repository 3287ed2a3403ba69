package com.dorratra.introscope.osgi;

/**
 * <p>
 * An extension point that a plug-in should currently need to implement if any of the following are true:
 * <ul>
 * <li>the plug-in needs to be activated by the OSGI framework.
 * <li>any PostOfficeService needs be registered by the plug-in.
 * </ul>
 * </p>
 */
public interface IStartup
{
}
