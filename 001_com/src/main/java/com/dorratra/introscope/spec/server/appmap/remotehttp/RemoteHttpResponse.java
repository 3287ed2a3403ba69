/*
 * Holds one HTTP response (status code, reason phrase, body and header map) as a Serializable
 * value whose fields never change after construction. The body is always stored as bytes: the
 * string constructor encodes it as UTF-8, and the byte constructor keeps the given array.
 */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * An HTTP response. Reasonphrase is for the HTTP reason phrase text.
 */

public class RemoteHttpResponse implements Serializable {

	private static final long serialVersionUID = 2425474662267613444L;

	private final int httpCode;

	private final byte[] responseBody;

	private final String reasonPhrase;

	/**
	 * The map is serialized with this object, so the map's own class and contents must be
	 * serializable too.
	 */
	private final Map<String, String> headers;

	public RemoteHttpResponse(int httpCode, String reasonPhrase,
			String responseBody, Map<String, String> headers)
			throws UnsupportedEncodingException {
		this.httpCode = httpCode;
		// A null body string makes this call throw a NullPointerException.
		this.responseBody = responseBody.getBytes("UTF-8");
		this.reasonPhrase = reasonPhrase;
		this.headers = headers;
	}

	public RemoteHttpResponse(int httpCode, String reasonPhrase,
			byte[] responseBody, Map<String, String> headers) {
		this.httpCode = httpCode;
		// The array and the map are kept by reference without copying, so later changes by the
		// caller show through the getters.
		this.responseBody = responseBody;
		this.reasonPhrase = reasonPhrase;
		this.headers = headers;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
