package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.io.NullOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * CONSTANT_Utf8 (tag 1): stored as a String and written in the DataOutputStream modified UTF-8
 * form, with a 2-byte length in front.
 */
class DGUtf8Constant extends DGConstant
{
	/**
	 * Rejects strings whose encoded form would not fit, so a later write cannot fail for that
	 * reason.
	 */
	public DGUtf8Constant( DGConstantPool constantPool, int index, String string )
		throws DGUtfDataTooLongException
	{
		super(constantPool, 1);
		
		fIndex = index;
		validateAndSetStringValue( string );
	}

	private void validateStringValue( String s )
		throws DGUtfDataTooLongException
	{
		// The 64k limit is an implementation limit in DataOutputStream.  The limit
		// is on the encoded UTF string, not the actual 16bit string data.  We 
		// attempt to encode the string into a NullOutputStream (i.e., /dev/null)
		// to see if we'll hit the 64k limit or not.
		try {
			DataOutputStream dataOut = new DataOutputStream( new NullOutputStream() );
			// writeUTF throws once the encoded form passes 65535 bytes. For example, 30000
			// characters that take 3 bytes each encode to 90000 bytes and fail.
			dataOut.writeUTF( s );
		}
		catch( IOException ioEx ) {
			throw new DGUtfDataTooLongException();
		}
	}

	/**
	 * Checks first, so on failure fString keeps its old value.
	 */
	void validateAndSetStringValue( String s )
		throws DGUtfDataTooLongException
	{
		validateStringValue( s );
		fString = s;
	}
	
	DGUtf8Constant( DGConstantPool constantPool, DataInputStream in ) throws IOException
	{
		super(constantPool, 1);
		
		// No length check is needed here: readUTF reads the 2-byte length, so the value came from
		// a form that already fit.
		fString = in.readUTF();
	}

	public void validate() throws DGClassLoadingException {
		// Nothing to validate
	}


	public String getString() {
		return fString;		
	}
	
	public String toString() {
		return "# " + fIndex + ": Kind = UTF (" + fTag + ")\n" +
		"\tString = " + fString;
	}

	public void write( DataOutputStream out ) throws IOException
	{
		out.writeByte( fTag );
		out.writeUTF( fString );
	}

	private String fString;
}
