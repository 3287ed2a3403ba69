/*
 * Window content for normal transaction traces whose table model is a column-trimmed trace table.
 * The parent constructor receives the user interface, the data model and a fixed label, and the
 * parent gets its table through makeTableModel.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent;
import com.dorratra.ui.IGenericServices;

import javax.swing.table.AbstractTableModel;

/**
 * The overall Content for Non-Error transactions.
 */
public class TransactionTraceTypeViewContent extends
      VisualizationWindowContent {
   /**
    * serialVersionUID
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param ui
    * @param ttDataModel
    */
   public TransactionTraceTypeViewContent(ThornhillUserInterface ui,
         TransactionTraceDataModel ttDataModel) {
      super(ui, ttDataModel, "Normal");
   }

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent#makeTableModel(com.dorratra.ui.IGenericServices, com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel)
    */
   protected AbstractTableModel makeTableModel(IGenericServices gs,
         TransactionTraceDataModel ttDataModel) {
      // Returns a TypeViewTraceTableModel, so the table built here hides the first five columns of
      // the regular trace table; each call creates a new model.
      return new TypeViewTraceTableModel(gs, getTransactionTracerUserInterface(), ttDataModel);
   }
}
