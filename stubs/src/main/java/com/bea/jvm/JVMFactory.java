/*
 * Stand-in for the JRockit JVM management API's entry point (com.bea.jvm.JVMFactory): gives the
 * running JVM. The stand-in JVM keeps the class preprocessor it is given; this JVM applies none
 * itself (only a JRockit JVM does).
 */
package com.bea.jvm;

public final class JVMFactory {

	private static final JVM kJVM = new StandInJVM();

	private JVMFactory() {
	}

	public static JVM getJVM() {
		return kJVM;
	}

	private static final class StandInJVM implements JVM, ClassLibrary {

		private volatile ClassPreProcessor fPreProcessor;

		public ClassLibrary getClassLibrary() {
			return this;
		}

		public void setClassPreProcessor(ClassPreProcessor preProcessor) {
			fPreProcessor = preProcessor;
		}
	}
}
