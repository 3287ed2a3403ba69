package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.client.internal.ClientActivator;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.introscope.spec.server.type.IContainableType;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 * Class for information about item types such as names.
 */
public class ItemTypeInfo {
    public static String getTypeNameSingularLocalizationKeyFromTypeCookie(int typeCookie)
    {
        // The provider is looked up on every call rather than held, so whichever provider is
        // current at call time answers.
        return ClientActivator.getDefault().getItemInformationProvider().getTypeNameSingularLocalizationKeyFromTypeCookie(typeCookie);
    }

    public static String getTypeNamePluralLocalizationKeyFromTypeCookie(int typeCookie)
    {
        return ClientActivator.getDefault().getItemInformationProvider().getTypeNamePluralLocalizationKeyFromTypeCookie(typeCookie);
    }

    public static String getXMLCategoryStringFromTypeCookieFromID(AESEID id)
    {
        // No type cookie is used here. The category comes from the ItemType of the ID.
        return id.getItemType().getCategory();
    }

    /**
     * Tells if the item type shares at least one type bit with the set type.
     * @param setType the set type, from
     * {@link KIntroscopeItemTypes}.
     * @param possiblyContainedType the item type.
     */
    public static boolean isContained(int setType, int possiblyContainedType)
    {
        // True when any bit is shared. Example: setType kContainableType with kDashboardType 0x80
        // gives true, while kNoTypes 0 as either argument always gives false.
        if ((setType & possiblyContainedType) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Tells if the item type has some bit of a
     * 'containable' type.
     * @param itemType the item type.
     */
    public static boolean isContained(int itemType)
    {
        // kSimpleAlertType and kSummaryAlertType carry the kAlertType bit, so they count as
        // containable too.
        if ((itemType & KIntroscopeItemTypes.kContainableType) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Checks if the given item type is contained in an ItemSet.
     * @param itemType - the item type to check
     * @return true if the given item is contained in an ItemSet
     */
    public static boolean isContained(ItemType itemType)
    {
        // Unlike the int overloads, this tests the interface of the type object, not bits.
        return itemType instanceof IContainableType;
    }

    /**
     * Tells if the item type is some 'construct' type, i.e. a dashboard, an alert, etc.
     * @param itemType the item type.
     */

    public static boolean isConstruct(int itemType)
    {
        // Every containable type is also a construct, and so are management modules.
        if ((itemType & KIntroscopeItemTypes.kConstructType) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The integer is the composition of flags: a secondary type,
     * and a number for the primary type. This function returns
     * the primary type. For more information, please refer
     * to {@link KIntroscopeItemTypes}.
     * @return the primary type as a number:
     * kReportTemplateType, kDashboardType, etc.
     */
    public static int getPrimaryType(int itemType)
    {
        // Clears the top four secondary bits. Example: kSimpleAlertType 0x10008000 gives 0x8000,
        // which is kAlertType.
        return itemType & KIntroscopeItemTypes.kPrimaryTypeMask;
    }
}
