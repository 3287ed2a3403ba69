/*
 * Names HttpURLConnection backend calls through the base placeholder substitution, with special
 * characters decoded in path and query, and with the host recovered from the raw authority when
 * the URI parser yields none.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpURLConnectionDataResolver;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.Module;

import java.net.URI;

public class HttpURLConnectionNameFormatter extends BaseURINameFormatter {

	private static Module module = new Module("HttpURLConnectionNameFormatter");

	private static String defaultType = "HttpURLConnection";

	public HttpURLConnectionNameFormatter ( IAgent agent ) {
		super( agent );
	}

	@Override
	public String getType( InvocationData invocationData ) {
		return defaultType;
	}

	@Override
	public HttpDataResolver getURIResolver( ) {
		return HttpURLConnectionDataResolver.getInstance( );
	}

	/*
	 * Decode special characters in the raw path
	 */
	@Override
	protected String getRawPath( URI url ) {
		// Used for both {path} and {methodpath}; a null or empty path skips decoding, and the base
		// class then substitutes "/".
		String rawPath = super.getRawPath( url );
		if ( rawPath != null && !rawPath.isEmpty( ) ) {
			rawPath = UrlUtilities.decodeSpecialChars( rawPath );
		}
		return rawPath;
	}

	@Override
	protected String getRawQuery( URI url ) {
		// A null query is passed through unchanged, and the base class turns it into an empty
		// string.
		String rawQuery = super.getRawQuery( url );
		if ( rawQuery != null && !rawQuery.isEmpty( ) ) {
			rawQuery = UrlUtilities.decodeSpecialChars( rawQuery );
		}
		return rawQuery;
	}

	/*
	 * If the URI has no host, take the bracketed part of the decoded authority (e.g. an IPv6 address) as the host.
	 */
	@Override
	protected String getHost( URI url ) {
		String host = super.getHost( url );
		// When getHost is null, the decoded raw authority is cut just after its last "]", so
		// "[::1]:8080" yields "[::1]"; with no bracket the host stays null and the base class uses
		// UnknownHost.
		if ( host == null ) {
			String rawAuthority = url.getRawAuthority( );
			if ( rawAuthority != null && !rawAuthority.isEmpty( ) ) {
				rawAuthority = UrlUtilities.decodeSpecialChars( rawAuthority );
				int lastIndex;
				if ( ( lastIndex = rawAuthority.lastIndexOf( "]" ) ) != -1 )
					host = rawAuthority.substring( 0, lastIndex + 1 );
			}
		}
		return host;
	}
}
