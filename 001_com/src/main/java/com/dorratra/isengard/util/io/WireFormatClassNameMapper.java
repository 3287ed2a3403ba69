package com.dorratra.isengard.util.io;

/**
 * Maps between the class names a process uses and the names written on the wire, for the class
 * descriptors of the Isengard object streams. Both ends of a connection run the classes under
 * the names they carry on the wire, so a name maps to itself.
 */
public final class WireFormatClassNameMapper {
	private WireFormatClassNameMapper() {
	}

	/**
	 * @param className the name of a class in this process
	 * @return the name to write on the wire
	 */
	public static String mapInternalToWire(String className) {
		return className;
	}

	/**
	 * @param className the name read from the wire
	 * @return the name of the class to load in this process
	 */
	public static String mapWireToInternal(String className) {
		return className;
	}
}
