package com.dorratra.introscope.agent.arf;

public class ArfLibTypeSetter {
    /**
     * Process-wide choice that the factories read at every call. GSON, the collector agent's choice unless it is told
     * to use the internal parser; the data collector's web server, which has no such option, uses it as it is.
     */
    public static ArfMessageLibType type = ArfMessageLibType.GSON;
}
