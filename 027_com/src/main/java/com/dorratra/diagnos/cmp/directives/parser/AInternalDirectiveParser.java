/*
 * Base for single-keyword directive parsers kept out of user help: hasHelpMessage always returns
 * false, so callers should not request help text.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.wilyassert.Assertion;

public abstract class AInternalDirectiveParser extends ASingleDirectiveParser {

    @Override
    protected final boolean hasHelpMessage() {
        return false;
    }
    
    @Override
    public final ILocalizableMessage getHelpMessage(String directiveName) {
        // If the assertion returns instead of throwing, the caller receives null.
        Assertion.wilyFail("should not request help message from a directive parser that does not have one");
        return null;
    }
    
}
