package com.dorratra.introscope.agent.arf;

public class ArfLibTypeSetter {
    /**
     * Process-wide choice that the factories read at every call. It is null until assigned, so it
     * must be set before creating ARF objects.
     */
    public static ArfMessageLibType type;
}
