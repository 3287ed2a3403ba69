package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.KConstants;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.URI;

/**
 *         <P>
 *         BaseURINameFormatter provides most of the functionality for the URINameFormatters. It replaces the placeholders in a name
 *         with the protocol, host, port, path, query and HTTP method of the URI and returns a resource safe name.
 *         </P>
 */
public abstract class BaseURINameFormatter implements URINameFormatter {

	/**
	 * Used to hold the 'placeholders' in the Format Strings. These will be used in the URI when it is formatted.
	 * 
	 */
	public static final String PLACEHOLDERS[] = { "{url}", "{type}", "{protocol}", "{host}", "{port}", "{path}", "{query}", "{httpMethod}", "{methodpath}" };

	/**
	 * The individual replacement place holders in PLACEHOLDERS. They are protected and final so that they can not be changed.
	 * 
	 * NOTE: when adding new Placeholders it's imperative that the lists pair up correctly. A new Placeholder should have a corresponding UNKNOWN_STRINGS entry WHERE THE INDEX OF THE NEW ENTRY MATCHES THAT OF THE PLACEHOLDER.
	 * 
	 */
	protected static final int PLACEHOLDER_URL = 0;
	/**
	 * Each constant indexes both PLACEHOLDERS and UNKNOWN_STRINGS. For example, 3 selects "{host}"
	 * and "UnknownHost", so both arrays must keep the same order.
	 */
	protected static final int PLACEHOLDER_TYPE = 1;
	protected static final int PLACEHOLDER_PROTOCOL = 2;
	protected static final int PLACEHOLDER_HOST = 3;
	protected static final int PLACEHOLDER_PORT = 4;
	protected static final int PLACEHOLDER_PATH = 5;
	protected static final int PLACEHOLDER_QUERY = 6;
	protected static final int PLACEHOLDER_HTTPMETHOD = 7;
	protected static final int PLACEHOLDER_HTTPMETHODPATH = 8;

	/**
	 * Strings that will be used in the event a specific value can not be determined. These have to be matched correctly to the placeholder value.
	 * 
	 */
	public static final String UNKNOWN_STRINGS[] = { "UnknownUrl", "UnknownType", "UnknownProtocol", "UnknownHost", "UnknownPort", "UnknownPath", "UnknownQuery", "UnknownHttpMethod","Unknown HttpMethod and Path"};

	protected IModuleFeedbackChannel feedback;

	private static final Module module = new Module("BaseURINameFormatter");

	protected HttpDataResolver uriResolver;

	private final IAgent agent;

	public BaseURINameFormatter ( IAgent agent ) {
		this.agent = agent;
		feedback = getAgent( ).IAgent_getModuleFeedback( );
		// This runs during construction, before any subclass constructor body. Overrides must not
		// depend on subclass instance fields.
		uriResolver = getURIResolver( );
	}

