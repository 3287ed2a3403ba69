package com.dorratra.powerpack.webservices;

/**
 * Constants of the web services tracers. The tracers implement this interface so that they can
 * use the names unqualified; the agent property names they read stand in {@link
 * com.dorratra.powerpack.sysview.httptracer.WSMUtils}.
 */
public interface KConstants
{
}
