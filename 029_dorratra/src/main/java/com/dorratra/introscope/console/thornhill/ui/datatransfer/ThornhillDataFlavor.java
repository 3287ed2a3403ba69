/*
 * Marks drag-and-drop or clipboard data as a Thornhill item. It offers one shared generic instance
 * that holds no item, and per-item instances that carry an item type and id, which
 * ThornhillItemTransferable offers and ThornhillDataTransferUtils inspects.
 */
package com.dorratra.introscope.console.thornhill.ui.datatransfer;

import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;

import java.awt.datatransfer.DataFlavor;

public final class ThornhillDataFlavor extends DataFlavor {
  private static final long serialVersionUID = -1807237587322294797L;
  
  private AESEGizmoID fID;
  private ItemType fType;

  public static final String kThornhillDataFlavorName = "ThornhillItemID";
  /**
   * Joins the JVM-local object reference MIME type with an x-wily-realtype parameter, so every
   * instance, generic or per-item, is built from the same MIME string and differs only in fID,
   * fType and its presentable name.
   */
  public final static String kThornhillDataFlavorMimeType = DataFlavor.javaJVMLocalObjectMimeType + "; x-wily-realtype=" + kThornhillDataFlavorName;

  /**
   * Built at class load through the private constructor, so getType and getESEGizmoID return null
   * on this shared instance.
   */
  private static ThornhillDataFlavor sThornhillDataFlavor = new ThornhillDataFlavor();

  //////////////////////////////////////////////////////////////////////////////////////////
  public static ThornhillDataFlavor getGenericDataFlavor() {
    return sThornhillDataFlavor;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  private ThornhillDataFlavor() {
    super(kThornhillDataFlavorMimeType, "Generic ThornhillDataFlavor");
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public ThornhillDataFlavor(ItemType type, AESEGizmoID id) {
    // Only id is asserted, and the assert runs only when assertions are enabled; type is stored as
    // given.
    super(kThornhillDataFlavorMimeType, "ThornhillDataFlavor type:" + type + " id:" + id);

    assert (id != null);
 
    fType = type;
    fID = id;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public AESEGizmoID getESEGizmoID() {
    return fID;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public ItemType getType() {
    return fType;
  }
}
