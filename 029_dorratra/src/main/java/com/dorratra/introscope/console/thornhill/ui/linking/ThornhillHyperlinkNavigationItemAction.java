/*
 * A consumer action that takes creation parameters as its consumable. It wraps their contained
 * construct in a navigator item for the target window class. When triggered, it asks the hyperlink
 * dispatcher to display that item. The item dispatched is whichever one the last
 * IExtendedAction_setConsumable call built, and it is null before the first call.
 */
package com.dorratra.introscope.console.thornhill.ui.linking;

import com.dorratra.introscope.console.thornhill.manager.BundledConstructPartialCreationParameters;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;

public class ThornhillHyperlinkNavigationItemAction extends AOneWayExtendedAction {
    private static final long serialVersionUID = 4648504843374969170L;
    
    private final IUserInterfaceServices fUserInterfaceServices;
    /**
     * Window class passed to each navigator item built in IExtendedAction_setConsumable.
     */
    private final Class fTargetWindow;
    private IHyperlinkNavigatorItem fNavigatorItem;

    public ThornhillHyperlinkNavigationItemAction(
    		IUserInterfaceServices uiServices,
            Class targetWindow) {
        // Declares the action a consumer; its input arrives through IExtendedAction_setConsumable.
        setIsConsumer(true);
        
        fUserInterfaceServices = uiServices;
        fTargetWindow = targetWindow;
    }
    
    protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
        fUserInterfaceServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(fNavigatorItem, false);
    }

    public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException {
        // The assertion on the consumable's type runs before the cast that follows.
        Assertion.wilyAssert(consumable instanceof BundledConstructPartialCreationParameters);
        BundledConstructPartialCreationParameters creationParams =
            (BundledConstructPartialCreationParameters)consumable;
        // A new navigator item replaces the previous one on every call.
        fNavigatorItem = new ThornhillHyperlinkNavigatorItem(fUserInterfaceServices, creationParams.getContainedThornhillConstruct(), fTargetWindow);
    }
}
