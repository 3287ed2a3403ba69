/*
 * Holds the settings used to locate a server: host name, port, proxy, tenant, token, a token-kind
 * flag and an autofill string, each filled by constructors or setters and read back by getters.
 * The proxy, when set, takes priority in display: toString reports only the proxy, and the UI port
 * getter reads the port from the proxy string before falling back to the stored port. The UI host
 * getter prefers a stored host name, and only when none is set does it look at the proxy. The
 * nested UriBuilder turns a proxy string into host and port, accepting either a full URI or a bare
 * "host[:port]" form, and can also assemble a URI from parts.
 */
package com.dorratra.util.io;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 
 * Holds the host, port, proxy, tenant and token settings used to
 * locate a Nexus.
 * 
 */
public class NexusLocator
{
	private String fNexusHostName;
	/**
	 * Defaults to 0 until set, so an unconfigured locator reports port "0" through
	 * getNexusPortString.
	 */
	private int fNexusPort;
    private String fAutofillEnable;
    private String fNexusProxy;
    private String fNexusTenant;
    private String fNexusToken;
    /**
     * Defaults to false; no constructor touches it, only its setter.
     */
    private boolean fIsAxaToken;
	
	/**
	 * Creates a NexusLocator object.
	 */
	public NexusLocator(
	)
	{
	}

	
	/**
	 * Creates a NexusLocator object.
	 */
	public NexusLocator(
		String nexusHostName, 
		int nexusHostPort
		)
	{
		setNexusHostName(nexusHostName);
		setNexusPort(nexusHostPort);
	}

	
	/**
	 * Creates a NexusLocator object.
	 */
	public NexusLocator(
		String nexusHostName, 
		String nexusHostPortString
		)
	{
		setNexusHostName(nexusHostName);
		// The port string is parsed with Integer.parseInt, so "8080" gives 8080, while "80a" or
		// null throws NumberFormatException out of this constructor.
		setNexusPort(nexusHostPortString);
	}
    
    
    /**
     * Creates a NexusLocator object.
     */
    public NexusLocator(
        String nexusHostName, 
        int nexusHostPort,
        String autofillEnable
        )
    {
        setNexusHostName(nexusHostName);
        setNexusPort(nexusHostPort);
        // The autofill value is kept as the raw string given; nothing here parses or checks it.
        setNexusAutofillEnabled(autofillEnable);
    }

    
    /**
     * Creates a NexusLocator object.
     */
    public NexusLocator(
        String nexusHostName, 
        String nexusHostPortString,
        String autofillEnable
        )
    {
        setNexusHostName(nexusHostName);
        setNexusPort(nexusHostPortString);
        setNexusAutofillEnabled(autofillEnable);
    }

    
	public String getNexusHostName()
	{
		return fNexusHostName;
	}

    
    public void setNexusHostName(
        String nexusHostName
        )
    {
        fNexusHostName = nexusHostName;
    }

    
    public String getNexusProxy()
    {
        return fNexusProxy;
    }
    
    public String getNexusToken()
    {
        return fNexusToken;
    }
    
    /**
     * Returns whether the token is an AXA token.
     */
    public boolean isAxaToken()
    {
        return fIsAxaToken;
    }


    public void setNexusProxy(
        String nexusProxy
        )
    {
        fNexusProxy = nexusProxy;
    }

    public String getNexusTenant() {
        return fNexusTenant;
    }

    public void setNexusTenant(String nexusTenant) {
        this.fNexusTenant = nexusTenant;
    }

    public void setNexusToken(
        String nexusToken
        )
    {
        fNexusToken = nexusToken;
    }

    /**
     * Sets whether the token is an AXA token.
     */
    public void setIsAxaToken(boolean isAxaToken)
    {
        fIsAxaToken = isAxaToken;
    }
	
	public int getNexusPort(
		)
	{
		return fNexusPort;
	}

    
    public String getNexusPortString(
        )
    {
        return Integer.toString( getNexusPort() );
    }

	
	public void setNexusPort(
		String nexusPortName
		)
	{
		fNexusPort = Integer.parseInt( nexusPortName );
	}
    
    
    public void setNexusPort(
        int nexusPort
        )
    {
        fNexusPort = nexusPort;
    }


    public void setNexusAutofillEnabled(
        String autofillEnable
        )
    {
        fAutofillEnable = autofillEnable;
    }


    public String getNexusAutofillEnabled(
        )
    {
        return fAutofillEnable;
    }


