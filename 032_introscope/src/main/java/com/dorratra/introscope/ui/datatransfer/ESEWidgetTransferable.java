/*
 * Wraps one ESEWidget so it can move through AWT data transfer under exactly one flavor, the
 * shared kESEWidgetDataFlavor constant. Every flavor check goes through
 * DataTransferUtils.dataFlavorsEqual, and any other flavor is refused with
 * UnsupportedFlavorException.
 */
package com.dorratra.introscope.ui.datatransfer;

import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.ui.datatransfer.DataTransferUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

// transferable wrapper
public class ESEWidgetTransferable
    implements Transferable, KIntroscopeDataTransferConstants
{

    /**
     * Held exactly as passed in, possibly null, and getTransferData hands back this same
     * reference.
     */
    private ESEWidget fESEWidget;

    public ESEWidgetTransferable(ESEWidget eseWidget)
    {
        fESEWidget = eseWidget;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        if (DataTransferUtils.dataFlavorsEqual(flavor, kESEWidgetDataFlavor))
        {
            return fESEWidget;
        }
        else
        {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataTransferUtils.dataFlavorsEqual(flavor, kESEWidgetDataFlavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new DataFlavor[] { kESEWidgetDataFlavor };
    }
}
