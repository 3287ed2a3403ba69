/*
 * Holds notification messages in the shared multi-message window. Every constructor argument
 * except the console UI goes straight to the base frame. The console UI is used only to build this
 * frame's menu bar, which has a single console menu.
 */
package com.dorratra.introscope.console.thornhill.ui.notify;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.MultiMessageFrame;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.util.text.ILocalizableMessage;

import javax.swing.JMenuBar;

/**
 * A MultiMessageFrame for notification messages.
 */
public class NotificationMessageFrame extends MultiMessageFrame {

    private static final long serialVersionUID = -8123450845590376653L;

    public NotificationMessageFrame (
            IGenericServices genericServices,
            ILocalizableMessage singularMessageTypeName,
            ILocalizableMessage pluralMessageTypeName,
            int maxNumberOfMessages,
            ILocalizableMessage overflowMessage,
            String titleKey,
            String dialogIconKey,
            ThornhillUserInterface thornhillUI
            ) {
        super(
                genericServices,
                singularMessageTypeName,
                pluralMessageTypeName,
                maxNumberOfMessages,
                overflowMessage,
                titleKey,
                dialogIconKey
                );
        // The menu bar is built after super() returns because the console menu is created from
        // this frame and from getGenericServices(), which reads services held by the base class.
        initMenuBar(thornhillUI);
    }

    private void initMenuBar(ThornhillUserInterface thornhillUI) {
        JMenuBar menuBar = new JMenuBar();
        ExtendedJMenu consoleMenu = thornhillUI.createConsoleMenu(getGenericServices(), this);
        menuBar.add(consoleMenu);
        setJMenuBar(menuBar);
    }
}
