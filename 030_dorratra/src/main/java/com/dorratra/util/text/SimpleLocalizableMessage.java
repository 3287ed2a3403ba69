package com.dorratra.util.text;

/**
 * A message that is the text of one key.
 */
public class SimpleLocalizableMessage implements ILocalizableMessage {

    private static final long serialVersionUID = 1L;

    /** the key of the text **/
    private final String fKey;

    /**
     * @param key the key of the text
     */
    public SimpleLocalizableMessage(String key) {
        fKey = key;
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getLocalizedString(fKey);
    }

    /**
     * @return the key, as the message reads without a localizer
     */
    public String toString() {
        return fKey;
    }
}
