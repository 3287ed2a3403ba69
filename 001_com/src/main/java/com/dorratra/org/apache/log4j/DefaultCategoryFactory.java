package com.dorratra.org.apache.log4j;

import com.dorratra.org.apache.log4j.spi.LoggerFactory;

/**
   Factory for creating the default Logger objects.
*/
class DefaultCategoryFactory implements LoggerFactory {
  /**
     Creates a new <code>Logger</code> object.
  */    
  public
  Logger makeNewLoggerInstance(String name) {
    // Nothing is cached here; every call yields a distinct Logger.
    return new Logger(name);
  }
}
