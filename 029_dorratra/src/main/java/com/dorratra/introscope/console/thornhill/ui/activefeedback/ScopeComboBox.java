/*
 * Collector combo box that follows the map selection: when a collector is chosen elsewhere,
 * noticeSelectionChange selects that same CollectorInfo here.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;

import javax.swing.JComboBox;

public class ScopeComboBox extends JComboBox implements IMapSelectionListener
{
   public ScopeComboBox(final CollectorInfo[] model)
   {
      super(model);
   }

   public void noticeSelectionChange(CollectorInfo collectorModel)
   {
      setSelectedItem(collectorModel);
   }

}
