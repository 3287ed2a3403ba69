/*
 * Table content for error snapshot traces. It passes the "ErrorSnapshot" name to
 * VisualizationWindowContent, supplies an ErrorSnapshotTableModel as the table model, and
 * overrides header sizing so the last header column is wide and the others are narrow. It uses the
 * column indexes from KErrorTableColumnConstants.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class ErrorVisualizationWindowContent
                                      extends VisualizationWindowContent
                                      implements KErrorTableColumnConstants
{
  
  private static final long serialVersionUID = -6429754598972846694L;
  
  public ErrorVisualizationWindowContent(
      IGenericServices genericServices,
      TransactionTracerUserInterface ttUI,
      TransactionTraceSessionActions sessionActions,
      TransactionTraceDataModel dataModel)
  {
    super(genericServices, ttUI, sessionActions, dataModel, "ErrorSnapshot");
  }
  
  protected ErrorVisualizationWindowContent(
      ThornhillUserInterface tui,
      TransactionTraceDataModel dataModel)
  {
    super(tui, dataModel, "ErrorSnapshot");
  }
  
  @Override
  protected void configureHeaderTableSizings()
  {
    int columnCount = getTraceDataHeaderTable().getColumnCount();
    // Halves the preferred width of each header column except the last two. With 5 columns,
    // indexes 0 to 2 are halved.
    for (int i = 0; i < columnCount - 2; i++)
    {
      TableColumn column = getTraceDataHeaderTable().getColumnModel().getColumn(i);
      column.setPreferredWidth(column.getPreferredWidth() / 2);
    }
    TableColumn errorColumn =
        getTraceDataHeaderTable().getColumnModel().getColumn(columnCount - 1);
    // The last header column gets five times its preferred width, so a width of 75 becomes 375.
    errorColumn.setPreferredWidth(errorColumn.getPreferredWidth() * 5);
    // The guard avoids getColumn throwing when the trace data table has no columns yet. The
    // timestamp column then gets a fixed preferred width of 140.
    if(fTraceDataTable.getColumnModel().getColumnCount() >= 1){
      TableColumn timestampColumn =fTraceDataTable.getColumnModel().getColumn(kTimestampColumnIndex);
      timestampColumn.setPreferredWidth(140);
    }
  }
  
  @Override
  protected AbstractTableModel makeTableModel(
      IGenericServices genericServices,
      TransactionTraceDataModel ttDataModel)
  {
    // Built from the tracer UI returned by the superclass, so the table shows this window's data
    // model in error snapshot columns.
    return
        new ErrorSnapshotTableModel(genericServices,
            getTransactionTracerUserInterface(),
            ttDataModel);
  }
  
}
