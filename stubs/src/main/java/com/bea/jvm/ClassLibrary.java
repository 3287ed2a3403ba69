/*
 * Stand-in for the JRockit JVM management API's class library (com.bea.jvm.ClassLibrary): holds the
 * class preprocessor the JVM applies to classes being defined. Only the member the project calls.
 */
package com.bea.jvm;

public interface ClassLibrary {

	void setClassPreProcessor(ClassPreProcessor preProcessor);
}
