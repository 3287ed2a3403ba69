package com.dorratra.introscope.spec.server.beans.action;

import java.io.Serializable;

/**
 * The basic result of an action test or preview.
 */
public interface IAlertActionServiceResponse extends Serializable {
	/**
	 * AlertTestReplyHandler fills in StatusTimeout locally when no reply arrives in time.
	 */
	public static enum ResponseStatus {
		StatusUnknown,
		StatusNormal,
		StatusFailed,
		StatusTimeout,
		StatusBadAddresses;
	}

	public ResponseStatus getStatus();

	public String getMessage();
}
