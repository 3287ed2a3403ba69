/*
 * Loads the jxUtil native library during class initialization and records in loaded whether that
 * succeeded.
 */
package org.quadevex.jxutil;

/**
 * JNI binding loader.
 */
public class JNI {

	public static boolean loaded;

	static {
        try {
            System.loadLibrary("jxUtil");
            loaded = true;
        } catch (Throwable x) {
            loaded = false;
        }
    }


}
