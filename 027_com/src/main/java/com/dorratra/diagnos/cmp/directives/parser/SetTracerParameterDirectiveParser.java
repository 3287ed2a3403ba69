/*
 * Parses a SetTracerParameter: directive into a SetTracerParameterDirective that holds a tracer
 * name, a parameter key and a raw string value. Before building the directive, getParameterKey
 * refuses the keys name and threshold, so this directive cannot set them. Every other key, and any
 * value text, passes through unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetTracerParameterDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;

public final class SetTracerParameterDirectiveParser
	extends AInternalDirectiveParser
{
	@Override
	public int getArgumentCount()
	{
		return 3;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "SetTracerParameter:";
	}
	
	/**
	 * Returns the key as given unless it is reserved. The comparison is exact and case-sensitive:
	 * "name" and "threshold" throw a DGParserException whose plain message quotes the key, while
	 * "Name" or "THRESHOLD" pass. The false argument is forwarded to the localizable message as
	 * is.
	 */
	private String getParameterKey(final String key)
		throws DGParserException
	{
		if (key.equals("name"))
		{
			throw new DGParserException(
				"cannot use the reserved '" 
					+ key 
					+ "' parameter",
                new FormattedLocalizableMessage(
                	"Diagnos_Parsing_Invalid_Reserved_Tracer_Parameter_Key",
                	key,
                	false));
		}
		else if (key.equals("threshold"))
        {
            throw new DGParserException(
                "cannot use the reserved '" 
                    + key 
                    + "' parameter",
                new FormattedLocalizableMessage(
                    "Diagnos_Parsing_Invalid_Reserved_Tracer_Parameter_Key",
                    key,
                    false));
        }
		
		return key;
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
		// The key check runs after the tracer name is converted and before the directive is built.
		// A reserved key therefore ends parsing without creating a directive.
		String parameterKey = getParameterKey(arguments[1]);
		// The value is stored as the raw argument text, with no trimming or type conversion here.
		String parameterValue = arguments[2];
		
		return
			new SetTracerParameterDirective(
				source, 
				lineNumber, 
				tracerName, 
				parameterKey, 
				parameterValue);
	}
}
