/*
 * Holds a Double constant pool entry (tag 6) read from a stream as eight raw bytes and kept as
 * long bits.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGDoubleConstant extends DGConstant
{
	private         double  fDouble;
	private         long    fDoubleAsLong;


	DGDoubleConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, 6);
		fDoubleAsLong = in.readLong();
	}

	public void validate() throws DGClassLoadingException
	{
	}

	public double getDouble()
	{
		// Converts the stored bits on each call; write emits those same bits, so the original bit
		// pattern, including any NaN payload, goes back unchanged.
		return Double.longBitsToDouble( fDoubleAsLong );
	}

	public String toString()
	{
		return "# " + fIndex + ": Kind = Double (" + fTag + ")\n" +
				"\tValue = (Unknown) " + fDouble;
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		out.writeLong(fDoubleAsLong);
	}
}
