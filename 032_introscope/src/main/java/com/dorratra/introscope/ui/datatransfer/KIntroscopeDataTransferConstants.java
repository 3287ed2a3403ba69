package com.dorratra.introscope.ui.datatransfer;

import com.dorratra.ui.datatransfer.KDataTransferConstants;

import java.awt.datatransfer.DataFlavor;

/**
 * Defines constants used to articulate specific instances of dataflavors and their mime-types.
 * <p>
 * This interface is designed to be implemented by a class and to have its constants made available to the class too.
 */
public interface KIntroscopeDataTransferConstants
    extends KDataTransferConstants
{
    public static final String kESEWidgetDataFlavorName = "ESEWidget";
    /**
     * The JVM-local object type passes the object by reference within one JVM, without
     * serialization; the x-wily-realtype parameter sets this flavor apart from other local-object
     * flavors.
     */
    public static final String kESEWidgetDataFlavorMIMEType = DataFlavor.javaJVMLocalObjectMimeType
        + "; x-wily-realtype=ese-widget";
    /**
     * A separate instance from ESEWidgetDataFlavor.getInstance(), built from the same type and
     * name.
     */
    public static final DataFlavor kESEWidgetDataFlavor = new DataFlavor(kESEWidgetDataFlavorMIMEType,
        kESEWidgetDataFlavorName);

}
