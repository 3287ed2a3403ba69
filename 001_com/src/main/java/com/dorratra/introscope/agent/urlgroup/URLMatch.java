package com.dorratra.introscope.agent.urlgroup;

import java.util.Iterator;
import java.util.Map;

/**
 * Matches the path and query parameters of a URL against a URLPattern.
 */
public final class URLMatch
{
  private URLMatch()
  {
  }

  /**
   * A pattern without wildcard matches the path itself and the path with one trailing '/', e.g.
   * "/app" matches "/app" and "/app/" but not "/app/x"; '*' matches any run of characters. The
   * URL must also carry every parameter value the pattern names; others do not matter.
   *
   * @param params the URL's query parameters, name to String[].
   */
  public static boolean isMatch( String path, Map params, URLPattern pattern )
  {
    String patternPath = pattern.getPath();
    if( patternPath.length() == 0 )
    {
      return false;
    }
    boolean pathMatches =
      path.equals( patternPath )
      || ( path.length() == patternPath.length() + 1 && path.startsWith( patternPath ) && path.charAt( patternPath.length() ) == '/' )
      || ( patternPath.indexOf( '*' ) >= 0 && matchesWildcards( patternPath, path ) );
    return pathMatches && hasParameters( params, pattern.getParams() );
  }

  /**
   * Each literal part must follow the previous one in order, the first at the start and the last
   * at the end unless the pattern starts or ends with '*'.
   */
  static boolean matchesWildcards( String pattern, String path )
  {
    String[] parts = pattern.split( "\\*", -1 );
    int position = 0;
    for( int i = 0; i < parts.length; i++ )
    {
      String part = parts[ i ];
      if( i == 0 )
      {
        if( !path.startsWith( part ) )
        {
          return false;
        }
        position = part.length();
      }
      else if( i == parts.length - 1 )
      {
        return path.length() - part.length() >= position && path.endsWith( part );
      }
      else
      {
        int found = path.indexOf( part, position );
        if( found < 0 )
        {
          return false;
        }
        position = found + part.length();
      }
    }
    return position == path.length();
  }

  private static boolean hasParameters( Map params, Map required )
  {
    if( required == null )
    {
      return true;
    }
    if( params == null )
    {
      return false;
    }
    for( Iterator i = required.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      String[] values = (String[]) params.get( entry.getKey() );
      String[] requiredValues = (String[]) entry.getValue();
      for( int j = 0; requiredValues != null && j < requiredValues.length; j++ )
      {
        if( !contains( values, requiredValues[ j ] ) )
        {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean contains( String[] values, String value )
  {
    for( int i = 0; values != null && i < values.length; i++ )
    {
      if( values[ i ].equals( value ) )
      {
        return true;
      }
    }
    return false;
  }
}
