/*
 * Parses a method descriptor through the library base class and turns its
 * InvalidMethodDescriptorException into DGInvalidDescriptorException, which carries the rejected
 * descriptor string; DGMethod.getDescriptor falls back to the no-argument constructor.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGInvalidDescriptorException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;

public class DGMethodDescriptor extends ClassFileMethodDescriptor
{

	public DGMethodDescriptor()
	{
		super();
	}
	
	public DGMethodDescriptor(String methodDescriptor) throws DGInvalidDescriptorException
	{
		try {
			setMethodDescriptor(methodDescriptor);
		} catch (InvalidMethodDescriptorException imde) {
			throw new DGInvalidDescriptorException(imde.getMethodDescriptor());
		}
	}

}
