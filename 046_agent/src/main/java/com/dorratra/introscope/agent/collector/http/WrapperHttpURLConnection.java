/*
 * An HttpURLConnection that never touches the network. Connecting and disconnecting do nothing,
 * and it never reports a proxy. The response code and message are set directly and read back
 * unchanged, and the input stream is always empty. This lets the connection stand in wherever an
 * IRemoteTracedObject of this type is expected.
 */
package com.dorratra.introscope.agent.collector.http;

import com.dorratra.introscope.agent.remote.IRemoteTracedObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class WrapperHttpURLConnection extends HttpURLConnection implements IRemoteTracedObject {
	
	private static InputStream EMPTY_STREAM = new ByteArrayInputStream("".getBytes());
	
	private InputStream inputStream = null;
	
	public WrapperHttpURLConnection(String url, String requestMethod) throws MalformedURLException {
		// new URL throws MalformedURLException for an unparsable string, before any connection
		// state exists.
		this(new URL(url), requestMethod);
	}

	/**
	 * @param url
	 *            the url to connect to
	 */
	protected WrapperHttpURLConnection(URL url, String method) {
		super(url);

		// Goes through the overriding setter below, so an invalid method leaves the inherited
		// default instead of failing construction.
		setRequestMethod(method);
	}

	public void disconnect() {
	}

	public boolean usingProxy() {
		return false;
	}

	public void connect() throws IOException {
	}

	public void setRequestMethod(String method) {
		try {
			// The ProtocolException raised for an unknown method is swallowed.
			super.setRequestMethod(method);
		} catch (ProtocolException e) {
		}
	}
	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	/**
	 * Returns the stored field directly. It skips the inherited lookup, which would connect and
	 * read a response first.
	 */
	public int getResponseCode() {
		return this.responseCode;
	}
	
	public void setResponseMessage(String message) {
		this.responseMessage = message;
	}
	
	public String getResponseMessage() {
		return this.responseMessage;
	}
	
	public InputStream getInputStream() throws IOException {
		return EMPTY_STREAM;
	}
}
