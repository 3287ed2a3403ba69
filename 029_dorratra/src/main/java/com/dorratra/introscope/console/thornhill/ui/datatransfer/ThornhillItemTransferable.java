/*
 * Wraps one IThornhillItem as a Transferable for Swing data transfer, offering it under a single
 * per-item ThornhillDataFlavor built from the item's type and id. The flavor is fixed at
 * construction. getTransferData and isDataFlavorSupported compare against it, and
 * getTransferDataFlavors returns it. getTransferData hands out the stored item reference itself.
 */
package com.dorratra.introscope.console.thornhill.ui.datatransfer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.datatransfer.DataTransferUtils;
import com.dorratra.wilyassert.Assertion;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class ThornhillItemTransferable implements Transferable {
  private IThornhillItem fThornhillItem;
  private DataFlavor fThornhillItemDataFlavor;

  //////////////////////////////////////////////////////////////////////////////////////////
  public ThornhillItemTransferable( IThornhillItem thornhillItem ) {
    fThornhillItem = thornhillItem;
    fThornhillItemDataFlavor = null;

    ItemType itemType = thornhillItem.getType();
    AESEGizmoID id = thornhillItem.getESEGizmoID();

    Assertion.wilyAssert( id != null );

    // The flavor keeps this type and id, so the drop side can decide acceptance through
    // ThornhillDataTransferUtils without asking for the item.
    fThornhillItemDataFlavor = new ThornhillDataFlavor( itemType, id );
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
    // Uses DataTransferUtils.dataFlavorsEqual rather than DataFlavor.equals, the same test as
    // isDataFlavorSupported, so both methods agree on which flavors succeed.
    if( DataTransferUtils.dataFlavorsEqual( flavor, fThornhillItemDataFlavor ) )
      return fThornhillItem;
    throw new UnsupportedFlavorException( flavor );
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public boolean isDataFlavorSupported( DataFlavor flavor ) {
    return DataTransferUtils.dataFlavorsEqual( flavor, fThornhillItemDataFlavor );
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public DataFlavor[] getTransferDataFlavors() {
    // A new one-element array is built on each call, so a caller changing it does not affect this
    // object.
    DataFlavor[] dataFlavors = new DataFlavor[1];

    dataFlavors[0] = fThornhillItemDataFlavor;

    return dataFlavors;
  }
}
