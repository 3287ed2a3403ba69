package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.CompressedMethodCallMessage;

import java.lang.reflect.Method;

/**
 * Like {@link MessageServiceCallMessage}, for services whose interface is marked
 * {@link IIsengardCompressed}: the parameters are sent compressed.
 */
public class CompressedMessageServiceCallMessage extends CompressedMethodCallMessage {
	private static final long serialVersionUID = -1873364520870395719L;

	public CompressedMessageServiceCallMessage() {
		super();
	}

	public CompressedMessageServiceCallMessage(Method method, int interfaceVersion, Object[] params) {
		super(method, interfaceVersion, params);
	}
}
