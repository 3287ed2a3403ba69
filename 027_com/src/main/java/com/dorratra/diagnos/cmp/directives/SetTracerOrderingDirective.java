/*
 * Passes a tracer name and an integer ordering to the builder's tracer class mapping through
 * addOrdering; construction only stores them.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;

public final class SetTracerOrderingDirective extends ADirective 
{
	private final TracerName fTracerName;
	private final int fOrdering;
	
	public SetTracerOrderingDirective(
			String source, 
			int lineNumber, 
			TracerName tracerName, 
			int ordering) 
	{
		super(source, lineNumber);
		fTracerName = tracerName;
		// Any int is kept, including zero or negative values; no range is checked here.
		fOrdering = ordering;
	}
		
	private TracerName getTracerName()
	{
		return fTracerName;
	}
	
	private int getOrdering()
	{
		return fOrdering;
	}
	
	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder) 
	{
		builder.getTracerClassMapping().addOrdering(getTracerName(), getOrdering());
	}
}
