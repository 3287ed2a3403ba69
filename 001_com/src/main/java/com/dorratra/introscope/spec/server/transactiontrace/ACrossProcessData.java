package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Base of the platform-specific cross-process data classes.
 */
public abstract class ACrossProcessData implements ICrossProcessData {
}
