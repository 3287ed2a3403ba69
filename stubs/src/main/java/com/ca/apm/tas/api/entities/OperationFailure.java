/*
 * Stand-in for the services' failed-operation entity (com.ca.apm.tas.api.entities.OperationFailure):
 * the object an operation failed for, an error code and a message.
 */
package com.ca.apm.tas.api.entities;

public class OperationFailure<T> {

	private T object;
	private String code;
	private String message;

	public T getObject() {
		return object;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
