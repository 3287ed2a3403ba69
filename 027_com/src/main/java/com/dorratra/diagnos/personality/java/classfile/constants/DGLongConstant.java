/*
 * Holds a long constant-pool entry, read as eight big-endian bytes or built with an explicit index
 * and value. write emits the tag byte and then the eight value bytes, in the order the stream
 * constructor reads them.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGLongConstant extends DGConstant
{
	DGLongConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
		super(constantPool, 5);
		
		fLong = in.readLong();
	}

	/**
	 * Builds the entry in memory, so the pool index has to be supplied here.
	 */
	DGLongConstant(DGConstantPool constantPool, int id, long newLong) {
		super(constantPool, 5);		
		
		fIndex = id;
		fLong = newLong;
	}

	public void validate() throws DGClassLoadingException {
		// Nothing to validate
	}
	
	public long getLong() {
		return fLong;
	}

	public String toString() {
		return "# " + fIndex + ": Kind = Long (" + fTag + ")\n" +
			"\tValue = " + fLong;
	}	
	
    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeLong( fLong );
	}

	private long	fLong;
}
