package com.dorratra.introscope.ui.datatransfer;

import java.awt.datatransfer.DataFlavor;

/**
 * A DataFlavor with the same MIME type and name as kESEWidgetDataFlavor; the shared instance is
 * created when the class loads.
 */
public class ESEWidgetDataFlavor
    extends DataFlavor
    implements KIntroscopeDataTransferConstants
{
    private static final long serialVersionUID = -4573743068005537066L;

    // singleton that we serve up for clients that need this flavor
    private static ESEWidgetDataFlavor sInstance = new ESEWidgetDataFlavor();

    /**
     * Public, so callers can still build more instances; DataFlavor equality is by type, not by
     * identity.
     */
    public ESEWidgetDataFlavor()
    {
        super(kESEWidgetDataFlavorMIMEType, kESEWidgetDataFlavorName);
    }

    // if you want to use this class, go through this accessor
    public static ESEWidgetDataFlavor getInstance()
    {
        return sInstance;
    }

}
