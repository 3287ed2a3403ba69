/*
 * Parses a SetTracerClassMapping: directive of three arguments into a
 * SetTracerClassMappingDirective. The first argument becomes a TracerName. The second and third
 * are both resolved as class names through the schema policy, giving the tracer class and then the
 * validation class.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetTracerClassMappingDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class SetTracerClassMappingDirectiveParser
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
		return "SetTracerClassMapping:";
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
		// Conversions run left to right, so if getTracerName throws, neither class name is looked
		// up. For "T A B", T is the tracer, A the tracer class and B the validation class.
		TracerName tracerName = TracerName.getTracerName(arguments[0]);
		IClassName tracerClass = schemaPolicy.getClassName(arguments[1]);	
		IClassName validationClass = schemaPolicy.getClassName(arguments[2]);	
		
		return 
			new SetTracerClassMappingDirective(
				source, 
				lineNumber, 
				tracerName, 
				tracerClass, 
				validationClass);
	}
}
