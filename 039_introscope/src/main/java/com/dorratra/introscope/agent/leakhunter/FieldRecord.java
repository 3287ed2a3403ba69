package com.dorratra.introscope.agent.leakhunter;

/**
 * Utility class to construct an assigned field record, and then get back the
 * field record variables stored within. Simply call the appropriate corresponding
 * functions to construct and then extract the field data.
 */
final class FieldRecord
{
	public static final String[] kZeroLengthAssignedFields = new String[0];
	private static final String kClassAndFieldSeparator			= ".";
	private static final String kInternalSeparator								 = "!";
	
	private FieldRecord()
	{
	}
	
	/**
	 * Create a field record from the class name and the name
	 * of the assigned field.
	 *
	 * @return The field record combining field name and class name.
	 */
	public static String create(String fieldClassName, String fieldName)
	{
		// A record reads "field!class", for example "items!com.x.Y". Because the field name comes
		// first, sorted records order by field name.
		return new StringBuilder(String.valueOf(fieldName)).append(kInternalSeparator).append(fieldClassName).toString();
	}
	
	
	/**
	 * Get the class name of the assigned field from a created
	 * field record.
	 *
	 * @return The class name of the assigned field.
	 */
	public static String getFieldClassName(String field)
	{
		// The split is on the first "!", so the field name must not contain "!", while the class
		// part may.
		return field.substring(field.indexOf(kInternalSeparator) + kInternalSeparator.length());
	}
	
	
	/**
	 * Get the name of the field that was assigned when the
	 * field record was created.
	 *
	 * @return The name of the field that was assigned to.
	 */
	public static String getFieldName(String field)
	{
		return field.substring(0, field.indexOf(kInternalSeparator));
	}
	public static String getFullyQualifiedFieldName(String field)
	{
		int separatorPos = field.indexOf(kInternalSeparator);
		// Reorders a record to "class.field": "items!com.x.Y" becomes "com.x.Y.items".
		return new StringBuilder(String.valueOf(field.substring(separatorPos + kInternalSeparator.length())))
			.append(kClassAndFieldSeparator)
			.append(field.substring(0, separatorPos)).toString();
	}
}
