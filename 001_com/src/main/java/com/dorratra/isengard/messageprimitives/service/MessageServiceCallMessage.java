package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.MethodCallMessage;

import java.lang.reflect.Method;

/**
 * The call of a message service method, sent by a {@link MessageServiceClient} to the service,
 * which answers it with a result message of the same sequence number.
 */
public class MessageServiceCallMessage extends MethodCallMessage {
	private static final long serialVersionUID = 2706352917311869163L;

	public MessageServiceCallMessage() {
		super();
	}

	public MessageServiceCallMessage(Method method, int interfaceVersion, Object[] params) {
		super(method, interfaceVersion, params);
	}
}
