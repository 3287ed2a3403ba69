/*
 * Parses one field descriptor from a token stream through the inherited loader, translating its
 * outcomes into this compiler's exceptions.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGInvalidDescriptorException;
import com.dorratra.diagnos.cmp.directives.parser.DGNoMoreParametersException;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.util.StringTokenizer;

public class
	DGFieldDescriptor
	extends
		ClassFileFieldDescriptor {

	public
		DGFieldDescriptor(
				StringTokenizer tokenizer)
			throws
				DGInvalidDescriptorException,
				DGNoMoreParametersException {
		this(tokenizer, false);
	}

	public
		DGFieldDescriptor(
				StringTokenizer tokenizer,
				boolean isReturnValue)
			throws
				DGInvalidDescriptorException,
				DGNoMoreParametersException {
		try {

			boolean result = super.loadFromTokenizer(tokenizer, isReturnValue);

			// A false result means the tokenizer held no further descriptor, which callers see as
			// DGNoMoreParametersException.
			if(result == false)
				throw new DGNoMoreParametersException();

		} catch(InvalidFieldDescriptorException ifde) {

			// Rewraps the library exception, keeping the descriptor text it reports.
			throw new DGInvalidDescriptorException(ifde.getFieldDescriptor());
		}
	}
}
