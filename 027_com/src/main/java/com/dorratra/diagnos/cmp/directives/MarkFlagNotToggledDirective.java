/*
 * Marks a flag's tracer group not changeable: applying it fetches that group from the settings
 * builder, sets changeable to false and records this directive's source on it, while the
 * constructor only stores the name.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

public final class MarkFlagNotToggledDirective extends ADirective 
{
	private final FlagName fFlagName;
	
	public MarkFlagNotToggledDirective(String source, int lineNumber, FlagName flagName)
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
		flag.setChangeable(false);
		flag.setSource(getSource());
	}
}
