/*
 * Caches ImageIcons, loading each from a class loader resource URL on first request and reusing it
 * afterwards.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/*
 * Caches icons by resource path.
 */
public class IconMgr {
    static Hashtable iconTable = new Hashtable();

    /**
     * Keys on the URL's path alone, so URLs that differ only in protocol or host share one cached
     * icon.
     */
    static ImageIcon get(URL url) {
        ImageIcon icon = (ImageIcon) iconTable.get(url.getPath());
        if (icon == null) {
            icon = new ImageIcon(url);
            iconTable.put(url.getPath(), icon);
        }

        return icon;
    }

    public static ImageIcon get(String urlPath) {
        ClassLoader cl = IconMgr.class.getClassLoader();
        URL location = cl.getResource(urlPath);
        return get(location);
    }
}
