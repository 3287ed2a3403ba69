/*
 * Class-modification exception for a skipped class; its only constructor takes no arguments, so
 * every instance carries the same fixed internal message and localizable message key.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGSetAsSkippedException extends DGClassModificationException
{

	private static final long serialVersionUID = 4145157774589178747L;
	
	/**
	 * Internal constant exception message.
	 */
	private static final String kSkippedClassMessage = "Skipped class";
	
	/**
	 * Constructs a new instance of DGSetAsSkippedException.
	 */
	public DGSetAsSkippedException()
	{
		super(kSkippedClassMessage, new SimpleLocalizableMessage("Diagnos_Exception_Skipped_Class"));
	}

}
