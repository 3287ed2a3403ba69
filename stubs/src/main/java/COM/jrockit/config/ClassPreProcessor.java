/*
 * Stand-in for the older JRockit class preprocessor hook (COM.jrockit.config.ClassPreProcessor):
 * the JVM passes each class's bytes to it before defining the class. Only the member the project
 * implements.
 */
package COM.jrockit.config;

public interface ClassPreProcessor {

	byte[] preProcess(String className, byte[] bytes);
}
