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
        return getFormattedLocalizedString(key, toStrings(Locale.getDefault(), args));
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale, String key, Object... args) {
        return getFormattedLocalizedString(locale, key, toStrings(locale, args));
    }

    /**
     * @return the arguments as strings; <code>null</code> stays <code>null</code>. Arguments given as pairs of a
     * value and a Boolean that tells whether the value is a key (value, true, value, false, ...) give one string a
     * pair: the text of the key in the locale, or the value as it is
     */
    private String[] toStrings(Locale locale, Object[] args) {
        if (args == null || args instanceof String[]) {
            return (String[]) args;
        }
        boolean pairs = args.length % 2 == 0;
        for (int i = 1; i < args.length; i += 2) {
            pairs &= args[i] instanceof Boolean;
        }
        String[] strings = new String[pairs ? args.length / 2 : args.length];
        for (int i = 0; i < strings.length; i++) {
            Object arg = pairs ? args[2 * i] : args[i];
            strings[i] = arg == null ? null : pairs && (Boolean) args[2 * i + 1] ? getLocalizedString(locale, arg.toString()) : arg.toString();
        }
        return strings;
    }
}
