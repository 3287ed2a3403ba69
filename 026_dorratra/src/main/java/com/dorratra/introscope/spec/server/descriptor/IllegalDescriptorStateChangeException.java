/*
 * Exception that carries both the descriptor that was expected and the one actually given, so a
 * handler can inspect both after a rejected state change; the no-argument form leaves both fields
 * null.
 */
package com.dorratra.introscope.spec.server.descriptor;

/** Thrown when a given descriptor differs from the expected one. */
public class IllegalDescriptorStateChangeException extends ESEIllegalDescriptorChangeException {

private static final long serialVersionUID = 2205585821804629102L;
    
    private IDescriptor fExpectedDescriptor;
    
    private IDescriptor fGivenDescriptor;
    
    public IllegalDescriptorStateChangeException() {
		super();
	}

	public IllegalDescriptorStateChangeException(String message, IDescriptor expectedDescriptor, IDescriptor givenDescriptor) {
		super(message);
		fExpectedDescriptor = expectedDescriptor;
		fGivenDescriptor = givenDescriptor;
	}
    
	public IDescriptor getExpectedDescriptor() {
		return fExpectedDescriptor;
	}

	public IDescriptor getGivenDescriptor() {
		return fGivenDescriptor;
	}

}
