/*
 * Hands one key and value pair for a named tracer to the builder's tracer class mapping through
 * addParameter. Both strings are stored and passed on unchanged, with no check for null or empty
 * text, and like the other tracer directives it records no source on any tracer group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;

public final class SetTracerParameterDirective extends ADirective 
{
	private final TracerName fTracerName;
	private final String fParameterKey;
	private final String fParameterValue;
	
	public SetTracerParameterDirective(
			String source, 
			int lineNumber, 
			TracerName tracerName, 
			String parameterKey,
			String parameterValue) 
	{
		super(source, lineNumber);
		fTracerName = tracerName;
		fParameterKey = parameterKey;
		fParameterValue = parameterValue;
	}
		
	private TracerName getTracerName()
	{
		return fTracerName;
	}
	
	private String getParameterKey()
	{
		return fParameterKey;
	}
	
	private String getParameterValue()
	{
		return fParameterValue;
	}
	
	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder) 
	{
		builder.getTracerClassMapping().addParameter(getTracerName(), getParameterKey(), getParameterValue());
	}
}
