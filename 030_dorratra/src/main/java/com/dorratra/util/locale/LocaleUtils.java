package com.dorratra.util.locale;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class LocaleUtils {
    private static final Locale BASE_FALLBACK_LOCALE = Locale.ENGLISH;
    private static final String FALLBACK_LOCALE_KEY = "_FALLBACK_LOCALE_";

    public static Locale stringToLocale(String localeStr) {
        String[] tokens = localeStr.split("-");
        if (tokens.length < 1) return null;
        String iso3Lang = tokens[0];
        String iso3Country = "";
        if (tokens.length > 1) iso3Country = tokens[1];
        return new Locale(iso3Lang, iso3Country);
    }

    public static String localeToString(Locale locale) {
        String localeStr = locale.getLanguage();
        if (locale.getCountry().length() > 0) localeStr += '-' + locale.getCountry();
        return localeStr;
    }

    /**
     * Find locale along the lines of Java's ResourceBundle fallback rules.
     */
    public static String bestAvailableLocale(Set localeStrings, Locale reqLocale) {
        if (reqLocale == null) return null;

        String localeStr = localeToString(reqLocale);
        if (localeStrings.contains(localeStr)) {
            return localeStr;
        }
        localeStr = reqLocale.getLanguage();
        if (localeStrings.contains(localeStr)) {
            return localeStr;
        }
        if (isBaseLocale(localeStr)) {
            return null;
        }

        Locale defaultLocale = Locale.getDefault();
        localeStr = localeToString(defaultLocale);
        if (localeStrings.contains(localeStr)) {
            return localeStr;
        }
        localeStr = defaultLocale.getLanguage();
        if (localeStrings.contains(localeStr)) {
            return localeStr;
        }
        return null;
    }

    public static boolean haveLocalizedResource(Locale locale, String resource, ClassLoader loader) {
        if (locale == null || loader == null) {
            return false;
        }
        ResourceBundle bundle = ResourceBundle.getBundle(resource, locale, loader);
        if (bundle == null) {
            return false;
        }
        return bundle.getLocale().getLanguage().equals(locale.getLanguage());
    }

    public static boolean isBaseLocale(String locale) {
        return locale.equalsIgnoreCase(BASE_FALLBACK_LOCALE.getLanguage());
    }

    public static Locale getFallbackLocale() {
        return BASE_FALLBACK_LOCALE;
    }

    /**
     * Transform a string of comma separated locale specifications into a map of lower-cased
     * key to Java Locale. Each entry is either "<locale>" or "<key>:<locale>", where a locale
     * is written as "language-country". The first entry is also stored as the fallback locale.
     *
     * @param supportedLocales comma separated locale specifications
     * @return map of lower-cased key to locale
     */
    public static Map<String, Locale> parseSupportedLocales(String supportedLocales) {
        HashMap<String, Locale> result = new HashMap<String, Locale>();
        boolean first = true;
        for (String mapLoc : supportedLocales.split(",")) {
            int colonIdx = mapLoc.indexOf(':');
            Locale locale;
            if (colonIdx < 0) {
                locale = stringToLocale(mapLoc);
                result.put(mapLoc.toLowerCase(), locale);
            } else {
                locale = stringToLocale(mapLoc.substring(colonIdx + 1));
                result.put(mapLoc.substring(0, colonIdx).toLowerCase(), locale);
            }
            if (first) {
                result.put(FALLBACK_LOCALE_KEY, locale);
                first = false;
            }
        }
        return result;
    }

    /**
     * Return the first supported locale matching one of the requested locales, trying the
     * country parts split at '-' and then the language alone as well. Falls back to the first supported locale, or to
     * the base fallback locale if there is none.
     *
     * @param locales supported locales as returned by parseSupportedLocales
     * @param reqLocales requested locales in order of preference
     * @return the best matching supported locale
     */
    public static Locale bestSupportedLocale(Map<String, Locale> locales, Enumeration<Locale> reqLocales) {
        if (locales == null) {
            return BASE_FALLBACK_LOCALE;
        }
        while (reqLocales.hasMoreElements()) {
            Locale locale = reqLocales.nextElement();
            Locale result = locales.get(localeToString(locale).toLowerCase());
            if (result != null) {
                return result;
            }
            String country = locale.getCountry();
            if (country != null && !country.isEmpty()) {
                Locale localeLanCou = new Locale(locale.getLanguage(), country);
                result = locales.get(localeToString(localeLanCou).toLowerCase());
                if (result != null) {
                    return result;
                }
                int slashIdx = country.indexOf('-');
                if (slashIdx != -1) {
                    localeLanCou = new Locale(locale.getLanguage(), country.substring(slashIdx + 1));
                    result = locales.get(localeToString(localeLanCou).toLowerCase());
                    if (result != null) {
                        return result;
                    }
                    localeLanCou = new Locale(locale.getLanguage(), country.substring(0, slashIdx));
                    result = locales.get(localeToString(localeLanCou).toLowerCase());
                    if (result != null) {
                        return result;
                    }
                }
            }
            result = locales.get(locale.getLanguage().toLowerCase());
            if (result != null) {
                return result;
            }
        }
        Locale fallbackLocale = locales.get(FALLBACK_LOCALE_KEY);
        return (fallbackLocale == null ? BASE_FALLBACK_LOCALE : fallbackLocale);
    }
}
