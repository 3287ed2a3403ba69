/*
 * Stand-in for the JRockit JVM management API's view of the running JVM (com.bea.jvm.JVM).
 * Only the member the project calls.
 */
package com.bea.jvm;

public interface JVM {

	ClassLibrary getClassLibrary();
}
