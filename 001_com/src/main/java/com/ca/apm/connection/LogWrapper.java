package com.ca.apm.connection;

/**
 * The log a connection looper writes to, so that it can run on any logging of its user.
 */
public interface LogWrapper {

    void info(String message);

    void debug(String message, Throwable t);

    void error(String message, Throwable t);
}
