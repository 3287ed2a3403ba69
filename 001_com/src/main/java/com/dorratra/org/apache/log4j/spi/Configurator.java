package com.dorratra.org.apache.log4j.spi;

import java.io.InputStream;
import java.net.URL;

/**

 This class and its subclasses are currently under devlopment by us
 and not intended for public consumption.

 */
public
interface Configurator {

  /**
   * These are level values in configuration meaning that a logger takes its level from its parent
   * rather than setting its own.
   */
  static final String INHERITED="inherited";
  static final String NULL="null";

  /**

     Interpret a resource pointed by a InputStream and set up log4j accordingly.

     <p>
     The configuration is done relative to the <code>hierarchy</code>
     parameter.
     
  @param inputStream  The InputStream to parse
  @param hierarchy The hierarchy to operate upon.

  */
  void doConfigure(InputStream inputStream, 
		   LoggerRepository hierarchy);

  /**

     Interpret a resource pointed by a URL and set up log4j accordingly.

     <p>
     The configuration is done relative to the <code>hierarchy</code>
     parameter.

     @param url The URL to parse
     @param hierarchy The hierarchy to operate upon.
  */
  void doConfigure(URL url, LoggerRepository  hierarchy);
}
