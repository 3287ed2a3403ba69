/*
 * Holds one float entry of a class-file constant pool. The stream constructor reads four bytes
 * with readFloat, and write emits the tag byte followed by the same four bytes, so reading an
 * entry and writing it again gives back the same bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGFloatConstant extends DGConstant{

	DGFloatConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
		super(constantPool, 4);

		fFloat = in.readFloat();
	}

	public void validate() throws DGClassLoadingException {
		// Nothing to validate
	}

	public float getFloat(){
		return fFloat;
	}
	
	public String toString() {
		return "# " + fIndex + ": Kind = Float (" + fTag + ")\n" +
			"\tName = (Unknown) " + fFloat;
	}	
	
    public void write( DataOutputStream out ) throws IOException
	{
		out.writeByte( fTag );
		out.writeFloat( fFloat );
	}

	private float	fFloat;
}
