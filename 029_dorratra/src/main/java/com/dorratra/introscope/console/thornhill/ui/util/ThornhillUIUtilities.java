package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.wilyassert.Assertion;

import javax.swing.JFrame;

/**
 * Defines a collection of UI-related utility methods, defined
 * only as static methods, which may be necessary to make a
 * particular function available to multiple callers.
 */
public class ThornhillUIUtilities implements KThornhillUserInterfaceConstants, KThornhillConsoleImagesKeys
{
    //constructors
    //---------------------------------------------------------------
    /**
     * This class is never instantiated - only static methods
     * are defined here.
     */
    private ThornhillUIUtilities()
    {
        //never instantiated
    }

    //static methods
    //---------------------------------------------------------------
    /**
     * Returns an IExtendedAction that can be used to show the user
     * a text entry dialog box.
     *
     * @param genericServices IGenericServices
     * @param trackedParent JFrame
     * @param message String
     * @return IExtendedAction
     */
	public static IExtendedAction getGetTextAction(
            IGenericServices genericServices, JFrame trackedParent, String message) 
    {
        // A new action is created on every call; nothing is shared between callers.
        return(new GetTextAction(genericServices, trackedParent, message));
    }
    
    /**
     * Returns an image key name, not an image. Matching uses instanceof, so subclasses of these
     * types get the same key.
     */
    public static String getDisabledConstructIcon(ItemType itemType)
    {
        if (itemType instanceof MetricGroupingItemType)
        {
            return "EffectivelyInactiveEditableMetricGroupImage";
        }
        else if (itemType instanceof CalculatorItemType)
        {
            return "EffectivelyInactiveEditableCalculatorImage";
        }
        else if (itemType instanceof DashboardItemType)
        {
            return "EffectivelyInactiveEditableDashboardImage";
        }
        else if (itemType instanceof ManagementModuleItemType)
        {
            return "InactiveEditableBundleImage";
        }
        else
        {
            //unknown type - fall back to a placeholder image
            Assertion.wilyAssert(com.dorratra.introscope.workstation.properties.Messages.getString("ThornhillUIUtilities.UnknownTypeError_Log") + itemType.getCategory());
            // When the assertion returns, an unknown type still gets this placeholder key instead
            // of failing.
            return "No_Item_Image";
        }
    }

}
