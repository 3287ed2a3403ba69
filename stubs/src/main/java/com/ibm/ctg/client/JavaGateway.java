/*
 * Stand-in for the gateway client's connection (com.ibm.ctg.client.JavaGateway), together with
 * the CICS region behind it, in this process: no socket is opened. A flowed ECI request runs an
 * echo program: the region receives the outbound bytes of the COMMAREA (all Commarea_Length bytes
 * when no outbound length is set) and writes them back as the reply, zeros after them; a channel
 * comes back with its containers. Extended requests get a unit-of-work token, which a commit or
 * backout ends.
 */
package com.ibm.ctg.client;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class JavaGateway {

	private static int lastLuwToken = 0;
	private static final Set<Integer> openLuws = new HashSet<Integer>();

	private final String url;
	private final int port;
	private boolean open;

	public JavaGateway(String url, int port, String userid, String password) throws IOException {
		if (url == null || url.length() == 0) {
			throw new IOException("No gateway URL given");
		}
		if (port < 0) {
			throw new IOException("Bad gateway port " + port);
		}
		this.url = url;
		this.port = port;
		this.open = true;
	}

	/**
	 * Runs the request on its server and puts the reply into it.
	 * 
	 * @return 0, the ECI return code of a call that worked
	 * @throws IOException if the gateway is closed, the request names no server or no program,
	 *         or it ends a unit of work that is not open
	 */
	public int flow(ECIRequest request) throws IOException {
		if (!open) {
			throw new IOException("The gateway connection to " + url + ":" + port + " is closed");
		}
		if (request.Server == null || request.Server.trim().length() == 0) {
			throw new IOException("The request names no CICS server");
		}
		synchronized (openLuws) {
			if (request.Extend_Mode == ECIRequest.ECI_COMMIT || request.Extend_Mode == ECIRequest.ECI_BACKOUT) {
				if (!openLuws.remove(Integer.valueOf(request.Luw_Token))) {
					throw new IOException("No open unit of work " + request.Luw_Token);
				}
				request.Luw_Token = 0;
				return 0;
			}
			if (request.Extend_Mode == ECIRequest.ECI_EXTENDED && request.Luw_Token == 0) {
				request.Luw_Token = ++lastLuwToken;
				openLuws.add(Integer.valueOf(request.Luw_Token));
			}
		}
		if (request.Program == null && request.channel == null) {
			throw new IOException("The request names no program");
		}
		if (request.Commarea != null) {
			int length = Math.min(request.Commarea_Length, request.Commarea.length);
			int outbound = request.isCommareaOutboundLength() ? Math.min(request.getCommareaOutboundLength(), length) : length;
			// the echo program's reply is what it received: the outbound bytes stay, zeros follow
			for (int i = outbound; i < length; i++) {
				request.Commarea[i] = 0;
			}
		}
		return 0;
	}

	public void close() throws IOException {
		open = false;
	}
}