	/**
	 * Format will replace the place holder with the corresponding URI part.
	 * 
	 */
	@Override
	public String INameFormatter_format( String baseName, InvocationData invocationData ) {
		String formattedName = null;
		int index = 0;

		// A null base name returns null without touching the builder.
		if ( baseName == null ) {
			return formattedName;
		}

		try {
			// First grab the metricBldr from the threadlocal, clear it then replace the contents with the baseName string
			StringBuilder metricBldr = (StringBuilder) NameFormatterBuilder.get( );
			// The builder belongs to the thread and is reused, so all previous content is
			// replaced. The result leaves as a new String.
			metricBldr.replace( 0, metricBldr.length( ), baseName );

			// Placeholders are handled in array order. A substituted value that contains a later
			// placeholder's text is replaced again by that later pass.
			for ( int i = 0; i < PLACEHOLDERS.length; i++ ) {

				// Check if the current Placeholder(i) exists in metricBldr
				index = metricBldr.indexOf( PLACEHOLDERS[i] );
				// Placeholders absent from the name are skipped, so their values are never
				// resolved or cached.
				if ( index < 0 ) {
					continue;
				}

				// Resolve the different URI portions.
				switch ( i ) {
					case PLACEHOLDER_URL:
						metricBldr = replaceAll( metricBldr, PLACEHOLDERS[i], resolveDestination( invocationData ) );
						break;
					case PLACEHOLDER_TYPE:
						metricBldr = replaceAll( metricBldr, PLACEHOLDERS[i], resolveType( invocationData ) );
						break;
					case PLACEHOLDER_HOST:
					case PLACEHOLDER_PROTOCOL:
					case PLACEHOLDER_PORT:
					case PLACEHOLDER_PATH:
					case PLACEHOLDER_QUERY:
						metricBldr = replaceAll( metricBldr, PLACEHOLDERS[i], resolveURLAttribute( invocationData, i ) );
						break;
					case PLACEHOLDER_HTTPMETHOD:
						metricBldr = replaceAll( metricBldr, PLACEHOLDERS[i], resolveHttpMethod( invocationData ) );
						break;
					case PLACEHOLDER_HTTPMETHODPATH:
						metricBldr = replaceAll( metricBldr, PLACEHOLDERS[i], resolveHttpMethodAndPath( invocationData ) );
						break;
					default:
						feedback.warn( module, "An unknown name formatter placeholder requested:" + i );
						break;
				}
			}

			// Illegal resource characters become '_' only after all substitution, so the resolved
			// values are cleaned as well.
			formattedName = formatToBeResourceSafe( metricBldr ).toString( );
		} catch ( ThreadDeath td ) {
			throw td;
		} catch ( Throwable t ) {
			// Logging failures are swallowed so that formatting never throws into the instrumented
			// code.
			try {
				feedback.error( "An error occurred formatting http client metric name" );
				feedback.verbose( t );
			} catch ( ThreadDeath td ) {
				throw td;
			} catch ( Throwable ex ) {
				// ignore secondary failure
			}
		}

		return formattedName;
	}

	protected String resolveType( InvocationData invocationData ) {
		String type = (String) invocationData.get( "HttpURI.Type.Key" );

		// Do not find it again, if it was found once
		if ( type == null || type.equals( UNKNOWN_STRINGS[PLACEHOLDER_TYPE] ) ) {
			type = getType( invocationData );
			if ( type == null ) {
				type = UNKNOWN_STRINGS[PLACEHOLDER_TYPE];
			}
			// Cache the result of the find process
			invocationData.put( "HttpURI.Type.Key", type );
		}

		return type;
	}

	/**
	 * Resolves the destination of the URI, using scheme, host and port, or the 'Unknown' strings.
	 */
	protected String resolveDestination( InvocationData invocationData ) {
		String destination = (String) invocationData.get( "HttpURI.Url.Key" );

		// If the destination was not set or empty, try to find it
		if ( destination == null || destination.length( ) == 0 ) {
			URI url = getURIIntern( invocationData );
			StringBuilder urlBldr = new StringBuilder( );

			// This is an identity check against the sentinel that getURIIntern caches.
			if ( url == KConstants.UNKNOWN_URI ) {
				destination = urlBldr.append( UNKNOWN_STRINGS[PLACEHOLDER_PROTOCOL] ).append( "_//" ).append( UNKNOWN_STRINGS[PLACEHOLDER_HOST] ).append( "_" ).append( UNKNOWN_STRINGS[PLACEHOLDER_PORT] )
						.toString( );
			} else {
				urlBldr.append( url.getScheme( ) == null ? UNKNOWN_STRINGS[PLACEHOLDER_PROTOCOL] : url.getScheme( ) ).append( "_//" ).append( url.getHost( ) == null ? UNKNOWN_STRINGS[PLACEHOLDER_HOST] : url.getHost( )

				);
				if ( url.getPort( ) != -1 ) {
					urlBldr.append( "_" ).append( url.getPort( ) );
				}
				destination = urlBldr.toString( );
			}
			// Cache the result of the find process
			invocationData.put( "HttpURI.Url.Key", destination );
		}

		return destination;
	}

