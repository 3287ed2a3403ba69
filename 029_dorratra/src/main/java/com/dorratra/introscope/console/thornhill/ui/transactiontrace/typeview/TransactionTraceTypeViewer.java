/*
 * Type viewer for normal and sampled transaction traces, built on AEventTypeViewer. It supplies a
 * localized title, the two event type strings it handles and the content object used for display,
 * and it always reports itself enabled with a fixed tab order value.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent;
import com.dorratra.ui.IGenericServices;

/**
 * TypeDataViewer view for normal and sampled transaction traces.
 */
public class TransactionTraceTypeViewer extends AEventTypeViewer {

   /**
    * Create Transaction Trace Type Viewer.
    * 
    * @param ui
    * @param gs
    */
   public TransactionTraceTypeViewer(ThornhillUserInterface ui, IGenericServices gs) {
      super(ui, gs);
   }
   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getName()
    */
   public String getName() {
      // The title comes from the localizer under the key typeviewer.trace.Title, not from a
      // literal string.
      return getStringLocalizer().IStringLocalizer_getLocalizedString("typeviewer.trace.Title");
   }
   
   /**
    * @see AEventTypeViewer#getEventTypes()
    */
   protected String[] getEventTypes() {
      // Each call returns a new array, so a caller that modifies it cannot change what later calls
      // return.
      return new String[] { "Normal", "Sampled" };
   }

   /**
    * @see AEventTypeViewer#createContent(com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface, com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel)
    */
   protected VisualizationWindowContent createContent(ThornhillUserInterface ui, TransactionTraceDataModel ttdm) {
      return new TransactionTraceTypeViewContent(ui, ttdm);
   }
   
   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#isEnabled()
    */
   public boolean isEnabled() {
      return true;
   }
   
   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getTabOrder()
    */
   public float getTabOrder() {
      // Constant tab position value, the same for every instance.
      return 60.0f;
   }
}
