/*
 * Represents an invokedynamic constant-pool entry made of two unsigned 16-bit values: a
 * bootstrap-method attribute index and the pool index of a name-and-type entry. The stream
 * constructor reads them in that order, and write emits the tag byte and then the same two shorts,
 * so the two methods must keep the same field order.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGInvokeDynamicConstant extends DGConstant
{
	protected DGInvokeDynamicConstant(DGConstantPool constantPool, int tag) {
		super(constantPool, tag);
	}
	
	public DGInvokeDynamicConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
		super(constantPool, 18);

		this.fBootStrapMethodAttrIndex = in.readUnsignedShort();
		this.fCPI_nameAndType = in.readUnsignedShort();
	}

	public void validate() throws DGClassLoadingException {
	
		// Only the second index is checked; it must point at an entry of the type that
		// DGNameAndTypeConstant uses (12). The bootstrap index is not checked here.
		fPool.validateType(fCPI_nameAndType, 12);
	}

	public String toString() {
		return "# " + fIndex + ": Kind = CONSTANT_InvokeDynamic (" + fTag + ")\n" +
		"\tBootStrapMethodIndex = " + this.fBootStrapMethodAttrIndex +
		"\tname_and_type_index = " + this.fCPI_nameAndType;
	}	
	
    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeShort(this.fBootStrapMethodAttrIndex);
		out.writeShort(this.fCPI_nameAndType);
	}
	
	private int fBootStrapMethodAttrIndex;
	private int fCPI_nameAndType;

}
