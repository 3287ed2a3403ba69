/*
 * Locks a named flag's tracer group disabled and records this directive's source on it. It can
 * also export itself through a callback.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

final public class TurnOffFlagDirective extends ADirective implements IExportableDirective
	{
	private final FlagName fFlagName;

	public TurnOffFlagDirective(String source, int lineNumber, FlagName flagName)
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
		// Calls lockDisabled rather than setEnabled(false).
		flag.lockDisabled();
		flag.setSource(getSource());
		}

	@Override
	public void IExportableDirective_export(IExportDirectiveCallback callback)
		{
		// Passes only the source and flag name, with the boolean argument false and every other
		// argument null.
		callback.export(getSource(), getFlagName(), null, null, null, null, null, false, null, null);
		}
	}
