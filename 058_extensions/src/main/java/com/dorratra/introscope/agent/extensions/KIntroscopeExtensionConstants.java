package com.dorratra.introscope.agent.extensions;

/**
 * Constants shared by the boundary mapping extension's tracers and blame stack.
 */
public final class KIntroscopeExtensionConstants {

    /**
     * Parameter key of a map component: the outgoing node (agent triplet and component) that the
     * tracer records and the boundary blame stack takes back out.
     */
    public static final String kOutgoingNode = "OutgoingNode";

    private KIntroscopeExtensionConstants() {
    }
}
