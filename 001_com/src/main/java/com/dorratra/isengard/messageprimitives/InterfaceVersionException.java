package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a method call arrives for another version of its interface than the local one. It
 * keeps the method name and the caller's version so the call can go to an older version handler.
 */
public class InterfaceVersionException extends IsengardException {
	private static final long serialVersionUID = -6262713040811651917L;

	private final String fMethodName;
	private final int fVersion;

	/**
	 * @param methodName the name of the method that was called
	 * @param version the interface version the caller used
	 */
	public InterfaceVersionException(String methodName, int version) {
		super("Method " + methodName + " was called with interface version " + version);
		fMethodName = methodName;
		fVersion = version;
	}

	/**
	 * @return the name of the method that was called
	 */
	public String getMethodName() {
		return fMethodName;
	}

	/**
	 * @return the interface version the caller used
	 */
	public int getVersion() {
		return fVersion;
	}
}
