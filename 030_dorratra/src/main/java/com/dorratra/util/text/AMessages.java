package com.dorratra.util.text;

import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Base of the <code>Messages</code> classes. Each subclass adds its package's bundle to the one shared
 * {@link #localizer} when it is loaded, and offers static <code>getString</code> methods that call the ones here.
 * A key found in no bundle gives the key itself; the arguments are put into the text with {@link MessageFormat}.
 */
public abstract class AMessages {

    /**
     * The localizer shared by all <code>Messages</code> classes. It starts without bundles; missing bundles and
     * keys are not reported.
     */
    protected static final MultipleResourceBundleStringLocalizer localizer =
        new MultipleResourceBundleStringLocalizer(new SystemOutFeedbackChannel("Messages"), AMessages.class.getClassLoader(),
                                                  new String[0], false);

    protected AMessages() {
    }

    /**
     * @return the text of the key in the default locale
     */
    public static String getString(String key) {
        return localizer.IStringLocalizer_getLocalizedString(key);
    }

    /**
     * @return the text of the key in the locale
     */
    public static String getString(Locale locale, String key) {
        return localizer.IStringLocalizer_getLocalizedString(locale, key);
    }

    /**
     * @return the text of the key in the default locale, with the arguments put in
     */
    public static String getString(String key, Object[] args) {
        return new MessageFormat(getString(key)).format(args);
    }

    /**
     * @return the text of the key in the locale, with the arguments put in
     */
    public static String getString(Locale locale, String key, Object[] args) {
        return new MessageFormat(getString(locale, key), locale).format(args);
    }
}
