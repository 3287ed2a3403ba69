package com.dorratra.diagnos.personality.java.classfile;

/**
 * The tags of the constant pool entries of a class file.
 */
public interface DGClassConstants
{
	public static final int TC_UTF8 = 1;
	public static final int TC_INT = 3;
	public static final int TC_FLOAT = 4;
	public static final int TC_LONG = 5;
	public static final int TC_DOUBLE = 6;
	public static final int TC_CLASSREF = 7;
	public static final int TC_STRINGREF = 8;
	public static final int TC_FIELDREF = 9;
	public static final int TC_METHODREF = 10;
	public static final int TC_IMETHODREF = 11;
	public static final int TC_NAMETYPE = 12;
	public static final int TC_METHODHANDLE = 15;
	public static final int TC_METHODTYPE = 16;
	public static final int TC_INVOKEDYNAMIC = 18;
}
