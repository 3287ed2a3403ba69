package com.dorratra.util.extension;

import com.dorratra.util.text.AStringLocalizer;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Locale;

/**
 * Looks a key up in an extension's own resources first and, when they do not hold it, in the
 * fallback localizer. A key found nowhere gives the key itself.
 */
public class ExtensionStringLocalizer extends AStringLocalizer
{
    private final IStringLocalizer fExtensionLocalizer;
    private final IStringLocalizer fFallback;

    /**
     * @param extensionLocalizer the extension's resources, which give a missing key back as the
     *        key itself; may be null
     * @param fallback asked for keys the extension does not hold; may be null
     */
    public ExtensionStringLocalizer(IStringLocalizer extensionLocalizer, IStringLocalizer fallback)
    {
        fExtensionLocalizer = extensionLocalizer;
        fFallback = fallback;
    }

    protected String getLocalizedString(String key)
    {
        return getLocalizedString(Locale.getDefault(), key);
    }

    protected String getLocalizedString(Locale locale, String key)
    {
        if (fExtensionLocalizer != null)
        {
            String text = fExtensionLocalizer.IStringLocalizer_getLocalizedString(locale, key);
            if (text != null && !text.equals(key))
            {
                return text;
            }
        }
        if (fFallback != null)
        {
            return fFallback.IStringLocalizer_getLocalizedString(locale, key);
        }
        return key;
    }
}
