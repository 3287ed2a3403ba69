/*
 * Declares a flag: applying it fetches the flag's tracer group from the settings builder, sets it
 * declared and records this directive's source on it.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

public final class SetFlagDirective extends ADirective 
{
	private final FlagName fFlagName;
	
	public SetFlagDirective(String source, int lineNumber, FlagName flagName)
	{
		super(source, lineNumber);
		fFlagName = flagName;
	}
	
	private FlagName getFlagName()
	{
		return fFlagName;
	}
	
	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder) 
	{
		TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
		flag.setDeclared(true);
		flag.setSource(getSource());
	}
}
