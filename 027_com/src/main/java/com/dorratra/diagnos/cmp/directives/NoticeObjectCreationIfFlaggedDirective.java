/*
 * Registers an object-creation notice transformation for a flag's tracer group, with the class
 * that is told of each event and an optional scope flag. The constructors only store values;
 * applyToSettings fetches the groups from the settings builder, sets the main group to name
 * matching only, adds the transformation and records the source on that main group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeObjectCreationTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

public final class NoticeObjectCreationIfFlaggedDirective extends ADirective 
{
	private final FlagName fFlagName;
	private final IClassName fEventNoticingClass;
	private final FlagName fScopeFlagName;
	
	public NoticeObjectCreationIfFlaggedDirective(
			String source, 
			int lineNumber, 
			FlagName flagName, 
			IClassName eventNoticingClass) throws InvalidDirectiveException
			{
		// Leaving out the scope flag is the same as passing null for it.
		this(source, lineNumber, flagName, eventNoticingClass, null);
			}
	
	public NoticeObjectCreationIfFlaggedDirective(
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
		TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
		flag.setNameMatchingOnly();
		
		// A null scope flag skips the second builder lookup, so the transformation gets null for
		// its scope group.
		TracerGroupBuilder scopeFlag = getScopeFlagName() == null ? 
				null :
					builder.getTracerGroupBuilder(getScopeFlagName());
				
		builder.addTransformation(new NoticeObjectCreationTransformationBuilder(flag, getEventNoticingClass(), scopeFlag));
		flag.setSource(getSource());
	}
	
	}
