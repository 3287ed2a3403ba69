package com.dorratra.util.text;

import java.util.Arrays;

/**
 * A message that is the text of a key with arguments put in its places <code>{0}</code>, <code>{1}</code>, ....
 * An argument is either text that is put in as it is, the key of a text that is looked up first, or a message
 * whose text is put in.
 */
public class FormattedLocalizableMessage implements ILocalizableMessage {

    private static final long serialVersionUID = 1L;

    /** the key of the text **/
    private final String fKey;
    /** the arguments, in order **/
    private final ILocalizableMessage[] fArguments;

    /**
     * @param key the key of the text
     * @param arguments texts put in as they are
     */
    public FormattedLocalizableMessage(String key, String... arguments) {
        fKey = key;
        fArguments = new ILocalizableMessage[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            fArguments[i] = new LocalizedMessage(arguments[i]);
        }
    }

    /**
     * @param key the key of the text
     * @param arguments messages whose texts are put in
     */
    public FormattedLocalizableMessage(String key, ILocalizableMessage... arguments) {
        fKey = key;
        fArguments = arguments.clone();
    }

    /**
     * @param key the key of the text
     * @param argument the argument
     * @param argumentIsKey <code>true</code> if the argument is a key whose text is put in, <code>false</code> if
     * it is put in as it is
     */
    public FormattedLocalizableMessage(String key, String argument, boolean argumentIsKey) {
        fKey = key;
        fArguments = new ILocalizableMessage[] { toMessage(argument, argumentIsKey) };
    }

    /**
     * @param key the key of the text
     * @param argument0 the first argument
     * @param argument0IsKey <code>true</code> if the first argument is a key
     * @param argument1 the second argument
     * @param argument1IsKey <code>true</code> if the second argument is a key
     */
    public FormattedLocalizableMessage(String key, String argument0, boolean argument0IsKey, String argument1,
                                       boolean argument1IsKey) {
        fKey = key;
        fArguments = new ILocalizableMessage[] { toMessage(argument0, argument0IsKey),
                                                 toMessage(argument1, argument1IsKey) };
    }

    private static ILocalizableMessage toMessage(String argument, boolean argumentIsKey) {
        return argumentIsKey ? new SimpleLocalizableMessage(argument) : new LocalizedMessage(argument);
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
        String[] arguments = new String[fArguments.length];
        for (int i = 0; i < fArguments.length; i++) {
            arguments[i] = fArguments[i] == null ? null : fArguments[i].ILocalizableMessage_getLocalizedMessage(localizer);
        }
        return localizer.IStringLocalizer_getFormattedLocalizedString(fKey, arguments);
    }

    /**
     * @return the key and the arguments, as the message reads without a localizer
     */
    public String toString() {
        return fKey + Arrays.toString(fArguments);
    }
}
