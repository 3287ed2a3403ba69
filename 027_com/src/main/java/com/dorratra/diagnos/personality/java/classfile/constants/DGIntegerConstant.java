/*
 * Holds an int constant-pool entry, either read from a class-file stream as four big-endian bytes
 * or built in memory with a chosen pool index and value. write emits the tag byte and then the
 * four value bytes, in the order the stream constructor reads them.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGIntegerConstant extends DGConstant
{
	DGIntegerConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
		super(constantPool, 3);
		
		fInt = in.readInt();
	}

	/**
	 * Sets fIndex explicitly because this entry is not read from a stream; the stream constructor
	 * never sets it.
	 */
	DGIntegerConstant(DGConstantPool constantPool, int id, int newInt) {
		super(constantPool, 3);		
		
		fIndex = id;
		fInt = newInt;
	}

	public void validate() throws DGClassLoadingException {
		// Nothing to validate
	}
	
	public int getInt() {
		return fInt;
	}

	public String toString() {
		return "# " + fIndex + ": Kind = Integer (" + fTag + ")\n" +
			"\tValue = " + fInt;
	}	
	
    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeInt( fInt );
	}

	private int	fInt;
}
