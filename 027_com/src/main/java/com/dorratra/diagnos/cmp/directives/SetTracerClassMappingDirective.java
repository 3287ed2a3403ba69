/*
 * Adds one entry to the builder's tracer class mapping, tying a tracer name to a tracer class and
 * a validation class. Unlike the flag directives, it touches no tracer group and records no
 * source.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

public final class SetTracerClassMappingDirective extends ADirective 
{
	private final TracerName fTracerName;
	private final IClassName fTracerClass;
	private final IClassName fValidationClass;
	
	public SetTracerClassMappingDirective(
			String source, 
			int lineNumber, 
			TracerName tracerName, 
			IClassName tracerClass, 
			IClassName validationClass) 
	{
		super(source, lineNumber);
		fTracerName = tracerName;
		fTracerClass = tracerClass;
		fValidationClass = validationClass;
	}
		
	private TracerName getTracerName()
	{
		return fTracerName;
	}
	
	private IClassName getTracerClass()
	{
		return fTracerClass;
	}
	
	private IClassName getValidationClass()
	{
		return fValidationClass;
	}
	
	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder) 
	{
		// All three values go to addMapping exactly as stored; none is checked for null here.
		builder.getTracerClassMapping().addMapping(getTracerName(), getTracerClass(), getValidationClass());
	}
}
