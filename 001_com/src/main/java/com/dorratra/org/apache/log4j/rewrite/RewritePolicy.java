package com.dorratra.org.apache.log4j.rewrite;

import com.dorratra.org.apache.log4j.spi.LoggingEvent;

/**
 * A RewritePolicy can perform different transformations on the LoggingEvent.
 * For example, a RewritePolicy could clone the original event and modify
 * the message and/or metadata. The returned LoggingEvent may also be the
 * same object as the original LoggingEvent if the policy chooses to
 * modify the original LoggingEvent rather than creating a new LoggingEvent.
 */
public interface RewritePolicy {
  /**
   * Rewrite the LoggingEvent.
   * @param source LoggingEvent to be rewritten.
   * @return LoggingEvent that may or may not be different from source.
   */ 
  LoggingEvent rewrite(LoggingEvent source);
}
