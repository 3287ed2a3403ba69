package com.dorratra.util.text;

import java.util.Locale;

/**
 * Looks up the text of a key in the user's language. The formatted forms put the arguments, as strings, into the
 * text in the places <code>{0}</code>, <code>{1}</code>, ... as {@link java.text.MessageFormat} does; arguments given
 * as pairs of a value and a Boolean (<code>key, "Image_Noun", true, name, false</code>) put in one place a pair: the
 * text of the value where the Boolean is <code>true</code>, else the value itself.
 */
public interface IStringLocalizer {

    /**
     * @return the text of the key in the default locale
     */
    public String IStringLocalizer_getLocalizedString(String key);

    /**
     * @return the text of the key in the locale
     */
    public String IStringLocalizer_getLocalizedString(Locale locale, String key);

    /**
     * @return the texts of the keys in the default locale, in the same order
     */
    public String[] IStringLocalizer_getLocalizedStrings(String[] keys);

    /**
     * @return the text of the key in the default locale, with the arguments put in
     */
    public String IStringLocalizer_getFormattedLocalizedString(String key, Object... args);

    /**
     * @return the text of the key in the locale, with the arguments put in
     */
    public String IStringLocalizer_getFormattedLocalizedString(Locale locale, String key, Object... args);
}
