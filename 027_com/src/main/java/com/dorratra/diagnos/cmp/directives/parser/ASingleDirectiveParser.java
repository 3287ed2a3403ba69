package com.dorratra.diagnos.cmp.directives.parser;

/**
 * Cheapest general implementation of the interface for a directive handled by a single keyword. 
 */
public abstract class ASingleDirectiveParser extends ADirectiveParser {

    public abstract String getDirectiveKeyword();

    /**
     * Builds a new one-element array on each call, holding the single keyword.
     */
    public final String[] ISingleDirectiveParser_getDirectiveKeywords()
    {
        return new String[] { this.getDirectiveKeyword() };
    }
    
}
