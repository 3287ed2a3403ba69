/*
 * Supplies the keyword 'DoNotSkipMethodForClass:' for a directive that takes a class name and then
 * a method name. parseDirective converts both strings through the schema policy that
 * DirectiveParser takes from the compiler personality, and it bundles them with the source file
 * and line into a DoNotSkipMethodForClassDirective. Help text is built from this parser's own
 * keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.DoNotSkipMethodForClassDirective;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class DoNotSkipMethodForClassDirectiveParser
    extends ASingleDirectiveParser
{
    /**
     * Two arguments, in the order parseDirective reads them: class at index 0, method at index 1.
     */
    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "DoNotSkipMethodForClass:";
    }

    public ILocalizableMessage getHelpMessage(
        String keyword )
    {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Class_Argument_Syntax_Key",
                this.getDirectiveKeyword() ));
    }

    public IDirective parseDirective(
        IClassSchemaPolicy schemaPolicy,
        String directiveType,
        String args[],
        String dgFileName,
        int dgLineNumber )
      throws ClassFileException,
        DGParserException,
        InvalidDirectiveException
    {
        // args is indexed here without a length check, so at least two entries must be present; a
        // ClassFileException from the conversion is wrapped by DirectiveParser with file and line.
        IClassName className =
            schemaPolicy.getClassName(
                args[ 0 ] );

        IMethodName methodName =
            schemaPolicy.getMethodName(
                args[ 1 ] );

        return( new DoNotSkipMethodForClassDirective(
            dgFileName,
            dgLineNumber,
            className,
            methodName ));
    }
}
