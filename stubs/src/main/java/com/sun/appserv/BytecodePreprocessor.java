/*
 * Stand-in for the Sun ONE / GlassFish application server's bytecode preprocessor hook
 * (com.sun.appserv.BytecodePreprocessor): the server hands every class it loads to the
 * configured preprocessor. Only the members the project implements.
 */
package com.sun.appserv;

import java.util.Hashtable;

public interface BytecodePreprocessor {

	/** Called once with the server's preprocessor settings; false disables the preprocessor. */
	boolean initialize(Hashtable parameters);

	/** Returns the bytes to define for the named class. */
	byte[] preprocess(String className, byte[] classBytes);
}
