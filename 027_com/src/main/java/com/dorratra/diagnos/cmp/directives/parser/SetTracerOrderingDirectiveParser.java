/*
 * Parses a SetTracerOrdering: directive, a tracer name followed by a number, into a
 * SetTracerOrderingDirective. The number is read by integerArgument, inherited from the parser
 * base class, which settles what text counts as a valid integer.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetTracerOrderingDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class SetTracerOrderingDirectiveParser
	extends AInternalDirectiveParser
{

	@Override
	public int getArgumentCount()
	{
		return 2;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "SetTracerOrdering:";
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
		TracerName tracerName = TracerName.getTracerName(arguments[0]);
		// The ordering is kept as a plain int. Its sign and range are not checked here.
		int ordering = integerArgument(arguments[1]);
		
		return 
			new SetTracerOrderingDirective(source, lineNumber, tracerName, ordering);
	}
}
