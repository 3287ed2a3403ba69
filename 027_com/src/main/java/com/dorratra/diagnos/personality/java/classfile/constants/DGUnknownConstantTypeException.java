/*
 * Signals an invalid constant type value. It carries a plain message such as "Invalid constant
 * type: 20" and a localizable message that takes the type as its single argument.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGUnknownConstantTypeException extends DGClassLoadingException
{
	public DGUnknownConstantTypeException(int type)
	{
		super(kUnknownConstantTypePrefix + type,
				new FormattedLocalizableMessage( "Diagnos_Exception_Unknown_Constant_Type",
													String.valueOf(type), false ));	
	}

	private static final long serialVersionUID = -8793458508485772014L;
	private static final String kUnknownConstantTypePrefix = "Invalid constant type: ";
}
