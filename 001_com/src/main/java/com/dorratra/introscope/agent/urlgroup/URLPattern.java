package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The pattern of a URL group rule: a path, which may hold '*' wildcards, and optionally the query
 * parameters a URL must carry, e.g. "/shop/*?item=book".
 */
public class URLPattern
{
  private final String fPath;
  /**
   * Name to String[] of required values; null when the pattern has no query part.
   */
  private final Map fParams;

  /**
   * A '?' after the first character separates the query part; the path is trimmed.
   */
  public URLPattern( String fullPath ) throws UnsupportedEncodingException
  {
    int index = fullPath.indexOf( '?' );
    Map params = null;
    if( index > 0 && index < fullPath.length() - 1 )
    {
      params = new HashMap();
      TomcatUtil.parseParameters( params, fullPath.substring( index + 1 ), "US-ASCII" );
    }
    fPath = fullPath.substring( 0, index > 0 ? index : fullPath.length() ).trim();
    fParams = params;
  }

  public String getPath()
  {
    return fPath;
  }

  public Map getParams()
  {
    return fParams;
  }

  public String toString()
  {
    return "URLPattern<" + fPath + ", " + fParams + ">";
  }
}
