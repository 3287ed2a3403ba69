package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.ILinkTarget;

/**
 * ALinkTargetWindow represents ThornhillComponent.ABrokeredWindow implementations that expose themselves as potential
 * targets of hyperlink navigation.
 * 
 */
public abstract class ALinkTargetWindow extends ABrokeredWindow implements ILinkTarget
{
    /**
     * Creates ALinkTargetWindow titled with localizedName, iconKey specifies the small icon for the window. windowType
     * specifies the window's type in the Thornhill Model. genericServices, windowBroker, and thornhillUI are passed to
     * the super class.
     */
    public ALinkTargetWindow( String localizedName, String iconKey, String windowType,
            IGenericServices genericServices, ThornhillWindowBroker windowBroker, ThornhillUserInterface thornhillUI )
    {
        // All arguments pass straight through; the navigator field is initialized only after this
        // super call returns.
        super(localizedName, iconKey, windowType, genericServices, windowBroker, thornhillUI);
    }

    /**
     * Returns the navigator handling forward and backward hyperlink navigation for this window.
     */
    protected HyperlinkNavigator getHyperlinkNavigator()
    {
        return fHyperlinkNavigator;
    }

    /**
     * After teardown, getHyperlinkNavigator returns null.
     */
    public void tearDownALinkTargetWindow()
    {
        // The superclass teardown runs first, and the navigator is dropped afterwards.
        super.teardown();

        fHyperlinkNavigator = null;
    }

    /**
     * Field initializers run after the superclass constructor, so getStringLocalizer must already
     * work once ABrokeredWindow is constructed.
     */
    private HyperlinkNavigator fHyperlinkNavigator = new HyperlinkNavigator(this, getStringLocalizer()
            .IStringLocalizer_getLocalizedString("Link_Forward"), getStringLocalizer()
            .IStringLocalizer_getLocalizedString("Link_Backward"));
}
