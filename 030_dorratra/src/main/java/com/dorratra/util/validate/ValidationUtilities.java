/*
 * Static helpers that test, set or clear one constraint bit in an int mask and return the result;
 * since ints are passed by value, callers must keep the returned mask.
 */
package com.dorratra.util.validate;

/**
 * Reads and changes the constraint flags of KValidationConstants.
 */
public class ValidationUtilities implements KValidationConstants
{
	/**
	 * Private, so the class is never instantiated.
	 */
	private ValidationUtilities()
	{
	}

	public static boolean validationRequiresContents(int validationConstraints)
	{
		// Only this bit is tested and other bits are ignored, e.g. 12 & 4 = 4 gives true.
		return (validationConstraints & kValidationRequiresContents) != 0;
	}

	public static boolean validationRequiresContentsExist(int validationConstraints)
	{
		return (validationConstraints & kValidationRequiresContentsExist) != 0;
	}

	public static int addValidationRequiresContentsToConstraints(int validationConstraints)
	{
		return validationConstraints | kValidationRequiresContents;
	}

	public static int addValidationRequiresContentsExistToConstraints(int validationConstraints)
	{
		return validationConstraints | kValidationRequiresContentsExist;
	}

	public static int removeValidationRequiresContentsFromConstraints(int validationConstraints)
	{
		// Clears only this bit, e.g. 12 & ~4 = 8; a mask without it comes back unchanged.
		return validationConstraints & ~kValidationRequiresContents;
	}

	public static int removeValidationRequiresContentsExistFromConstraints(int validationConstraints)
	{
		return validationConstraints & ~kValidationRequiresContentsExist;
	}
}