	/**
	 * Grabs a url part (e.g. host) from the invocationData.
	 * 
	 * @param invocationData
	 *            used as context for URI extraction
	 * @param urlPart
	 *            An identifier of which URI portion we want (i.e. host, port etc)
	 * @return The URL attribute as requested
	 * 
	 */
	protected String resolveURLAttribute( InvocationData invocationData, int urlPart ) {
		URI url = getURIIntern( invocationData );
		String data = null;

		switch ( urlPart ) {
			case PLACEHOLDER_PROTOCOL: {
				if ( url != KConstants.UNKNOWN_URI ) {
					// Get the URI shema (i.e. http)
					data = url.getScheme( );
				}
				if ( data == null || data.length( ) == 0 ) {
					data = UNKNOWN_STRINGS[urlPart];
				}
				break;
			}
			case PLACEHOLDER_HOST: {
				if ( url != KConstants.UNKNOWN_URI ) {
					// Get the URI host
					data = getHost( url );
				}
				if ( data == null || data.length( ) == 0 ) {
					data = UNKNOWN_STRINGS[urlPart];
				}
				break;
			}
			case PLACEHOLDER_PORT: {
				if ( url != KConstants.UNKNOWN_URI ) {
					// Get the URI port
					// If the the URI does not return a port then set the port to the corresponding scheme default.
					int port = url.getPort( );
					// A missing port maps to the scheme default: http gives 80, https gives 443,
					// and any other or null scheme gives UnknownPort.
					if ( port == -1 ) {
						data = url.getScheme( );
						if ( data != null && "http".equals( data ) ) {
							data = "80";
						} else if ( data != null && "https".equals( data ) ) {
							data = "443";
						} else {
							data = UNKNOWN_STRINGS[urlPart];
						}
					} else {
						data = String.valueOf( port );
					}
				} else {
					data = UNKNOWN_STRINGS[urlPart];
				}
				break;
			}
			case PLACEHOLDER_PATH: {
				// Get the PATH contained in the raw URI
				if ( url != KConstants.UNKNOWN_URI ) {
					data = getRawPath( url );
				}
				// An absent or empty path becomes the root "/", never UnknownPath.
				if ( data == null || data.length( ) == 0 ) {
					// If there is no path then append "/" which represents the root.
					data = "/";
				}
				break;
			}
			case PLACEHOLDER_QUERY: {
				// Add the Query (if it exists). This may be null, in which case
				// the empty string will be returned
				if ( url != KConstants.UNKNOWN_URI ) {
					data = getRawQuery( url );
				}
				// The query never uses its unknown string. An absent query yields "", so
				// "{path}?{query}" ends with a bare "?".
				if ( data == null ) {
					data = "";
				}
				break;
			}

			default: {
				feedback.warn( module, "There was an unknown URL part requested:" + urlPart );
				// This is reached only when a caller passes an index that is not one of the five
				// URL parts.
				data = "ERROR";
				break;
			}
		}

		return data;
	}

	protected String encodeIfRequired( String data ) {
		return data;
	}

	protected String getRawPath( URI url ) {
		return url.getRawPath( );
	}

	protected String getRawQuery( URI url ) {
		return url.getRawQuery( );
	}

	protected String getHost( URI url ) {
		return url.getHost( );
	}

