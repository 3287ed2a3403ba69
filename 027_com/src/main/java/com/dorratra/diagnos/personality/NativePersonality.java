package com.dorratra.diagnos.personality;

import com.dorratra.diagnos.personality.java.JavaPersonality;

/**
 * A NativePersonality determines the properties of the compiler, for
 * example: the kinds of input and output files for the compiler to process
 * and where to get methods for compiling them.
 */

public abstract class NativePersonality
{
	/**
	 * @return the native personality of the compiler
	 */
	public static ICompilerPersonality getNativePersonality()
	{
		// Always the Java personality, so every caller shares that one instance.
		return JavaPersonality.getJavaPersonality();
	}
}
