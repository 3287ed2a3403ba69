package com.dorratra.introscope.spec.server;

/**
 * Interface for the informations about item such as names.
 */
public interface IItemInformationProvider {
    /**
     * Gets the singular representation of the given type as localization key.
     * @param itemType the type of the item.
     * @return the localization key of the singular name of the given type.
     */
    public String getTypeNameSingularLocalizationKeyFromTypeCookie(int itemType);

    /**
     * Gets the plural representation of the given type as localization key.
     * @param itemType the type of the item.
     * @return the localization key of the plural name of the given type.
     */
    public String getTypeNamePluralLocalizationKeyFromTypeCookie(int itemType);
}
