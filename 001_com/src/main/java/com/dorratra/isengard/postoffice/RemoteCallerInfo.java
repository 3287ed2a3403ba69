package com.dorratra.isengard.postoffice;

/**
 * Who sent the message being delivered: the post office it came from and the remote host.
 */
public final class RemoteCallerInfo {
	private final PostOfficeSpecifier fPostOffice;
	private final String fRemoteHost;

	public RemoteCallerInfo(PostOfficeSpecifier postOffice, String remoteHost) {
		fPostOffice = postOffice;
		fRemoteHost = remoteHost;
	}

	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}

	public String getRemoteHost() {
		return fRemoteHost;
	}

	@Override
	public String toString() {
		return fPostOffice + "@" + fRemoteHost;
	}
}
