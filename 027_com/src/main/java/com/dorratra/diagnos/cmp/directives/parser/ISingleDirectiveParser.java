/*
 * Contract DirectiveParser uses for every registered parser: report the keywords it answers to,
 * optionally give help for a keyword, and build an IDirective from the keyword, its string
 * arguments and the source location.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.ILocalizableMessage;

public interface ISingleDirectiveParser
{
    boolean ISingleDirectiveParser_hasHelpMessage();

    ILocalizableMessage ISingleDirectiveParser_getHelpMessage(
        String directiveType );

    String[] ISingleDirectiveParser_getDirectiveKeywords();

    /**
     * dgFileName may be null and dgLineNumber -1 when DirectiveParser has no source location.
     */
    IDirective ISingleDirectiveParser_parseDirective(
        IClassSchemaPolicy schemaPolicy,
        String directiveType,
        String args[],
        String dgFileName,
        int dgLineNumber )
      throws ClassFileException,
        DGParserException,
        InvalidDirectiveException;
}
