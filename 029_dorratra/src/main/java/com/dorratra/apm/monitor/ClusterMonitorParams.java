package com.dorratra.apm.monitor;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;

import java.io.Serializable;

/**
 * What a subscription to the cluster's make-up asks for.
 */
public class ClusterMonitorParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SessionToken fSessionToken;

	private ClusterMonitorParams(Builder builder)
	{
		fSessionToken = builder.fSessionToken;
	}

	public SessionToken getSessionToken()
	{
		return fSessionToken;
	}

	/**
	 * Puts the parameters of a subscription together.
	 */
	public static class Builder
	{
		private final SessionToken fSessionToken;

		public Builder(SessionToken sessionToken)
		{
			fSessionToken = sessionToken;
		}

		public ClusterMonitorParams build()
		{
			return new ClusterMonitorParams(this);
		}
	}
}
