/*
 * Stand-in for WebSphere's class loader plug-in hook (com.ibm.websphere.classloader.ClassLoaderPlugin):
 * the server's class loaders pass the bytes of each class to the plug-in before defining it.
 * Only the members the project implements.
 */
package com.ibm.websphere.classloader;

public interface ClassLoaderPlugin {

	/** Bytes to define for a class of a deployed application. */
	byte[] preDefineApplicationClass(String className, byte[] bytes);

	/** Bytes to define for a class of the server runtime. */
	byte[] preDefineRuntimeClass(String className, byte[] bytes);
}
