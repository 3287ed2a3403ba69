/*
 * A pool entry with tag 0 that occupies a pool index but validates nothing and writes no bytes, so
 * it adds nothing to the output stream.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataOutputStream;

class DGSecondSlotConstant extends DGConstant
{
	DGSecondSlotConstant(DGConstantPool cp, int id )
	{
		super(cp, 0);
		
		fIndex = id;
	}

	public void validate() throws DGClassLoadingException {}

	public void write( DataOutputStream out ) {}
}
