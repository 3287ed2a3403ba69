/*
 * Parses a SkipAssembly: directive, whose single argument names an assembly, into a
 * SkipAssemblyDirective stamped with its source text and line. The name is resolved with the
 * schema policy's getContainerName rather than getClassName, so it is handled as a container name,
 * not a class. Any ClassFileException from that lookup reaches the caller.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipAssemblyDirectiveParser
	extends ASingleDirectiveParser
{
	@Override
	public int getArgumentCount()
	{
		return 1;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "SkipAssembly:";
	}

	/**
	 * Nests the assembly-argument syntax text inside the generic expected-syntax message. The
	 * keyword parameter is ignored, so the hint always names SkipAssembly:.
	 */
	@Override 
	public ILocalizableMessage getHelpMessage(final String keyword)
	{
		return
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                "Diagnos_Parsing_Assembly_Argument_Syntax_Key",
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
		// Only arguments[0] is read, matching the count of 1 declared above.
		IContainerName assemblyName = schemaPolicy.getContainerName(arguments[0]);
		
		return
			new SkipAssemblyDirective(
				source,
				lineNumber,
				assemblyName);
	}
}
