package com.dorratra.util.classfile;

/**
 * Provides a means of specifying package names independent of underlying form.
 */

public interface IPackageName{
	/**
	 * Implementations decide what the name accessors return for this case.
	 */
	boolean		isDefaultPackage();
	String		getName();
	String		getNameString();
	}
