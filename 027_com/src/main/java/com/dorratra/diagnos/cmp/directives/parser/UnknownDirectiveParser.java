/*
 * Handles a directive whose keyword matched no known parser by rejecting it. It declares no fixed
 * syntax, so its argument count and keyword are not meant to be requested. parseDirective never
 * returns a directive: it always throws a DGParserException naming the offending keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

public final class UnknownDirectiveParser extends AInternalDirectiveParser {
    /**
     * English prefix for the exception text; the unknown keyword is appended to it.
     */
    private static final String kExceptionParsingUnrecognizedDirectiveMessage = "Syntax Error - Unknown directive: ";

    /**
     * Returning false signals that this parser has no keyword or argument count of its own.
     */
    protected boolean hasFixedSyntax() {
        return false;
    }

    public int getArgumentCount() {
        // The -1 below is reached only if the assertion call returns.
        Assertion.wilyFail("should not request argument count when directive does not have a fixed syntax");
        return -1;
    }

    public String getDirectiveKeyword() {
        // The null below is reached only if the assertion call returns.
        Assertion.wilyFail("should not request directive keyword when directive does not have a fixed syntax");
        return null;
    }

    /**
     * For keyword "TraceAll:" the English message becomes "Syntax Error - Unknown directive:
     * TraceAll:". The localizable message receives the same keyword under the
     * unrecognized-directive key.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        throw new DGParserException(
            (new StringBuilder(kExceptionParsingUnrecognizedDirectiveMessage)).append(keyword).toString(),
            new FormattedLocalizableMessage(
                "Diagnos_Exception_Parsing_Unrecognized_Directive",
                keyword,
                false
            )
        );
    }
}
