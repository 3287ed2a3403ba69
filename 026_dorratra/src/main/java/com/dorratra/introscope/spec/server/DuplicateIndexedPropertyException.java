package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when ESE detects a duplicate indexed property.
 */
public class DuplicateIndexedPropertyException extends ESEException
{	
	
	
	
	private static final long serialVersionUID = 7347408389139567619L;

	/**
	 * Constructs the exception. 
	 */
	public DuplicateIndexedPropertyException()
	{
		// Both constructors use the same localizable key. The message form only adds internal
		// text.
		super(new SimpleLocalizableMessage("Duplicate_Indexed_Property_Error")); //$NON-NLS-1$
	}

	/**
	 * Constructs the exception. 
	 * @param message Error message.
	 */
	public DuplicateIndexedPropertyException(String message)
	{
		super(message, new SimpleLocalizableMessage("Duplicate_Indexed_Property_Error")); //$NON-NLS-1$
	}
	
	
}
