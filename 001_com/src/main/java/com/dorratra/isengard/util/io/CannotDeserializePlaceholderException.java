package com.dorratra.isengard.util.io;

/**
 * This {@link RuntimeException} is used as a placeholder for
 * {@link Throwable}s which cannot be deserialized.
 */
public class CannotDeserializePlaceholderException extends RuntimeException {

    /** Serial UID for this <code>Exception</code> object. */
    private static final long serialVersionUID = -8134819779322046235L;

    private static final String kLineSeparator = System
            .getProperty("line.separator");

    /**
     * @param message
     *        a message for the exception
     */
    public CannotDeserializePlaceholderException(String message) {
        super(message);
    }

    /**
     * Constructs an exception which gives details about the
     * <code>Throwable</code> which was to be reconstituted.
     * 
     * @param actualClassName
     *        the classname of the exception
     * @param actualMessage
     *        the message attached to the exception
     * @param reason
     *        the reason why deserialization failed
     */
    public CannotDeserializePlaceholderException(String actualClassName,
            String actualMessage, String reason) {
        super("Received exception: " + actualClassName + ": " + actualMessage
                + kLineSeparator + "Deserialization failed because of: "
                + reason);
    }
}
