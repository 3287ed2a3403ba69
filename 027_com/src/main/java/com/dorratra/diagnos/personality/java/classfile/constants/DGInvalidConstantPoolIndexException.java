/*
 * Signals a constant-pool index that cannot be used. It carries a plain message made of the prefix
 * plus the index, such as "Invalid constant pool index: 70", and a localizable message keyed by
 * resource name that takes the index as its argument.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidConstantPoolIndexException extends DGClassLoadingException
{
	public DGInvalidConstantPoolIndexException(int index)
	{
		super(kInvalidConstantPoolIndexPrefix + index,
				new FormattedLocalizableMessage( "Diagnos_Exception_Invalid_Constant_Pool_Index",
													String.valueOf(index), false ));	
	}

	private static final long serialVersionUID = 4515395984214346628L;
	
	private static final String kInvalidConstantPoolIndexPrefix = "Invalid constant pool index: ";
}
