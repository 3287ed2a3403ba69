/*
 * Represents a method-type constant-pool entry that holds one unsigned 16-bit descriptor index.
 * The stream constructor reads it after the tag, and write emits it after the tag.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGMethodTypeConstant extends DGConstant
{
	protected DGMethodTypeConstant(DGConstantPool constantPool, int tag) {
		super(constantPool, tag);		
	}


	public DGMethodTypeConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, 16);
		
		fCPI_descIndex = in.readUnsignedShort();
	}

	public void validate() throws DGClassLoadingException {
		// The descriptor index must point at an entry of the type that DGUtf8Constant uses (1), so
		// the descriptor text itself is kept in another pool entry.
		fPool.validateType(fCPI_descIndex, 1);
	}

	public String toString() {
		return "# " + fIndex + ": Kind = CONSTANT_MethodType (" + fTag + ")\n" +
		"\tdescriptor_index = " + this.fCPI_descIndex;
	}	
	
    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeShort(this.fCPI_descIndex);
	}

	private int fCPI_descIndex;
	
}
