/*
 * Represents a name-and-type pool entry that holds two pool indexes, name then type, and validate
 * requires each of them to point at a type-1 entry. getName and getType resolve the indexes
 * through the pool's getUtf. toString calls both, so printing an entry depends on its indexes
 * resolving. adjustIndices shifts both indexes when entries in the pool move.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGNameAndTypeConstant extends DGConstant
{
	DGNameAndTypeConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
		super(constantPool, 12);
		
		fCPI_name = in.readUnsignedShort();
		fCPI_type = in.readUnsignedShort();
	}

	DGNameAndTypeConstant(DGConstantPool constantPool, int id, int nameIndex, int typeIndex){
		super(constantPool, 12);
		
		fIndex = id;
		fCPI_name = nameIndex;
		fCPI_type = typeIndex;
	}
	
	public void validate() throws DGClassLoadingException {
		fPool.validateType(fCPI_name, 1);
		fPool.validateType(fCPI_type, 1);
	}

	public String getName() {
		return fPool.getUtf(fCPI_name);
	}

	public String getType() {
		return fPool.getUtf(fCPI_type);
	}
	
	/**
	 * Prints both the resolved text and the raw index, so a bad index shows up next to whatever
	 * the lookup returned.
	 */
	public String toString() {
		return "# " + fIndex + ": Kind = NameAndType (" + fTag + ")\n" +
			"\tName = " + getName() + "(" + fCPI_name + ")" + 
			"\n\tType = " + getType() + "(" + fCPI_type + ")";		
	}

	/**
	 * Only indexes strictly above earliest move. With offset 2 and earliest 5, an index of 7
	 * becomes 9, while an index of 5 stays 5. The inherited adjustIndices runs afterwards.
	 */
	public void adjustIndices( int offset, int earliest )
	{
		if( fCPI_name > earliest )
			fCPI_name += offset;
		
		if( fCPI_type > earliest )
			fCPI_type += offset;

		super.adjustIndices( offset, earliest );
	}

    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeShort( fCPI_name );
		out.writeShort( fCPI_type );
	}

	private int	fCPI_name;
	private int	fCPI_type;
}
