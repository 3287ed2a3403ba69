package com.dorratra.util.text;

/**
 * A message made of several messages, whose texts are joined in order, separated by a space.
 */
public class CompoundLocalizableMessage implements ILocalizableMessage {

    private static final long serialVersionUID = 1L;

    /** the parts, in order **/
    private final ILocalizableMessage[] fMessages;

    /**
     * @param messages the parts of the message, in order
     */
    public CompoundLocalizableMessage(ILocalizableMessage... messages) {
        fMessages = messages.clone();
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fMessages.length; i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(fMessages[i].ILocalizableMessage_getLocalizedMessage(localizer));
        }
        return text.toString();
    }

    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fMessages.length; i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(fMessages[i]);
        }
        return text.toString();
    }
}
