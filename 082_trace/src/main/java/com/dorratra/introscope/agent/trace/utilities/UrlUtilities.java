package com.dorratra.introscope.agent.trace.utilities;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.org.apache.commons.httpclient.util.URIUtil;
import com.dorratra.util.feedback.Module;

import java.net.URI;

/**
 * This class contains methods dealing with URLs.
 */
public class UrlUtilities
{
    private static final char   URI_QUERY_CHAR           = '?';
    private static final String URI_QUERY_STRING         = String.valueOf( URI_QUERY_CHAR );
    protected static final int  ENCODE_FROM              = 0;
    protected static final int  ENCODE_TO                = 1;
    
    /**
     * Each row is indexed by ENCODE_FROM and ENCODE_TO. No replacement text contains any of the
     * source characters, so later rows never re-encode earlier output.
     */
    protected static final String[][] PERCENT_ENCODE_URL_QUERY_CHARS =
    {
        { "{", "%7B" },
        { "}", "%7D" },
        { "\"","%22" },
        { " ", "%20" },
        { ".", "%2E" },
        { "|", "%7C" }
    };

    private static Module       module                   = new Module( "URL Utilities" );
    
    /**
     * Prepare the URL String for use as a resource name. If the URL contains a
     * percent sign or a space, all illegal URI characters are replaced with '_'.
     */
    public static String formatSpecialChars( String in ) 
    {
        // if there are no percent signs and no spaces
        if ( in.indexOf( '%' ) == -1 &&
             in.indexOf( ' ' ) == -1 )
        {
            return in;
        }
        
        StringBuilder bldr = new StringBuilder( in );
        bldr = replaceAllIllegalChars( bldr, BackendProtocolsConstants.ILLEGAL_URI_CHARS, '_' );
        
        return bldr.toString();
    }
    
    /**
     * Prepare the URL String for use as a resource name. If the URL contains a '|',
     * illegal metric characters are replaced with '_' first; the result is then
     * percent encoded as path and query. On failure the URL is returned unchanged.
     */
    public static String encodeSpecialChars( IAgent agent, String in ) 
    {
        try 
        {
            // Both branches percent encode path and query. Only a URL containing '|' first has its
            // illegal metric characters replaced with '_'.
            if ( in.indexOf( '|' ) != -1 )
            {
                StringBuilder bldr = new StringBuilder( in );  
                bldr = replaceAllIllegalChars( bldr, BackendProtocolsConstants.ILLEGAL_METRIC_CHARS, '_' );
                in = bldr.toString();
                
                return URIUtil.encodePathQuery( in );
            } 
            else 
            {
                return URIUtil.encodePathQuery( in );
            }
        }
        catch (Exception ex)
        {
            // If the '|' branch already ran, in holds the '_'-substituted text, and that text is
            // logged and returned.
            agent.IAgent_getModuleFeedback().debug( module, "Unable to encode url" + in );
            agent.IAgent_getModuleFeedback().debug( ex );
            return in;
        }
    }
    
    public static String decodeSpecialChars( String in ) 
    {
        try 
        {
            // Any decoding failure yields the input as given.
            return URIUtil.decode( in );
        } 
        catch ( Exception e ) 
        {
            return in;
        }
    }
    /**
     * Percent encodes the literal:
     * a) curly brackets ( { } )
     * b) double quotes
     * c) spaces
     * d) dot (.)
     * e) pipe (|)
     * in the query part of the URL. URLs without a query are returned unchanged.
     */
    public static String percentEncodeCertainQueryChars (String encodeR)
    {
        if ( encodeR != null && encodeR.length() > 0 )
        {
            if ( encodeR.indexOf( URI_QUERY_CHAR ) == -1 )
            {
                return encodeR;
            }

            StringBuilder builder = new StringBuilder( encodeR );
            // Only text after the first '?' is encoded. For "a.b?x.y" the result is "a.b?x%2Ey".
            int queryStrIndex = builder.indexOf( URI_QUERY_STRING ) + URI_QUERY_STRING.length();
            for ( String[] curToEncode : PERCENT_ENCODE_URL_QUERY_CHARS )
            {
                int index = builder.indexOf( curToEncode[ENCODE_FROM], queryStrIndex );
                while ( index != -1 )
                {
                    builder.replace( index, index + curToEncode[ENCODE_FROM].length(), curToEncode[ENCODE_TO] );
                    // Skipping past the inserted text keeps the scan from revisiting it.
                    index += curToEncode[ENCODE_TO].length();
                    index = builder.indexOf( curToEncode[ENCODE_FROM], index );
                }
            }

            return builder.toString();
        }

        return encodeR;
    }
    
    /**
     * Replaces each of the given characters with the replacement character. 
     */
    public static StringBuilder replaceAllIllegalChars( StringBuilder in, char[] tokensToReplace, char token ) 
    {
        // Null input or a null token list returns in as is. An empty token list returns it
        // unchanged.
        if ( in == null || tokensToReplace == null ) 
        {
            return in;
        }
        
        String replacement = String.valueOf( token );
        
        for ( int i = 0; i < tokensToReplace.length; i++ ) 
        {
            String toReplace = String.valueOf( tokensToReplace[ i ] );
            int j = in.indexOf( toReplace ); 
            
            while ( j != -1 ) 
            {
                in = in.replace( j, j + toReplace.length(), replacement );                
                // Advancing past the replacement prevents an endless loop when the replacement
                // equals the token being replaced.
                j += replacement.length();
                j = in.indexOf( toReplace, j );
            }
        }
        
        return in;
    }
    
    /**
     * url without query string
     * @param createPrefix whether the port is included
     * @return urlString without query
     */
    public static String buildUrlString(URI url, boolean createPrefix)
    {
        StringBuilder sb = new StringBuilder();
        if (url.getScheme() != null)
        {
            sb.append(url.getScheme()).append(':');
        }
        
        // getHost is null for URIs without a server authority. No "//" part is written for them.
        if (url.getHost() != null)
        {
            sb.append("//");
            sb.append(url.getHost());
            if (createPrefix && url.getPort() != -1)
                sb.append(":").append(url.getPort());
        }
        
        if (url.getRawPath() != null) 
        {
            sb.append(url.getRawPath());
        }
        
        return sb.toString();
    }
}
