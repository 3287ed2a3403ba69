package com.dorratra.ui.action;

import com.dorratra.ui.IGenericServices;

/**
 * Hands the text editing commands of a window to the parts that build its menus; each window gets
 * its own broker from the generic services.
 */
public class TextEditActionBroker
{
	private final IGenericServices fGenericServices;

	public TextEditActionBroker(IGenericServices genericServices)
	{
		fGenericServices = genericServices;
	}
}
