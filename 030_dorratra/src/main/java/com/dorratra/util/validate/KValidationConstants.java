package com.dorratra.util.validate;

/**
 * The constraint flags that IValidatable_validate(int) takes; they are combined with |.
 */
public interface KValidationConstants
{
	/** The field must not be empty. */
	public static final int kValidationRequiresContents = 4;

	/** What the field names must exist (e.g. a chosen construct must be set). */
	public static final int kValidationRequiresContentsExist = 8;
}
