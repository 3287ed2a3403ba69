package com.ca.apm.acc.common;

/**
 * Thrown when ACC messaging receives a bad or unknown message.
 */
public class BadMessageException extends Exception {
    /**
     * Changing this value stops previously serialized instances from being read back.
     */
    private static final long serialVersionUID = -3619443598000801585L;
}