	/**
	 * Determines the HttpMethod, or the 'Unknown' string.
	 */
	protected String resolveHttpMethod( InvocationData invocationData ) {
		String httpMethod = (String) invocationData.get( "HttpURI.Method.Key" );

		// Do not find it again, if it was found once
		if ( httpMethod == null || httpMethod.length( ) == 0 || httpMethod == "Unknown" ) {
			// The resolver result is cached, and so is the UnknownHttpMethod fallback.
			httpMethod = uriResolver.getHttpMethod( agent, invocationData );
			if ( httpMethod == null || httpMethod.length( ) == 0 ) {
				httpMethod = UNKNOWN_STRINGS[PLACEHOLDER_HTTPMETHOD];
			}
			// Cache the result of the find process
			invocationData.put( "HttpURI.Method.Key", httpMethod );
		}

		return httpMethod;
	}


	/**
	 * Determines the HttpMethod and the URL's path.
	 */
	protected String resolveHttpMethodAndPath( InvocationData invocationData ) {
		String httpMethodPath = (String) invocationData.get( "HttpURI.MethodPath.Key" );

		// Do not find it again, if it was found once
		if ( httpMethodPath == null || httpMethodPath.length( ) == 0 ) {
			String httpMethod = resolveHttpMethod( invocationData );
			if ( httpMethod == null || httpMethod.length( ) == 0 ) {
				httpMethod = UNKNOWN_STRINGS[PLACEHOLDER_HTTPMETHOD];
			}
			String path = resolveURLAttribute( invocationData, PLACEHOLDER_PATH );
			if ( path == null || path.length( ) == 0 ) {
				path = UNKNOWN_STRINGS[PLACEHOLDER_PATH];
			}
			// Example: method "GET" and path "/orders" give "GET /orders". The capacity is the two
			// lengths plus one for the space.
			httpMethodPath = ( new StringBuilder( httpMethod.length( ) + path.length( ) + 1 ) ).append( httpMethod ).append( " " ).append( path ).toString( );

			// Cache the result of the find process
			invocationData.put( "HttpURI.MethodPath.Key", httpMethodPath );
		}

		return httpMethodPath;
	}

	/**
	 * Obtain the URI for the invocation from the URI resolver.
	 * 
	 * @param invocationData
	 *            used as context for URI extraction.
	 * @return The URI if it exists, otherwise KConstants.UNKNOWN_URI.
	 */
	private URI getURIIntern( InvocationData invocationData ) {
		URI uri = (URI) invocationData.get( "HttpURI.Key" );

		// A null from the resolver is cached as UNKNOWN_URI, so the resolver runs at most once per
		// invocation.
		if ( uri == null ) {
			// ask the resolver for the URI
			uri = uriResolver.getUri( agent, invocationData );
			if ( uri == null ) {
				uri = KConstants.UNKNOWN_URI;
			}
			// Cache the result of the find process
			invocationData.put( "HttpURI.Key", uri );
		}

		return uri;
	}

	private StringBuilder formatToBeResourceSafe( StringBuilder formattedNameBldr ) {
		return UrlUtilities.replaceAllIllegalChars( formattedNameBldr, KMetricNameConstants.kIllegalResourceChars, '_' );
	}

	/**
	 * Replaces all occurences of 'source' (i.e. {url}) with 'dest' (i.e. www.google.com) on 'builder'.
	 * 
	 */
	private StringBuilder replaceAll( StringBuilder builder, String source, String dest ) {
		if ( builder == null || dest == null ) {
			return builder;
		}

		int idx = builder.indexOf( source );
		while ( idx != -1 ) {
			builder.replace( idx, idx + source.length( ), dest );
			// The search resumes after the inserted text, so a replacement that contains the
			// placeholder cannot loop forever.
			idx += dest.length( );
			idx = builder.indexOf( source, idx );
		}
		return builder;
	}

	/**
	 * There is one builder per thread to avoid allocating on each call. Nothing may keep a
	 * reference to it across calls.
	 */
	private static ThreadLocal NameFormatterBuilder = new ThreadLocal( ) {
		protected Object initialValue( ) {
			return new StringBuilder( );
		}
	};

	protected IAgent getAgent( ) {
		return agent;
	}

	protected abstract HttpDataResolver getURIResolver( );

}
