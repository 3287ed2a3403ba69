/*
 * Registers a field-assignment notice transformation for a flag's tracer group, naming the class
 * that receives the events and, optionally, a second scope flag. Construction only stores the
 * values; applyToSettings fetches the groups from the settings builder, marks the main group
 * name-matching only, adds the transformation and records the source on the main group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeFieldAssignmentTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

public final class NoticeFieldAssignmentIfFlaggedDirective extends ADirective 
{
	private final FlagName fFlagName;
	private final IClassName fEventNoticingClass;
	private final FlagName fScopeFlagName;
	
	public NoticeFieldAssignmentIfFlaggedDirective(
			String source, 
			int lineNumber, 
			FlagName flagName, 
			IClassName eventNoticingClass) throws InvalidDirectiveException
	{
		// The four-argument form is the unscoped case: it passes null as the scope flag name.
		this(source, lineNumber, flagName, eventNoticingClass, null);
	}
	
	public NoticeFieldAssignmentIfFlaggedDirective(
			String source, 
			int lineNumber, 
			FlagName flagName, 
			IClassName eventNoticingClass, 
			FlagName scopeFlagName) throws InvalidDirectiveException
	{
		super(source, lineNumber);
		fFlagName = flagName;
		fEventNoticingClass = eventNoticingClass;
		fScopeFlagName = scopeFlagName;

	}
	
	private FlagName getFlagName()
	{
		return fFlagName;
	}
	
	private IClassName getEventNoticingClass()
	{
		return fEventNoticingClass;
	}
	
	private FlagName getScopeFlagName()
	{
		return fScopeFlagName;
	}

	
	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder) 
	{
		TracerGroupBuilder tracerGroup = builder.getTracerGroupBuilder(getFlagName());
		tracerGroup.setNameMatchingOnly();
		
		// With no scope flag no second group is fetched, and the transformation builder receives
		// null in its place.
		TracerGroupBuilder scopeTracerGroup = getScopeFlagName() == null ? 
				null :
				builder.getTracerGroupBuilder(getScopeFlagName());
		
		builder.addTransformation(new NoticeFieldAssignmentTransformationBuilder(tracerGroup, getEventNoticingClass(), scopeTracerGroup));
		tracerGroup.setSource(getSource());
	}
}
