/*
 * Static checks over the flavor arrays that a drop target or clipboard reports. They answer
 * whether any ThornhillDataFlavor carries a wanted item type, whether any carries an id whose item
 * type is contained, or whether kESEWidgetDataFlavor is present. The overloads build on each
 * other: the list version calls the array-of-types version for each array, which calls the
 * single-type version for each type. Each check returns true at the first match and false on an
 * empty array or list.
 */
package com.dorratra.introscope.console.thornhill.ui.datatransfer;

import com.dorratra.introscope.spec.server.ItemTypeInfo;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.ui.datatransfer.KIntroscopeDataTransferConstants;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public final class ThornhillDataTransferUtils {

  //////////////////////////////////////////////////////////////////////////////////////////
  private ThornhillDataTransferUtils() {
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public static boolean dataFlavorArrayContainsThornhillItemType( DataFlavor[] dataFlavors, ItemType itemType ) {
    for( int i = 0 ; i < dataFlavors.length ; i++ ) {
      DataFlavor df = dataFlavors[i];
      // Flavors of any other class are skipped, so only ThornhillDataFlavor instances can match.
      if( df instanceof ThornhillDataFlavor ) {
        ThornhillDataFlavor tdf = (ThornhillDataFlavor)df;
        // Matches on the type stored in the flavor, not on the type held inside its id.
        if( tdf.getType().equals( itemType ) )
          return true;
      }
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public static boolean dataFlavorArrayContainsThornhillItemType( DataFlavor[] dataFlavors, ItemType[] itemTypeArray ) {
    for( ItemType itemType : itemTypeArray ) {
      if( dataFlavorArrayContainsThornhillItemType( dataFlavors, itemType ) )
        return true;
    }
    return false;    
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public static boolean dataFlavorArrayContainsContainableConstruct( DataFlavor[] dataFlavors ) {
    for( int i = 0 ; i < dataFlavors.length ; i++ ) {
      // Unlike the type checks, this reads the item type from the flavor's id and lets
      // ItemTypeInfo.isContained decide.
      if( ( dataFlavors[i] instanceof ThornhillDataFlavor ) && ItemTypeInfo.isContained( ((ThornhillDataFlavor)dataFlavors[i]).getESEGizmoID().getItemType() ) )
        return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public static boolean dataFlavorArrayContainsESEWidget( DataFlavor[] dataFlavors ) {
    for( int i = 0 ; i < dataFlavors.length ; i++ ) {
      // The constant is the receiver, so a null entry in the array is simply a non-match.
      if( KIntroscopeDataTransferConstants.kESEWidgetDataFlavor.equals( dataFlavors[i] ) )
        return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  public static boolean dataFlavorArrayContainsThornhillItemType( List<DataFlavor[]> dataFlavorArrayList, ItemType[] itemTypeArray ) {
    // For example, a list of two arrays where only the second holds a matching flavor returns true
    // on the second pass.
    for( DataFlavor[] dfArray : dataFlavorArrayList ) {
      if( dataFlavorArrayContainsThornhillItemType( dfArray, itemTypeArray ) )
        return true;
    }
    return false;
  }

}
