/*
 * Builds the three location map panels (map, host content and alert metric), gives each the same
 * controller and type viewer helper, and returns a new instance on every call.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;

public class LocMapPaneFactory
{
   public ILocMapMapPane createMapPane(LocMapController controller, TypeViewerHelper helper)
   {
      return new LocMapMapPanel(controller, helper);
   }

   public ILocMapPane createHostContentPane(LocMapController controller, TypeViewerHelper helper)
   {
      return new LocMapContentPanel(controller, helper);
   }

   public ILocMapPane createAlertMetricPane(LocMapController controller, TypeViewerHelper helper)
   {
      return new LocMapAlertMetricPanel(controller, helper);
   }
}
