package com.dorratra.util.text;

/**
 * A message whose text is already in its final form, such as a name or the message of a foreign exception; the
 * localizer leaves it as it is.
 */
public class LocalizedMessage implements ILocalizableMessage {

    private static final long serialVersionUID = 1L;

    /** the text of the message **/
    private final String fMessage;

    /**
     * @param message the text of the message
     */
    public LocalizedMessage(String message) {
        fMessage = message;
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
        return fMessage;
    }

    public String toString() {
        return fMessage;
    }
}
