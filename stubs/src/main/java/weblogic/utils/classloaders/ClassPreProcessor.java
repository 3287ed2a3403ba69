/*
 * Stand-in for WebLogic's class preprocessor hook (weblogic.utils.classloaders.ClassPreProcessor):
 * the server's class loaders pass each class's bytes to it before defining the class.
 * Only the members the project implements.
 */
package weblogic.utils.classloaders;

import java.util.Hashtable;

public interface ClassPreProcessor {

	void initialize(Hashtable parameters);

	byte[] preProcess(String className, byte[] bytes);
}
