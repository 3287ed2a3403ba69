package com.dorratra.introscope.agent.netinterfacetool;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

/**
 * Opens a URL in the desktop's default browser.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * @return true if a browser was asked to show the URL; false if there is no desktop with a
     *         browser (e.g. a headless or remote session) or the launch failed.
     */
    public static boolean openURL(String url) {
        try {
            if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
