/*
 * Logs a retry connection message, with the current thread name, and then returns its
 * Base64-decoded text.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import java.util.Base64;

public class RetryMessageEncryption {

    private RetryMessageEncryption()
    {
    }

    public static String decode(String message)
    {
        ConnectionHolder.getInstance().logInfo("Retry Connection Message [" + Thread.currentThread().getName() + "], Encoded Message : " + message);

        // Input that is not valid Base64 throws IllegalArgumentException, and the bytes become a
        // String in the platform default charset.
        return new String(Base64.getDecoder().decode(message));
    }

}
