/*
 * Presents the transaction trace table without its first five columns. Every column index is
 * shifted by five before delegating to TransactionTraceTableModel, the column count shrinks by the
 * same amount, and row indexes pass through unchanged.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceTableModel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.ui.IGenericServices;

/**
 * A table wrapper that removes the first five columns from the Transaction
 * Trace table.
 */
public class TypeViewTraceTableModel extends TransactionTraceTableModel {
   /**
    * serialVersionUID
    */
   private static final long serialVersionUID = 1L;
   /**
    * Offset shared by the four overrides; changing it moves all of them together, keeping names,
    * classes and values aligned.
    */
   private static final int kColumnsNotIncluded = 5;
   
   /**
    * @param genericServices
    * @param ttUserInterface
    * @param dataModel
    */
   public TypeViewTraceTableModel(IGenericServices genericServices, TransactionTracerUserInterface ttUserInterface, TransactionTraceDataModel dataModel) {
      super(genericServices, ttUserInterface, dataModel);
   }
   
   /**
    * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceTableModel#getColumnClass(int)
    */
   public Class getColumnClass(int columnIndex) {
      // View column 0 maps to parent column 5, and view column 1 to parent column 6.
      return super.getColumnClass(columnIndex + kColumnsNotIncluded);
   }

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceTableModel#getColumnCount()
    */
   public int getColumnCount() {
      // For example, a parent with 12 columns is shown as 7; the last visible index, 6, maps back
      // to parent column 11.
      return super.getColumnCount() - kColumnsNotIncluded;
   }

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceTableModel#getColumnName(int)
    */
   public String getColumnName(int columnIndex) {
      return super.getColumnName(columnIndex + kColumnsNotIncluded);
   }

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceTableModel#getValueAt(int, int)
    */
   public Object getValueAt(int rowIndex, int columnIndex) {
      // The row index passes through unchanged.
      return super.getValueAt(rowIndex, columnIndex + kColumnsNotIncluded);
   }

}
