/*
 * Represents a string constant-pool entry that holds no text of its own, only the pool index of a
 * type-1 entry. validate checks that index, and getString resolves it through the pool. The entry
 * is either read from a stream or built with its own index and a target index, and write emits the
 * tag and then that two-byte index.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGStringConstant extends DGConstant
{

	/**
	 * Builds the entry in memory; index is this entry's own slot, and cpiString is the slot
	 * holding its text.
	 */
	public DGStringConstant(DGConstantPool constantPool, int index, int cpiString){
		super(constantPool, 8);

		fIndex = index;
		fCPI_string = cpiString;
	}
	
	DGStringConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
		super(constantPool, 8);
		
		fCPI_string = in.readUnsignedShort();
	}

	public void validate() throws DGClassLoadingException {
		fPool.validateType(fCPI_string, 1);
	}

	public String getString() {
		return fPool.getUtf(fCPI_string);
	}

	public int getStringCPI() {
		return fCPI_string;
	}
	
	/**
	 * Uses the same shift rule as name-and-type entries: with offset 3 and earliest 10, an index
	 * of 12 becomes 15, while an index of 10 stays unchanged.
	 */
	public void adjustIndices( int offset, int earliest )
	{
		if( fCPI_string > earliest )
			fCPI_string += offset;

		super.adjustIndices( offset, earliest );
	}

	public String toString() {
		return "# " + fIndex + ": Kind = String (" + fTag + ")\n" +
		"\tString = " + getString() + "(" + fCPI_string + ")";
	}
	
    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeShort( fCPI_string );
	}


	private int fCPI_string;
}
