package com.dorratra.introscope.spec.server.beans.properties.specifiers;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.RegExSpecifier;
import com.dorratra.introscope.spec.server.api.IPropertySpecifier;

/**
 * This bean defines a property expression to select agent properties within a
 * list filter.
 */

public class PropertySpecifier 
extends RegExSpecifier
implements IPropertySpecifier 
{
	private static final long serialVersionUID = -7317884267517737058L;

	/**
	 * Default constructor.
	 */
	public PropertySpecifier() {}

	/**
	 * The expression is handed to RegExSpecifier unchanged, and that constructor decides whether
	 * to reject it with BadlyFormedNameException.
	 */
	public PropertySpecifier( String regex )
	throws BadlyFormedNameException
	{
		super( regex );
	}
}
