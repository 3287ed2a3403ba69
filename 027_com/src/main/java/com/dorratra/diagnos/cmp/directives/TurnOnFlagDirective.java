/*
 * Enables a named flag's tracer group and records this directive's source on it. It can also
 * export itself through a callback.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

final public class TurnOnFlagDirective extends ADirective implements IExportableDirective
	{
	private final FlagName fFlagName;

	public TurnOnFlagDirective(String source, int lineNumber, FlagName flagName)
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
		// Sets only the enabled state and does not consult or change any lock.
		flag.setEnabled(true);
		flag.setSource(getSource());
		}

	@Override
	public void IExportableDirective_export(IExportDirectiveCallback callback)
		{
		// Matches the turn-off export except that the boolean argument is true.
		callback.export(getSource(), getFlagName(), null, null, null, null, null, true, null, null);
		}
	}
