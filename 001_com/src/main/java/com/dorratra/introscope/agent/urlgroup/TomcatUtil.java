package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Parses query strings the way servlet containers do: "a=1&b=2&a=3" puts {"1","3"} under "a" and
 * {"2"} under "b". Names and values are URL-decoded with the given encoding.
 */
public final class TomcatUtil
{
  private TomcatUtil()
  {
  }

  /**
   * Adds the parameters of the query string to the map, name to String[]; values of a name
   * already in the map are appended to its array. A null or empty string adds nothing, a
   * parameter without '=' has the value "", and empty parts between '&' are skipped.
   *
   * @throws UnsupportedEncodingException when the encoding is not supported.
   */
  public static void parseParameters( Map map, String data, String encoding ) throws UnsupportedEncodingException
  {
    if( data == null || data.length() == 0 )
    {
      return;
    }
    int start = 0;
    while( start <= data.length() )
    {
      int end = data.indexOf( '&', start );
      if( end < 0 )
      {
        end = data.length();
      }
      if( end > start )
      {
        String pair = data.substring( start, end );
        int equals = pair.indexOf( '=' );
        String name = decode( equals < 0 ? pair : pair.substring( 0, equals ), encoding );
        String value = equals < 0 ? "" : decode( pair.substring( equals + 1 ), encoding );
        putMapEntry( map, name, value );
      }
      start = end + 1;
    }
  }

  /**
   * A malformed escape, such as "%zz", is kept as it is.
   */
  private static String decode( String text, String encoding ) throws UnsupportedEncodingException
  {
    try
    {
      return URLDecoder.decode( text, encoding );
    }
    catch( IllegalArgumentException e )
    {
      return text;
    }
  }

  private static void putMapEntry( Map map, String name, String value )
  {
    String[] oldValues = (String[]) map.get( name );
    String[] newValues;
    if( oldValues == null )
    {
      newValues = new String[] { value };
    }
    else
    {
      newValues = new String[ oldValues.length + 1 ];
      System.arraycopy( oldValues, 0, newValues, 0, oldValues.length );
      newValues[ oldValues.length ] = value;
    }
    map.put( name, newValues );
  }
}
