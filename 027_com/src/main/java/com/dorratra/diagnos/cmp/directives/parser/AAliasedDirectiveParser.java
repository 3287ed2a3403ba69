package com.dorratra.diagnos.cmp.directives.parser;

/**
 * Instead of just backwards-fitting aliased parsers into the ISingleDirectiveParser interface, we give
 * them a more direct way to express themselves.
 */
public abstract class AAliasedDirectiveParser extends ADirectiveParser {

    public abstract String[] getDirectiveKeywords();

    /**
     * Final so the interface call always delegates to getDirectiveKeywords; subclasses list all
     * their keywords there.
     */
    @Override
    public final String[] ISingleDirectiveParser_getDirectiveKeywords() {
        return this.getDirectiveKeywords();
    }

}
