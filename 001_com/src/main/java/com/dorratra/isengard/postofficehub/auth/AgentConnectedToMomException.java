package com.dorratra.isengard.postofficehub.auth;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown by the server's authentication when an agent connects to a manager of managers, which
 * takes no agents.
 */
public class AgentConnectedToMomException extends IsengardException {
	private static final long serialVersionUID = -2137566095180787533L;

	public AgentConnectedToMomException(String message) {
		super(message);
	}
}
