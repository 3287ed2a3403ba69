package com.dorratra.org.apache.log4j.pattern;

/**

 This is for bridging the difference between package visible abstract
 classes PatternParser and PatternConverter from different 
 class loaders.

 This class extends PatternParser and returns BridgePatternConverter.
 */

public final class
BridgePatternParser extends com.dorratra.org.apache.log4j.helpers.PatternParser {


  public BridgePatternParser(final String pattern) {
    super(pattern);
  }

  public com.dorratra.org.apache.log4j.helpers.PatternConverter parse() {
    // The pattern is not parsed here; the raw string goes straight to BridgePatternConverter.
    return new BridgePatternConverter(pattern);
  }
}
