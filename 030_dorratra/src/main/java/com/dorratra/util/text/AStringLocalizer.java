package com.dorratra.util.text;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Base of the string localizers: a subclass looks up the text of a key, and this class answers the
 * {@link IStringLocalizer} calls from that, putting the arguments of the formatted forms into the text with
 * {@link MessageFormat}.
 */
public abstract class AStringLocalizer implements IStringLocalizer {

    /**
     * @return the text of the key in the default locale
     */
    protected abstract String getLocalizedString(String key);

    /**
     * @return the text of the key in the locale
     */
    protected abstract String getLocalizedString(Locale locale, String key);

    /**
     * @return the text of the key in the default locale, with the arguments put in
     */
    public String getFormattedLocalizedString(String key, String[] args) {
        return new MessageFormat(getLocalizedString(key)).format(args);
    }

    /**
     * @return the text of the key in the locale, with the arguments put in
     */
    public String getFormattedLocalizedString(Locale locale, String key, String[] args) {
        return new MessageFormat(getLocalizedString(locale, key), locale).format(args);
    }

    public String IStringLocalizer_getLocalizedString(String key) {
        return getLocalizedString(key);
    }

    public String IStringLocalizer_getLocalizedString(Locale locale, String key) {
        return getLocalizedString(locale, key);
    }

    public String[] IStringLocalizer_getLocalizedStrings(String[] keys) {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            texts[i] = getLocalizedString(keys[i]);
        }
        return texts;
    }

    public String IStringLocalizer_getFormattedLocalizedString(String key, Object... args) {
        return getFormattedLocalizedString(key, toStrings(args));
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale, String key, Object... args) {
        return getFormattedLocalizedString(locale, key, toStrings(args));
    }

    /**
     * @return the arguments as strings; <code>null</code> stays <code>null</code>
     */
    private static String[] toStrings(Object[] args) {
        if (args == null || args instanceof String[]) {
            return (String[]) args;
        }
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i] == null ? null : args[i].toString();
        }
        return strings;
    }
}
