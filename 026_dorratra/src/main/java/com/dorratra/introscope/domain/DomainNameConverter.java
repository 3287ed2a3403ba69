package com.dorratra.introscope.domain;

import com.dorratra.util.text.IStringLocalizer;

/**
 * Turns a domain's full name, whose segments are separated by "/" (such as "SuperDomain/Sales"),
 * into the simple name that is shown: its last segment ("Sales").
 */
public final class DomainNameConverter
{
    /**
     * @param localizer the localizer of the user interface that shows the names (the segments of
     *            a domain name are shown as they are, so nothing is localized)
     */
    public DomainNameConverter( IStringLocalizer localizer )
    {
    }

    /**
     * The last "/" segment of the full name; null stays null.
     */
    public static String convertName( String fullDomainName )
    {
        if( fullDomainName == null )
        {
            return null;
        }
        return fullDomainName.substring( fullDomainName.lastIndexOf( '/' ) + 1 );
    }
}
