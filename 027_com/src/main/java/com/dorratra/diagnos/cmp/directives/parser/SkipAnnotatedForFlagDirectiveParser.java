/*
 * Parses a SkipAnnotatedForFlag: directive into a SkipAnnotatedForFlagDirective. Its two arguments
 * come as annotation class first, then flag name: the schema policy resolves the first and
 * FlagName converts the second. This is the reverse of the Notice parsers, which take the flag
 * first. The help hint uses the class-then-flag syntax key to match.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAnnotatedForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipAnnotatedForFlagDirectiveParser
	extends ASingleDirectiveParser
{
	@Override
	public int getArgumentCount()
	{
		return 2;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "SkipAnnotatedForFlag:";
	}

	/**
	 * Nests the class-and-flag syntax text inside the generic expected-syntax message. It fills
	 * the keyword from getDirectiveKeyword() and ignores the keyword parameter.
	 */
	@Override 
	public ILocalizableMessage getHelpMessage(final String keyword)
	{
		return
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                    "Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key",
                    getDirectiveKeyword()));
	}

	@Override
	public IDirective parseDirective(
        final IClassSchemaPolicy schemaPolicy,
        final String keyword,
        final String[] arguments, 
        final String source, 
        final int lineNumber)
            throws ClassFileException,
                   DGParserException,
                   InvalidDirectiveException
	{
		// For "A F", A is resolved as the annotation class and F becomes the flag. If the class
		// lookup throws, the flag text is never converted.
		IClassName annotationName = schemaPolicy.getClassName(arguments[0]);
		FlagName flagName = FlagName.getFlagName(arguments[1]);
		
		return
			new SkipAnnotatedForFlagDirective(
				source, 
				lineNumber,	
				annotationName,
				flagName);
	}
}
