/*
 * Thrown by DGUtf8Constant when DataOutputStream.writeUTF fails to encode a new string. It carries
 * a fixed plain message and a localizable message with no arguments, and it extends the
 * class-modification exception rather than the loading one.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGUtfDataTooLongException extends DGClassModificationException
{
	public DGUtfDataTooLongException()
	{
		super(kUTFDataTooLongMessage,
				new SimpleLocalizableMessage( "Diagnos_Exception_UTF_Data_Too_Long" ));
	}

	private static final long serialVersionUID = 6272907411630773441L;
	private static final String kUTFDataTooLongMessage = "UTF constant value too long";
}
