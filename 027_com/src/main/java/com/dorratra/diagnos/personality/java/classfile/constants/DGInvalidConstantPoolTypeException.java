/*
 * Signals a pool entry of the wrong type. It carries a plain message made of the prefix plus the
 * index, such as "Invalid constant pool type at index: 12", and a localizable message that takes
 * the index as its argument.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidConstantPoolTypeException extends DGClassLoadingException
{
	public DGInvalidConstantPoolTypeException(int index)
	{
		super(kInvalidConstantPoolTypePrefix + index,
				new FormattedLocalizableMessage( "Diagnos_Exception_Invalid_Constant_Pool_Type",
													String.valueOf(index), false ));	
	}

	private static final long serialVersionUID = 3151026242689101191L;
	
	private static final String kInvalidConstantPoolTypePrefix = "Invalid constant pool type at index: ";
}
