package com.dorratra.introscope.spec.server.type;

/**
 * Containable image type, cookie 0x00400000. hashCode is 31 + cookie, so any two image type
 * instances hash alike and equal each other.
 */
public class ImageItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kImageItemType = new ImageItemType(
            0x00400000, "Image", "Image_Noun", "Image_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public ImageItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private ImageItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
