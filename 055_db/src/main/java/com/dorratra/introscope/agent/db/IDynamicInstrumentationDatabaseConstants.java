package com.dorratra.introscope.agent.db;

/**
 * Codes stored in the dynamic instrumentation database.
 */
public interface IDynamicInstrumentationDatabaseConstants
{
	/**
	 * directive.directive_type: what a directive row stands for, as the service's addInstrumentation
	 * passes it and DatabaseDirectiveCollection reads it back.
	 */
	public static final int kDirectiveTypeMethod = 0;
	public static final int kDirectiveTypeGroup = 1;
	/** A class reached through a class tree redefinition; never turned into a directive itself. */
	public static final int kDirectiveTypeImplicit = 2;
	public static final int kDirectiveTypeInherits = 3;
	public static final int kDirectiveTypeConditional = 4;
	public static final int kDirectiveTypeConditionalInherits = 5;
	public static final int kDirectiveTypeExport = 6;

	/** The int columns that hold a flag: is_active, is_permanent, is_static_active, is_interface. */
	public static final int kFalse = 0;
	public static final int kTrue = 1;

	/** class.skip_status and method.skip_status */
	public static final int kSkipStatusTraced = 1;
	public static final int kSkipStatusSkipped = 2;
}