    /**
	 * Get the String rep.
	 *
	 * @return the string representation
	 */
	public String toString(
		)
	{
        // A set proxy hides host and port entirely, even when both are also set.
        if( fNexusProxy != null )
        {
            return "NexusLocator: proxy="
            + getNexusProxy();
        }
		return "NexusLocator: host="
			+ getNexusHostName()
			+ " port="
			+ getNexusPortString();
	}

    public static class UriBuilder {
        private String scheme;
        private String host;
        private int port;
        private String path;
        private String fragment;
        /**
         * Accumulates "k1=v1&k2=v2"; build passes no query at all while this is still empty.
         */
        private StringBuilder query;

        private UriBuilder(URI uri) {
            this.scheme = uri.getScheme();
            this.host = uri.getHost();
            // URI.getPort returns -1 when no port is given, the same marker the "host[:port]" path
            // uses.
            this.port = uri.getPort();
            this.path = uri.getPath();
            this.fragment = uri.getFragment();
            this.query = new StringBuilder();
        }

        /**
         * Scheme, path and fragment stay null here, so build yields a URI with no scheme.
         */
        private UriBuilder(String host, int port) {
            this.host = host;
            this.port = port;
            this.query = new StringBuilder();
        }

        public static UriBuilder fromUri(URI uri) {
            return new UriBuilder(uri);
        }

        public static UriBuilder fromString(String uriStr)
                throws URISyntaxException {

            // A string that is not a legal URI goes to the host:port fallback below.
            URI uri;
            try {
                uri = new URI(uriStr);
            } catch (URISyntaxException e) {
                uri = null;
            }
            // A bare "proxyhost:3128" parses as a URI whose scheme is "proxyhost" and whose host
            // is null, so it lands in the split below rather than being taken as a URI.
            String host = uri == null ? null : uri.getHost();
            if (host == null) {
                // Not a full URI; treat as "host[:port]"
                int colonIdx = uriStr.indexOf(':');
                // Splits at the first colon and needs at least one character before it; ":3128"
                // has its colon at index 0, so the whole string becomes the host with port -1.
                // "h:abc" keeps host "h" with port -1.
                if (colonIdx > 0) {
                    int port = -1;
                    try {
                        port = Integer.parseInt(uriStr.substring(colonIdx + 1));
                    } catch (NumberFormatException e) {
                        // Port is -1
                    }
                    return new UriBuilder(uriStr.substring(0, colonIdx), port);
                } else {
                    return new UriBuilder(uriStr, -1);
                }
            } else {
                return new UriBuilder(uri);
            }
        }

        public UriBuilder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public UriBuilder host(String host) {
            this.host = host;
            return this;
        }

        public UriBuilder path(String path) {
            this.path = path;
            return this;
        }

        public UriBuilder fragment(String fragment) {
            this.fragment = fragment;
            return this;
        }

        public UriBuilder queryParam(String key, String value) {
            // The separator goes in only between pairs; keys and values are appended exactly as
            // given.
            if (this.query.length() != 0)
                this.query.append('&');
            this.query.append(key).append('=').append(value);
            return this;
        }

        public URI build() {
            try {
                // Uses the multi-part URI constructor with no user info; a port of -1 leaves the
                // port out of the result.
                return new URI(this.scheme, null, this.host, this.port,
                        this.path, this.query.length() == 0 ? null
                                : this.query.toString(),
                        this.fragment);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException();
            }
        }

        public String getScheme() {
            return scheme;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /**
    * Returns the host name to show in the UI, taken from the proxy when no host name is set.
    * 
    */
   public String getNexusUiHostName()
   {
       // A stored host name always wins, whether or not a proxy is set.
       if(fNexusHostName != null)
       {
           return fNexusHostName;
       }
       if( fNexusProxy != null )
       {
           try
           {
               UriBuilder uri = UriBuilder.fromString(fNexusProxy);
               return uri.getHost();
           }
           catch(Exception ex) {}
           return fNexusProxy;
       }
       // Empty, not null, when neither a host name nor a proxy is set.
       return "";
   }
   public String getNexusUiPortString()
   {
       if( fNexusProxy != null )
       {
           try
           {
               UriBuilder uri = UriBuilder.fromString(fNexusProxy);
               // -1 means the proxy string named no usable port, so control falls through to the
               // stored port.
               if(uri.getPort() != -1)
               {
                   return Integer.toString(uri.getPort());
               }
           }
           catch(Exception ex) {}
       }
       return getNexusPortString();
   }
}
