/*
 * Extends the type-viewer hyperlink item with a historical query range, stored alongside the item,
 * properties and display name the parent keeps. Both constructors end in the parent's map-taking
 * constructor; the classname variant first fetches that viewer's default widget properties from
 * the factory. Equality and hashing fold the range, which may be null, into the parent's result.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.util.Map;

public class TypeViewerHistoricalQueryRangeHyperlinkItem extends TypeViewerHyperlinkItem implements
         IHistoricalQueryRangeHyperlinkItem {

   /**
    * Set once at construction and not changed by this class; null is allowed and handled by equals
    * and hashCode.
    */
   private HistoricalQueryRange fHistoricalQueryRange;

   public TypeViewerHistoricalQueryRangeHyperlinkItem(IUserInterfaceServices uiServices, IThornhillItem item,
            Class targetWindowClass, Map typeViewerProperties, String typeViewerDisplayName,
            HistoricalQueryRange historicalQueryRange) {
      super(uiServices, item, targetWindowClass, typeViewerProperties, typeViewerDisplayName);
      this.fHistoricalQueryRange = historicalQueryRange;
   }

   public TypeViewerHistoricalQueryRangeHyperlinkItem(IUserInterfaceServices uiServices, IThornhillItem item,
            Class targetWindowClass, String typeViewerClassname, String typeViewerDisplayName,
            HistoricalQueryRange historicalQueryRange) {
      this(uiServices, item, targetWindowClass,
               ATypeViewerFactory.getDefaultTypeViewerWidgetProperties(typeViewerClassname),
               typeViewerDisplayName, historicalQueryRange);
   }

   public HistoricalQueryRange getHistoricalQueryRange() {
      return this.fHistoricalQueryRange;
   }

   public int hashCode() {
      int result = super.hashCode();
      // A null range adds 0, so two items with null ranges and equal parent state hash alike,
      // keeping hashCode consistent with equals.
      result = 31 * result + ((this.fHistoricalQueryRange == null) ? 0 : this.fHistoricalQueryRange.hashCode());
      return result;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // Parent fields are compared first, so this class's range is checked only when those already
      // match.
      if (!super.equals(obj)) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      TypeViewerHistoricalQueryRangeHyperlinkItem other = (TypeViewerHistoricalQueryRangeHyperlinkItem) obj;
      // Two null ranges count as equal; a null against a non-null range does not.
      if (this.fHistoricalQueryRange == null) {
         if (other.fHistoricalQueryRange != null) {
            return false;
         }
      } else if (!this.fHistoricalQueryRange.equals(other.fHistoricalQueryRange)) {
         return false;
      }
      return true;
   }

}
