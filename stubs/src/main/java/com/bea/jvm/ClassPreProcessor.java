/*
 * Stand-in for the JRockit JVM management API's class preprocessor (com.bea.jvm.ClassPreProcessor):
 * the JVM hands each class's bytes to it before defining the class.
 */
package com.bea.jvm;

public interface ClassPreProcessor {

	byte[] preProcess(ClassLoader loader, String className, byte[] bytes);
}
