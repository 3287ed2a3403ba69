/*
 * Static helpers that rewrite URL text for agent tracing. They replace characters from constant
 * lists with underscores, percent-encode a fixed set of characters after the first '?', URL-decode
 * with a fallback, and rebuild a URI string from its scheme, host, optional port and raw path. Two
 * of the helpers hand their character replacement to replaceAllIllegalChars, which edits a
 * StringBuilder in place. encodeValidURI sends each URL component through encodeSpecialChars
 * before building a java.net.URI. Beyond the constant tables, the only shared state is the
 * feedback module used for debug logging.
 */
package com.dorratra.introscope.agent.trace.utilities;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.util.feedback.Module;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

public class UrlUtilities
{

  
  public static final String DEFAULT_CHAR_ENCODING = "UTF-8";
  private static final char URI_QUERY_CHAR = '?';
  private static final String URI_QUERY_STRING = String.valueOf(URI_QUERY_CHAR);
  protected static final int ENCODE_FROM = 0;
  protected static final int ENCODE_TO = 1;
  /**
   * Each row is applied in order: index ENCODE_FROM holds the literal text and ENCODE_TO holds its
   * replacement. No replacement contains a later row's source text, so nothing already encoded is
   * encoded again.
   */
  protected static final String[][] PERCENT_ENCODE_URL_QUERY_CHARS =
     {
      {"{", "%7B"},
      {"}", "%7D"},
      {"\"", "%22"},
      {" ", "%20"},
      {".", "%2E"},
      {"|", "%7C"}
    };

  private static Module module = new Module("URL Utilities");

  /**
   * If the url contains '%' or a space, all ILLEGAL_URI_CHARS are replaced with an underscore.
   */
  public static String formatSpecialChars(String url)
  {
    // When there is no '%' and no space, the same string is returned without copying. A null url
    // throws here.
    if ((url.indexOf('%') == -1) && (url.indexOf(' ') == -1)) return url;
    StringBuilder bldr = new StringBuilder(url);

    replaceAllIllegalChars(bldr, BackendProtocolsConstants.ILLEGAL_URI_CHARS, '_');

    return bldr.toString();
  }

  public static String encodeSpecialChars(IAgent agent, String urlString)
  {

    if (urlString == null) return null;

    try
    {

      // Only a '|' triggers the rewrite, but the rewrite then replaces every ILLEGAL_METRIC_CHARS
      // character. A null input returns null, and after any exception the input is returned
      // unchanged.
      if (urlString.indexOf('|') != -1)
      {
        StringBuilder bldr = new StringBuilder(urlString);
        replaceAllIllegalChars(bldr, BackendProtocolsConstants.ILLEGAL_METRIC_CHARS, '_');
        urlString = bldr.toString();
      }
      return urlString;
    }
    catch (Exception ex)
    {
      agent.IAgent_getModuleFeedback().debug(module, "Unable to encode url" + urlString);
      agent.IAgent_getModuleFeedback().debug(ex);
      return urlString;
    }
  }

  public static URI encodeValidURI(IAgent agent, URL url) throws URISyntaxException
  {
    // Absent components such as a missing query come back as null, because encodeSpecialChars
    // passes null through. The multi-argument URI constructor then omits them, and it treats port
    // -1 as undefined.
    String userInfo = encodeSpecialChars(agent, url.getUserInfo());
    String host = encodeSpecialChars(agent, url.getHost());
    String path = encodeSpecialChars(agent, url.getPath());
    String query = encodeSpecialChars(agent, url.getQuery());
    String ref = encodeSpecialChars(agent, url.getRef());
    return new URI(url.getProtocol(), userInfo, host, url.getPort(), path, query, ref);

  }

  public static URI encodeValidURI(IAgent agent, URI uri) throws MalformedURLException, URISyntaxException
  {
    URL url = uri.toURL();
    return encodeValidURI(agent, url);
  }

  public static String decodeSpecialChars(String url)
  {
    String result = url;

    try
    {
      // A '+' becomes a space and each %XX sequence is decoded as UTF-8. A malformed escape throws
      // IllegalArgumentException, which leaves the raw string as the result.
      result = URLDecoder.decode(url, UrlUtilities.DEFAULT_CHAR_ENCODING);
    }
    catch (Exception e)
    {
      // if the URL can't be correctly decoded, just use the raw one
      result = url;
    }

    return result;
  }

  public static String percentEncodeCertainQueryChars(String url)
  {
    if ((url != null) && (url.length() > 0) && (url.indexOf(URI_QUERY_CHAR) != -1))
    {
      StringBuilder builder = new StringBuilder(url);
      // The scan starts just past the first '?', so the scheme, host and path stay untouched. For
      // example, "a.b?x.y" becomes "a.b?x%2Ey".
      int start = builder.indexOf(URI_QUERY_STRING) + URI_QUERY_STRING.length();
      int index;

      for (String[] next : PERCENT_ENCODE_URL_QUERY_CHARS)
      {
        if ((index = builder.indexOf(next[UrlUtilities.ENCODE_FROM], start)) != -1)
        {
          do
          {
            builder.replace(index, index + next[UrlUtilities.ENCODE_FROM].length(),
                next[UrlUtilities.ENCODE_TO]);
            // The search resumes after the inserted replacement rather than at the same index, so
            // the replaced text is not searched again.
            index += next[UrlUtilities.ENCODE_TO].length();
            index = builder.indexOf(next[UrlUtilities.ENCODE_FROM], index);
          } while (index != -1);
        }
      }

      return builder.toString();
    }

    return url;
  }

  /**
   * Utility method that takes a StringBuilder and replaces all the instances
   * of the chars listed in the illegalChars with the specified replacement char.
   * @param builder
   * @param illegalChars
   * @param repChar
   * @return the StringBuilder that is passed in, with the illegal chars replaced with the specified replacement char.
   */
  public static StringBuilder replaceAllIllegalChars(StringBuilder builder, char[] illegalChars, char repChar)
  {
    if((builder == null) || (illegalChars == null))
    {
      return builder;
    }

   String dest = String.valueOf(repChar);

    for(int i = 0; i < illegalChars.length; i++)
    {
      String from = String.valueOf(illegalChars[i]);
      int index = builder.indexOf(from);
      while(index != -1)
      {
        builder.replace(index, index + from.length(), dest);
        // Skipping past the inserted character means that if repChar is itself in illegalChars,
        // the loop still ends instead of matching its own output forever.
        index += dest.length();
        index = builder.indexOf(from, index);
      }
    }
    return builder;
  }

  /**
   * Build a string representation of a URI from an actual URI, possibly including the port number
   * @param uri
   * @param withPort
   * @return String representation
   */
  public static String buildUrlString(URI uri, boolean withPort)
  {
      StringBuilder sb = new StringBuilder();
      if (uri.getScheme() != null)
      {
          sb.append(uri.getScheme()).append(':');
      }
      if (uri.getHost() != null)
      {
          sb.append("//");
          sb.append(uri.getHost());
          if (withPort)
          {
              // A port of -1 means the URI has no explicit port, so nothing is appended in that
              // case.
              if (uri.getPort() != -1)
              {
                  sb.append(":").append(uri.getPort());
              }
          }

      }
      if (uri.getRawPath() != null)
      {
          sb.append(uri.getRawPath());
      }


      return sb.toString();

  }
}
