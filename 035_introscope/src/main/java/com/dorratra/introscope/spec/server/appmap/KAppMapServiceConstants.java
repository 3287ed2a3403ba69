package com.dorratra.introscope.spec.server.appmap;

/**
 * Constants of the app map service, shared by the agent, the server and the console; the triage
 * map constants (KAppMapConstants) extend it.
 */
public interface KAppMapServiceConstants
{
}
