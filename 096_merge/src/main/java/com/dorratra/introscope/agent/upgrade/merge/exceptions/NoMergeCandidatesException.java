/*
 * MergeException subtype that adds nothing beyond a message constructor.
 */
package com.dorratra.introscope.agent.upgrade.merge.exceptions;

public class NoMergeCandidatesException extends MergeException {

	public NoMergeCandidatesException(String message) {
		super(message);
	}

}
