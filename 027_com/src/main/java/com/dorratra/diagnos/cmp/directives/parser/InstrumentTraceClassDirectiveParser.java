/*
 * Parses an InstrumentTraceClass: directive, whose single argument names a class, into an
 * InstrumentTraceClassDirective. The supplied class schema policy resolves the name, so its
 * spelling rules are set there. Any ClassFileException from that lookup passes out of
 * parseDirective unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InstrumentTraceClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class InstrumentTraceClassDirectiveParser
	extends AInternalDirectiveParser
{
	@Override
	public int getArgumentCount()
	{
		return 1;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "InstrumentTraceClass:";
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
		// Only arguments[0] is read, which matches the count of 1 that getArgumentCount declares.
		IClassName traceClass = schemaPolicy.getClassName(arguments[0]);
		
		return
			new InstrumentTraceClassDirective(source, lineNumber, traceClass);
	}
}
