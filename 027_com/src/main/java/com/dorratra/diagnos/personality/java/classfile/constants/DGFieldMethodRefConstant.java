/*
 * Represents a FieldRef, MethodRef or InterfaceMethodRef entry (tags 9, 10, 11) as two pool
 * indices, one for a Class entry and one for a NameAndType, and resolves names and type through
 * the owning DGConstantPool. It is read from a stream or built by the pool's add methods, and
 * write emits the tag and both indices as shorts.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGFieldMethodRefConstant extends DGConstant
{
	private         int fCPI_class;
	private         int fCPI_nameAndType;


	DGFieldMethodRefConstant(int tag, DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, tag);
		// Reads the class index and then the NameAndType index, each an unsigned short, in class
		// file order.
		fCPI_class = in.readUnsignedShort();
		fCPI_nameAndType = in.readUnsignedShort();
	}

	DGFieldMethodRefConstant(DGConstantPool constantPool, int tag, int index, int cpiClass, int cpiNameAndType)
	{
		super(constantPool, tag);
		fIndex = index;
		fCPI_class = cpiClass;
		fCPI_nameAndType = cpiNameAndType;
	}

	public void validate() throws DGClassLoadingException
	{
		// Requires a Class entry at the first index and a NameAndType at the second, throwing on a
		// bad index or tag.
		fPool.validateType(fCPI_class, 7);         // Class
		fPool.validateType(fCPI_nameAndType, 12);  // NameAndType
	}

	public void redefine(String className, String name) throws DGClassModificationException 
	{
		// Appends a new Class entry and a new NameAndType pairing the given name with the old
		// type; the previous entries stay in the pool.
		fCPI_class = fPool.addClassReference(className);
		String type = fPool.getType(fCPI_nameAndType);
		fCPI_nameAndType = fPool.addNameAndType(name, type);
	}

	public int getClassCPI()
	{
		return fCPI_class;
	}

	public int getNameAndTypeCPI()
	{
		return fCPI_nameAndType;
	}

	public String getClassName()
	{
		return fPool.getClassName(fCPI_class);
	}

	public String getName()
	{
		return fPool.getName(fCPI_nameAndType);
	}
	
	public String getType()
	{
		return fPool.getType(fCPI_nameAndType);
	}
	public void adjustIndices(int delta, int base)
	{
		// Shifts only indices strictly above base; e.g. with base 10 and delta 2, index 12 becomes
		// 14 while index 10 stays.
		if (fCPI_class > base) fCPI_class += delta;
		if (fCPI_nameAndType > base) fCPI_nameAndType += delta;
		super.adjustIndices(delta, base);
	}

	public String toString()
	{
		String kind = "";
		switch (fTag)
		{
			case 9: kind = "FieldRef"; break;
			case 10: kind = "MethodRef"; break;
			case 11: kind = "InterfaceMethodRef"; break;
		}
		
		return "# " + fIndex + ": Kind = " + kind + " (" + fTag + ")\n" +
				"\tclass = " + getClassName() + "(" + fCPI_class + ")\n" +
				"\tname = " + getName();
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		out.writeShort(fCPI_class);
		out.writeShort(fCPI_nameAndType);
	}
}
